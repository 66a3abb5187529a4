package com.zenvatia.whatsfake.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.vanniktech.emoji.EmojiEditText;

/**
 * An emoji text input that shrinks its text (and emoji) as it is typed, from the size the layout
 * gives down to 12sp, so that it keeps fitting the view.
 */
public class AutoResizeEditText extends EmojiEditText {

    /**
     * Read after the super constructor, so the size from the layout or style becomes the upper
     * bound. It stays 0 until then.
     */
    private float maxTextSize;

    public AutoResizeEditText(Context context) {
        super(context);
        maxTextSize = getTextSize();
    }

    public AutoResizeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        adjustTextSize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // resized first, so the emoji of this change are drawn at the new size
        adjustTextSize();
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }

    private void adjustTextSize() {
        // also called from the super constructor, before maxTextSize is known
        if (maxTextSize == 0) {
            return;
        }
        float size = AutoResizeTextView.fitTextSize(this, maxTextSize);
        // Skipped when the size is unchanged, because setTextSize lays the view out again.
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            // false: the text is not set again, which would move the cursor
            setEmojiSize((int) size, false);
        }
    }
}
