// Stand-in for TapTargetView's TapTargetView (com.getkeepsafe.taptargetview; every served version needs AndroidX):
// an overlay over the activity's window that dims the screen, draws an outer circle with the title and
// description and a target circle over the target view, and reports taps to its Listener.
package com.getkeepsafe.taptargetview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public class TapTargetView extends View {

    /** Callbacks for taps on the overlay; by default a target tap or cancel dismisses it. */
    public static class Listener {
        public void onTargetClick(TapTargetView view) {
            view.dismiss(true);
        }

        public void onTargetLongClick(TapTargetView view) {
            view.dismiss(true);
        }

        public void onTargetCancel(TapTargetView view) {
            view.dismiss(false);
        }

        public void onOuterCircleClick(TapTargetView view) {
        }
    }

    private final TapTarget target;
    private final Listener listener;
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint descriptionPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final int[] location = new int[2];
    private final RectF targetBounds = new RectF();
    private StaticLayout titleLayout, descriptionLayout;
    private float centerX, centerY, targetRadius, outerRadius, textLeft, textTop;
    private float touchX, touchY;
    private boolean dismissed;

    /**
     * Unlike the library, the overlay is added and drawn at once, with no reveal or pulse
     * animation.
     */
    public static TapTargetView showFor(Activity activity, TapTarget target, Listener listener) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        TapTargetView view = new TapTargetView(activity, target, listener);
        decor.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    TapTargetView(Context context, TapTarget target, Listener listener) {
        super(context);
        this.target = target;
        this.listener = listener != null ? listener : new Listener();
        density = getResources().getDisplayMetrics().density;
        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        titlePaint.setTypeface(Typeface.create(target.typeface, Typeface.BOLD));
        titlePaint.setTextSize(target.titleTextSize * scaledDensity);
        titlePaint.setColor(TapTarget.color(context, target.titleTextColorRes, Color.WHITE));
        descriptionPaint.setTypeface(target.typeface);
        descriptionPaint.setTextSize(target.descriptionTextSize * scaledDensity);
        descriptionPaint.setColor(TapTarget.color(context, target.descriptionTextColorRes, Color.WHITE));
        // The shadow layer and the cleared (transparent) target circle need a software layer.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dismissed) {
                    return;
                }
                float distance = distanceFromCenter(touchX, touchY);
                if (distance <= targetRadius) {
                    TapTargetView.this.listener.onTargetClick(TapTargetView.this);
                } else if (distance <= outerRadius) {
                    TapTargetView.this.listener.onOuterCircleClick(TapTargetView.this);
                } else if (TapTargetView.this.target.cancelable) {
                    TapTargetView.this.listener.onTargetCancel(TapTargetView.this);
                }
            }
        });
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (dismissed || distanceFromCenter(touchX, touchY) > targetRadius) {
                    return false;
                }
                TapTargetView.this.listener.onTargetLongClick(TapTargetView.this);
                return true;
            }
        });
    }

    /** Removes the overlay; tappedTarget tells whether the target itself was tapped. */
    public void dismiss(boolean tappedTarget) {
        // The overlay is removed at once, with no closing animation. Unlike the library's
        // Listener, this Listener has no onTargetDismissed callback, so no callback runs after
        // removal.
        if (dismissed) {
            return;
        }
        dismissed = true;
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        return super.onTouchEvent(event);
    }

    private float distanceFromCenter(float x, float y) {
        measureTarget();
        return (float) Math.hypot(x - centerX, y - centerY);
    }

    /** Places the target circle over the target view, the text beside it and the outer circle around both. */
    private void measureTarget() {
        getLocationOnScreen(location);
        float ownLeft = location[0], ownTop = location[1];
        target.view.getLocationOnScreen(location);
        targetBounds.set(location[0] - ownLeft, location[1] - ownTop,
                location[0] - ownLeft + target.view.getWidth(), location[1] - ownTop + target.view.getHeight());
        centerX = targetBounds.centerX();
        centerY = targetBounds.centerY();
        targetRadius = target.targetRadius * density;

        float margin = 40 * density, gap = 16 * density;
        int textWidth = (int) Math.max(1, getWidth() - 2 * margin);
        if (titleLayout == null || titleLayout.getWidth() != textWidth) {
            titleLayout = new StaticLayout(target.title == null ? "" : target.title, titlePaint, textWidth,
                    Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
            descriptionLayout = new StaticLayout(target.description == null ? "" : target.description, descriptionPaint,
                    textWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        }
        float textHeight = titleLayout.getHeight() + 8 * density + descriptionLayout.getHeight();
        textLeft = margin;
        textTop = centerY < getHeight() / 2f ? centerY + targetRadius + gap : centerY - targetRadius - gap - textHeight;

        outerRadius = targetRadius + gap;
        float[] xs = {textLeft - gap, textLeft + textWidth + gap};
        float[] ys = {textTop - gap, textTop + textHeight + gap};
        for (float x : xs) {
            for (float y : ys) {
                outerRadius = Math.max(outerRadius, (float) Math.hypot(x - centerX, y - centerY));
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        measureTarget();
        Context context = getContext();

        int dim = TapTarget.color(context, target.dimColorRes, Color.BLACK);
        canvas.drawColor((dim & 0x00FFFFFF) | 0x4D000000);

        paint.setColor(TapTarget.color(context, target.outerCircleColorRes, Color.DKGRAY));
        paint.setAlpha((int) (target.outerCircleAlpha * 255));
        if (target.drawShadow) {
            paint.setShadowLayer(8 * density, 0, 4 * density, 0x80000000);
        }
        canvas.drawCircle(centerX, centerY, outerRadius, paint);
        paint.clearShadowLayer();

        if (target.transparentTarget) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas.drawCircle(centerX, centerY, targetRadius, paint);
            paint.setXfermode(null);
        } else {
            paint.setColor(TapTarget.color(context, target.targetCircleColorRes, Color.WHITE));
            paint.setAlpha(255);
            canvas.drawCircle(centerX, centerY, targetRadius, paint);
            // The target view is drawn inside its circle, tinted with the outer circle's colour when asked.
            Paint layerPaint = new Paint();
            if (target.tintTarget) {
                layerPaint.setColorFilter(new PorterDuffColorFilter(
                        TapTarget.color(context, target.outerCircleColorRes, Color.DKGRAY), PorterDuff.Mode.SRC_IN));
            }
            canvas.saveLayer(targetBounds, layerPaint);
            canvas.translate(targetBounds.left, targetBounds.top);
            target.view.draw(canvas);
            canvas.restore();
        }

        canvas.save();
        canvas.translate(textLeft, textTop);
        titleLayout.draw(canvas);
        canvas.translate(0, titleLayout.getHeight() + 8 * density);
        descriptionLayout.draw(canvas);
        canvas.restore();
    }
}
