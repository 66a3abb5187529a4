// Stand-in for Android-Image-Cropper's CropImageView (com.theartofdev.edmodo.cropper; not served by any registry):
// shows a bitmap fitted in the view with a square crop window that can be moved and resized by touch,
// rotates and flips the bitmap, and gives back the part inside the crop window.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.io.InputStream;

public class CropImageView extends FrameLayout {

    private static final int MAX_SIZE = 2048;

    private Bitmap bitmap;
    /** The crop window in bitmap pixels. */
    private final RectF cropRect = new RectF();
    private final Matrix imageMatrix = new Matrix();
    private final RectF shown = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float scale = 1f, lastX, lastY;
    private boolean resizing;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        resetCropRect();
    }

    /** Decodes the image off the main thread, scaled down to at most MAX_SIZE a side, then shows it. */
    public void setImageUriAsync(final Uri uri) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Unlike the library, this decode does not apply EXIF orientation to the image. A
                // failed decode only prints the stack trace and leaves a null bitmap, so no image
                // is shown and no error is reported to any listener.
                final Bitmap decoded = decode(uri);
                // No OnSetImageUriCompleteListener is called when the image is set, unlike in the
                // library.
                post(new Runnable() {
                    @Override
                    public void run() {
                        setImageBitmap(decoded);
                    }
                });
            }
        }).start();
    }

    private Bitmap decode(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            int sample = 1;
            while (options.outWidth / sample > MAX_SIZE || options.outHeight / sample > MAX_SIZE) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void rotateImage(int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        transform(matrix);
    }

    public void flipImageHorizontally() {
        Matrix matrix = new Matrix();
        matrix.postScale(-1, 1);
        transform(matrix);
    }

    private void transform(Matrix matrix) {
        if (bitmap != null) {
            setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
        }
    }

    /** The part of the bitmap inside the crop window, or null when no image is shown. */
    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        int left = Math.round(cropRect.left), top = Math.round(cropRect.top);
        int width = Math.max(1, Math.min(Math.round(cropRect.width()), bitmap.getWidth() - left));
        int height = Math.max(1, Math.min(Math.round(cropRect.height()), bitmap.getHeight() - top));
        return Bitmap.createBitmap(bitmap, left, top, width, height);
    }

    /** The largest square in the middle of the image. */
    private void resetCropRect() {
        // Unlike the library, whose crop window defaults to a free aspect ratio, the crop window
        // here is always a square.
        if (bitmap != null) {
            float side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            float left = (bitmap.getWidth() - side) / 2f, top = (bitmap.getHeight() - side) / 2f;
            cropRect.set(left, top, left + side, top + side);
        }
        invalidate();
    }

    /** Fits the bitmap in the view, centred. */
    private void updateMatrix() {
        scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float dx = (getWidth() - bitmap.getWidth() * scale) / 2f, dy = (getHeight() - bitmap.getHeight() * scale) / 2f;
        imageMatrix.setScale(scale, scale);
        imageMatrix.postTranslate(dx, dy);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        updateMatrix();
        canvas.drawBitmap(bitmap, imageMatrix, paint);
        imageMatrix.mapRect(shown, cropRect);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        canvas.drawRect(0, 0, getWidth(), shown.top, paint);
        canvas.drawRect(0, shown.bottom, getWidth(), getHeight(), paint);
        canvas.drawRect(0, shown.top, shown.left, shown.bottom, paint);
        canvas.drawRect(shown.right, shown.top, getWidth(), shown.bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.WHITE);
        canvas.drawRect(shown, paint);
    }

    /** Dragging near the bottom-right corner resizes the square; dragging elsewhere moves it. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Unlike the library, where any corner or edge can be dragged, only the bottom-right
        // corner resizes the window here.
        if (bitmap == null || scale == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                imageMatrix.mapRect(shown, cropRect);
                float corner = 32 * getResources().getDisplayMetrics().density;
                resizing = Math.hypot(event.getX() - shown.right, event.getY() - shown.bottom) < corner;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = (event.getX() - lastX) / scale, dy = (event.getY() - lastY) / scale;
                if (resizing) {
                    float side = cropRect.width() + Math.max(dx, dy);
                    side = Math.min(side, Math.min(bitmap.getWidth() - cropRect.left, bitmap.getHeight() - cropRect.top));
                    side = Math.max(side, Math.min(40, Math.min(bitmap.getWidth(), bitmap.getHeight())));
                    cropRect.right = cropRect.left + side;
                    cropRect.bottom = cropRect.top + side;
                } else {
                    dx = Math.max(-cropRect.left, Math.min(dx, bitmap.getWidth() - cropRect.right));
                    dy = Math.max(-cropRect.top, Math.min(dy, bitmap.getHeight() - cropRect.bottom));
                    cropRect.offset(dx, dy);
                }
                invalidate();
                break;
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
