// Stand-in for PhotoEditorSDK's BrushDrawingView (com.ahmedadeltito.photoeditorsdk; not served by any registry):
// a transparent view that, in drawing mode, draws touch strokes in the brush colour or erases earlier strokes,
// and can undo its last stroke or clear them all.
package com.ahmedadeltito.photoeditorsdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class BrushDrawingView extends View {

    /** Told when a stroke starts and ends; the editor counts each stroke as one added view. */
    interface StrokeListener {
        void onStrokeStart();

        void onStrokeEnd();
    }

    private final List<Path> paths = new ArrayList<>();
    private final List<Paint> paints = new ArrayList<>();
    private boolean drawingMode, erasing;
    private int brushColor = Color.BLACK;
    private Path currentPath;
    private float lastX, lastY;
    StrokeListener strokeListener;

    public BrushDrawingView(Context context) {
        this(context, null);
    }

    public BrushDrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Erasing clears pixels of this view's own layer only, not the photo below.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    void setBrushDrawingMode(boolean drawingMode) {
        this.drawingMode = drawingMode;
        if (drawingMode) {
            setVisibility(VISIBLE);
        }
    }

    void setBrushColor(int color) {
        brushColor = color;
        erasing = false;
    }

    void brushEraser() {
        erasing = true;
    }

    void undoStroke() {
        if (!paths.isEmpty()) {
            paths.remove(paths.size() - 1);
            paints.remove(paints.size() - 1);
            invalidate();
        }
    }

    void clearAll() {
        paths.clear();
        paints.clear();
        invalidate();
    }

    private Paint newPaint() {
        float density = getResources().getDisplayMetrics().density;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        if (erasing) {
            paint.setStrokeWidth(24 * density);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else {
            paint.setStrokeWidth(8 * density);
            paint.setColor(brushColor);
        }
        return paint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < paths.size(); i++) {
            canvas.drawPath(paths.get(i), paints.get(i));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!drawingMode) {
            return false;
        }
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                currentPath = new Path();
                currentPath.moveTo(x, y);
                paths.add(currentPath);
                paints.add(newPaint());
                if (strokeListener != null) {
                    strokeListener.onStrokeStart();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (currentPath != null) {
                    currentPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (currentPath != null) {
                    currentPath.lineTo(x, y);
                    currentPath = null;
                    if (strokeListener != null) {
                        strokeListener.onStrokeEnd();
                    }
                }
                break;
        }
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }
}
