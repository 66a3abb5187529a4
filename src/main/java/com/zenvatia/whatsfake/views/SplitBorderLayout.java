/*
 * Draws the segmented ring in dispatchDraw, after the children, so it lies on top of the picture.
 * Each setter stores its value and invalidates the view so the ring is redrawn. Nothing is drawn
 * while showBorder is false or totalSplits is zero or less.
 */
package com.zenvatia.whatsfake.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Holds a status picture and draws the status ring around it: one arc per status entry, clockwise
 * from the top, the first "seen" arcs in grey and the rest in green. Give the layout some padding
 * so the ring shows around the picture.
 */
public class SplitBorderLayout extends RelativeLayout {

    private static final int SEEN_COLOR = 0xFFBDBDBD;
    private static final int UNSEEN_COLOR = 0xFF25D366;
    private static final float GAP_DEGREES = 6;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringBounds = new RectF();
    private boolean showBorder;
    private int totalSplits;
    private int seen;

    public SplitBorderLayout(Context context) {
        super(context);
        init();
    }

    public SplitBorderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SplitBorderLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setWillNotDraw(false);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setShowBorder(boolean showBorder) {
        this.showBorder = showBorder;
        invalidate();
    }

    public void setTotalSplits(int totalSplits) {
        this.totalSplits = totalSplits;
        invalidate();
    }

    public void setSeen(int seen) {
        this.seen = seen;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!showBorder || totalSplits <= 0) {
            return;
        }
        float inset = ringPaint.getStrokeWidth() / 2;
        // The ring fits the largest centred square, inset by half the stroke width so the stroke
        // stays inside the view.
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2;
        float top = (getHeight() - size) / 2;
        ringBounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
        float sweep = 360f / totalSplits;
        // Each arc gets an equal share of the circle less a 6-degree gap, and a single entry has
        // no gap, so it is a full circle. With 4 entries each share is 90 degrees, drawn as 84,
        // and the first arc starts at 273 degrees, just past the top.
        float gap = totalSplits > 1 ? GAP_DEGREES : 0;
        for (int i = 0; i < totalSplits; i++) {
            // Arcs whose index is below seen are grey, so a seen count above totalSplits simply
            // makes every arc grey.
            ringPaint.setColor(i < seen ? SEEN_COLOR : UNSEEN_COLOR);
            canvas.drawArc(ringBounds, 270 + i * sweep + gap / 2, sweep - gap, false, ringPaint);
        }
    }
}
