/*
 * Holds the shared paints and size for a progress-drawing view. Every constructor first builds
 * three paints in a default red. The two constructors that take XML attributes then read a color
 * and a size ratio, recolor the paints, and derive an even pixel size and its half, the radius,
 * from the screen width.
 */
package com.zenvatia.whatsfake.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

import com.zenvatia.whatsfake.AppResources;
import com.zenvatia.whatsfake.util.EmojiHelper;

public class BaseProgressBar extends View {

    protected Paint progressPaint;
    protected Paint faintPaint;
    /**
     * The CLEAR transfer mode erases whatever this paint draws over to transparent, so its white
     * color never shows.
     */
    protected Paint clearPaint;
    protected Paint basePaint = new Paint();

    /**
     * Default pixel size. With the one-argument constructor readAttributes never runs, so size
     * stays 50 and radius stays 0.
     */
    protected int size = 50;
    protected int radius;
    protected float spacing;
    protected float sweepAngle;
    protected int startAngle = 270;
    protected int direction = 1;
    protected int color;

    protected int progressMax;

    private float sizeRatio = 0.07f;

    public BaseProgressBar(Context context) {
        super(context);
        initPaints();
    }

    public BaseProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
        readAttributes(context, attrs);
    }

    public BaseProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
        readAttributes(context, attrs);
    }

    /**
     * Must run before readAttributes, which recolors these paints.
     */
    private void initPaints() {
        color = Color.RED;
        progressPaint = new Paint();
        progressPaint.setColor(color);
        progressPaint.setStyle(Paint.Style.FILL);
        progressPaint.setAntiAlias(true);

        faintPaint = new Paint();
        faintPaint.setColor(color);
        faintPaint.setStyle(Paint.Style.FILL);
        faintPaint.setAntiAlias(true);
        faintPaint.setAlpha(50);

        clearPaint = new Paint();
        clearPaint.setColor(Color.WHITE);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setAntiAlias(true);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (null != attrs) {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    AppResources.Styleables.BaseProgressBar);

            // Walks only the attributes actually set in XML, so any attribute left out keeps its
            // default.
            int n = a.getIndexCount();
            for (int i = 0; i < n; i++) {
                int attr = a.getIndex(i);
                switch (attr) {
                    case 0:
                        color = a.getColor(attr, color);
                        break;
                    case 1:
                        sizeRatio = a.getFloat(attr, sizeRatio);
                        break;
                }
            }
            // Releases the TypedArray once both values are read; it must not be used after this.
            a.recycle();
        }

        progressPaint.setColor(color);
        faintPaint.setColor(color);
        // Paint.setColor also replaces alpha with the color's own, so the faint alpha has to be
        // set again after recoloring.
        faintPaint.setAlpha(125);

        // Example: a 1080 px screen at ratio 0.07 gives 75.6, truncated to 75, then bumped to 76
        // below, so radius is 38. If the width is not positive, the 50 px default is kept.
        int screenWidth = EmojiHelper.getScreenWidth();
        if (screenWidth > 0)
            size = (int) (screenWidth * sizeRatio);

        // keep the size even so the radius is exact
        if (size % 2 != 0)
            size++;

        radius = size / 2;
    }
}
