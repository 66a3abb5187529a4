package com.zenvatia.whatsfake.views;

import android.content.Context;
import android.util.AttributeSet;

import com.vanniktech.emoji.EmojiTextView;

/**
 * The app's text view: shows emoji with the emoji library's images.
 */
public class CustomTextView extends EmojiTextView {

    /**
     * Only these two constructors exist; there is no defStyle form.
     */
    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
