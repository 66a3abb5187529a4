/*
 * Forwards every size change of the layout to one optional listener, after RelativeLayout has
 * handled it, passing only the new width and height.
 */
package com.zenvatia.whatsfake.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that reports its new size whenever it changes.
 */
public class SizeRelativeLayout extends RelativeLayout {

    public interface SizeChangedListener {
        void onSizeChanged(int width, int height);
    }

    private SizeChangedListener sizeChangedListener;

    public SizeRelativeLayout(Context context) {
        super(context);
    }

    public SizeRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SizeRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setSizeChangedListener(SizeChangedListener listener) {
        this.sizeChangedListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Without a listener the change is simply dropped, and setting a listener later does not
        // replay the current size.
        if (sizeChangedListener != null) {
            sizeChangedListener.onSizeChanged(w, h);
        }
    }
}
