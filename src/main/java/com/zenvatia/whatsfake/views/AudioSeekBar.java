package com.zenvatia.whatsfake.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The seek bar of a voice or music message, counted in milliseconds, with bar and thumb in the
 * message's colour.
 */
public class AudioSeekBar extends SeekBar {

    public AudioSeekBar(Context context) {
        super(context);
    }

    public AudioSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Progress and max share one unit, milliseconds. For example, max 60000 with progress 15000
     * puts the thumb a quarter of the way along.
     */
    public void setCurrentTimeInMS(int timeInMS) {
        setProgress(timeInMS);
    }

    public void setMaxTimeInMS(int timeInMS) {
        setMax(timeInMS);
    }

    /**
     * Colours the played part of the bar as well as the thumb.
     */
    public void setSeekColor(int color) {
        // mutated, so rows that share the theme's drawables keep their own colours
        getProgressDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        getThumb().mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
