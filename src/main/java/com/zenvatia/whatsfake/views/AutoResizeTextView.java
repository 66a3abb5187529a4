package com.zenvatia.whatsfake.views;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.vanniktech.emoji.EmojiTextView;

/**
 * An emoji text view that shrinks its text, from the size the layout gives down to 12sp, until
 * it fits the view, and reports each new size (in pixels) to its listener.
 */
public class AutoResizeTextView extends EmojiTextView {

    /**
     * newSize is the new text size in pixels, with the fraction dropped.
     */
    public interface TextSizeListener {
        void onTextSizeChanged(int newSize);
    }

    private TextSizeListener textSizeListener;
    private float maxTextSize;

    public AutoResizeTextView(Context context) {
        super(context);
        maxTextSize = getTextSize();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    public void setTextSizeListener(TextSizeListener listener) {
        this.textSizeListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        adjustTextSize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // Unlike the edit text, the super call comes first and the resize follows.
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        adjustTextSize();
    }

    private void adjustTextSize() {
        // also called from the super constructor, before maxTextSize is known
        if (maxTextSize == 0) {
            return;
        }
        float size = fitTextSize(this, maxTextSize);
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            if (textSizeListener != null) {
                textSizeListener.onTextSizeChanged((int) size);
            }
        }
    }

    /**
     * The largest size, between 12sp and maxSize, at which the view's text fits inside its
     * padding; maxSize while the view has no size yet.
     */
    static float fitTextSize(TextView view, float maxSize) {
        // Compound padding includes space taken by compound drawables, so only the text area
        // counts.
        int width = view.getWidth() - view.getCompoundPaddingLeft() - view.getCompoundPaddingRight();
        int height = view.getHeight() - view.getCompoundPaddingTop() - view.getCompoundPaddingBottom();
        // Before the first layout there is nothing to fit against.
        if (width <= 0 || height <= 0) {
            return maxSize;
        }
        // 12sp converted to pixels. At a font scale of 3 this is 36px.
        float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, view.getResources().getDisplayMetrics());
        // A copy, so that trial sizes never change the view's own paint.
        TextPaint paint = new TextPaint(view.getPaint());
        float size = maxSize;
        // Steps down 2px at a time from maxSize. With max 60 and min 36 it tries 60, 58 and so on
        // to 38, then returns 36 without measuring it. Width only decides wrapping; height decides
        // the fit.
        while (size > minSize) {
            paint.setTextSize(size);
            StaticLayout layout = new StaticLayout(view.getText(), paint, width, Layout.Alignment.ALIGN_NORMAL,
                    view.getLineSpacingMultiplier(), view.getLineSpacingExtra(), view.getIncludeFontPadding());
            if (layout.getHeight() <= height) {
                return size;
            }
            size -= 2;
        }
        return minSize;
    }
}
