/*
 * Draws a row of equal segments, one per item, and fills them left to right as time passes. It
 * tells a listener each time the filled edge enters a new segment. start posts a Runnable on a
 * Handler that re-posts itself every 30 ms and invalidates the view. Each onDraw adds 30 ms to the
 * elapsed time, so time moves forward once per frame drawn. setTotal gives each segment 4000 ms,
 * and setCurrent jumps to the start of a segment. stop clears pending ticks; it is called on
 * demand or once elapsed time reaches the maximum.
 */
package com.zenvatia.whatsfake.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.zenvatia.whatsfake.AppResources;
import com.zenvatia.whatsfake.util.Logger;

public class StatusProgressView extends View {

    private Paint seekPaint, restPaint;
    private int viewWidth, viewHeight;
    private int segmentWidth;
    private float segmentGap = 5;
    private long currentTimeInMS, maxTimeInMS;
    private int total, current;

    public interface ProgressListener {
        void onProgress(int value, int max);
    }

    private ProgressListener progressListener;
    private float step = 0;

    public StatusProgressView(Context context) {
        super(context);
        initAttributes(null);
    }

    public StatusProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public StatusProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs);
    }

    private void initAttributes(AttributeSet attrs) {
        int seekColor = Color.WHITE, restColor = Color.GRAY;
        // Turns 3 density-independent pixels into pixels; this gap is left blank at the left of
        // every segment after the first.
        this.segmentGap = getResources().getDisplayMetrics().density * 3;
        try {
            // With null attrs any exception is caught and the white and gray defaults stay.
            TypedArray a = getContext().obtainStyledAttributes(attrs, AppResources.Styleables.StatusProgressView);
            seekColor = a.getColor(0, Color.WHITE);
            restColor = a.getColor(1, Color.GRAY);
            a.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }

        seekPaint = new Paint();
        seekPaint.setColor(seekColor);
        seekPaint.setAntiAlias(true);
        restPaint = new Paint();
        restPaint.setColor(restColor);
        restPaint.setAntiAlias(true);
    }

    public void setSeekColor(int color) {
        this.seekPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        // Integer division: width 301 with 3 segments gives 100, so the last pixel stays
        // unpainted.
        if (total != 0 && w != 0)
            segmentWidth = w / total;
    }

    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // Re-posting before anything else keeps the tick chain going until stop removes it.
            handler.postDelayed(tickRunnable, 30);
            if (step == 0) {
                updateStep();
            }
            invalidate();
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (maxTimeInMS > 0) {
            currentTimeInMS += 30;
            // Example: total 3 gives a 12000 ms maximum; at width 300 segments are 100 px wide. At
            // 5000 ms the edge is at 125 px, so progressIndex is 125 / 100 + 1 = 2, the 1-based
            // segment being filled.
            int progress = (int) (1f * currentTimeInMS / maxTimeInMS * viewWidth);
            int progressIndex = progress / segmentWidth + 1;

            // Draw seek status
            for (int i = 1; i < progressIndex; i++) {
                float segmentLeft;
                if (i == 1)
                    segmentLeft = 0;
                else
                    segmentLeft = segmentGap + (i - 1) * segmentWidth;
                canvas.drawRect(segmentLeft, 0, i * segmentWidth, viewHeight, seekPaint);
            }

            float segmentLeft;
            if (progressIndex == 1)
                segmentLeft = 0;
            else
                segmentLeft = segmentGap + (progressIndex - 1) * segmentWidth;
            // The segment in progress is filled only up to the edge, for example from gap + 100 to
            // 125.
            canvas.drawRect(segmentLeft, 0, progress, viewHeight, seekPaint);

            // Draw others
            canvas.drawRect(progress, 0, progressIndex * segmentWidth, viewHeight, restPaint);
            for (int i = progressIndex; i < total; i++) {
                canvas.drawRect(segmentGap + i * segmentWidth, 0, (i + 1) * segmentWidth, viewHeight, restPaint);
            }

            // Fires only when the segment index changes. At the end the edge equals the width, so
            // the index becomes total + 1.
            if (progressIndex != current) {
                current = progressIndex;
                // notify progress to listener
                if (progressListener != null) {
                    progressListener.onProgress(current, total);
                }
            }

            // check if progress ends & stop this view
            if (currentTimeInMS >= maxTimeInMS) {
                stop();
            } else
                Logger.logError("Status progress onDraw");
        }
    }

    private Handler handler = new Handler();

    public void start() {
        // Clearing first ensures only one tick chain runs, even if start is called twice.
        stop();
        handler.post(tickRunnable);
        running = true;
    }

    public void stop() {
        // A null token removes every pending callback and message on this handler, the tick
        // included.
        handler.removeCallbacksAndMessages(null);
        running = false;
    }

    private void updateStep() {
        if (viewWidth != 0) {
            long tickNumber = maxTimeInMS / 30;
            step = (float) viewWidth / tickNumber;
        }
    }

    public long getMaxTimeInMS() {
        return maxTimeInMS;
    }

    public void setMaxTimeInMS(long maxTimeInMS) {
        this.maxTimeInMS = maxTimeInMS;
    }

    public long getCurrentTimeInMS() {
        return currentTimeInMS;
    }

    public void setCurrentTimeInMS(long currentTimeInMS) {
        this.currentTimeInMS = currentTimeInMS;
    }

    public int getCurrent() {
        return current;
    }

    public void setCurrent(int current) {
        this.current = current;
        if (current > total)
            this.current = total;
        // Each segment lasts 4000 ms, so setCurrent(2) sets 8000 ms, the start of the third
        // segment. Values above total are clamped to total.
        currentTimeInMS = this.current * 4000l;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
        // The maximum time tracks the segment count. Width is only divided once the view has been
        // measured; otherwise onSizeChanged does it.
        maxTimeInMS = this.total * 4000l;
        if (viewWidth != 0)
            segmentWidth = viewWidth / total;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    private boolean running;
}
