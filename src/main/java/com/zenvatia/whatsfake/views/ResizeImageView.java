package com.zenvatia.whatsfake.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that knows the pixel size of the image it is about to show (set through
 * MediaCache.loadBoundsIntoView) and, once known, takes that image's aspect ratio at its measured
 * width, so the view has its final size before the image arrives.
 */
public class ResizeImageView extends ImageView {

    /**
     * Both stay 0 until setBitmapSize is called. Until then the normal ImageView measurement
     * applies.
     */
    private float bitmapW, bitmapH;

    public ResizeImageView(Context context) {
        super(context);
    }

    public ResizeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizeImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setBitmapSize(float width, float height) {
        this.bitmapW = width;
        this.bitmapH = height;
        requestLayout();
    }

    public float getBitmapW() {
        return bitmapW;
    }

    public float getBitmapH() {
        return bitmapH;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // If either size is zero or negative, super's measurement is kept.
        if (bitmapW > 0 && bitmapH > 0) {
            int width = getMeasuredWidth();
            // The width is kept and the height follows the image ratio, with the fraction dropped.
            // A 1200 by 800 image at width 300 gives a height of 200.
            setMeasuredDimension(width, (int) (width * bitmapH / bitmapW));
        }
    }
}
