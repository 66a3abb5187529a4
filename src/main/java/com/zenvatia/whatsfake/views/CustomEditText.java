package com.zenvatia.whatsfake.views;

import android.content.Context;
import android.util.AttributeSet;

import com.vanniktech.emoji.EmojiEditText;

/**
 * The app's text input: takes emoji from the emoji popup.
 */
public class CustomEditText extends EmojiEditText {

    /**
     * Only these two constructors exist; there is no defStyle form.
     */
    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
