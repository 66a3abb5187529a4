// Stand-in for TapTargetView's TapTarget (com.getkeepsafe.taptargetview; every served version needs AndroidX):
// the target view with its title, description and the look of the overlay, as TutorialOverlay sets them.
package com.getkeepsafe.taptargetview;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.View;

public class TapTarget {
    final View view;
    final CharSequence title;
    final CharSequence description;

    int outerCircleColorRes, targetCircleColorRes, titleTextColorRes, descriptionTextColorRes, dimColorRes;
    float outerCircleAlpha = 0.96f;
    int titleTextSize = 20, descriptionTextSize = 18, targetRadius = 44;
    Typeface typeface = Typeface.DEFAULT;
    boolean drawShadow, cancelable = true, tintTarget = true, transparentTarget;

    TapTarget(View view, CharSequence title, CharSequence description) {
        this.view = view;
        this.title = title;
        this.description = description;
    }

    public static TapTarget forView(View view, CharSequence title, CharSequence description) {
        return new TapTarget(view, title, description);
    }

    public TapTarget outerCircleColor(int colorRes) {
        outerCircleColorRes = colorRes;
        return this;
    }

    public TapTarget outerCircleAlpha(float alpha) {
        // Any alpha is kept here, while the library's TapTarget throws IllegalArgumentException
        // outside 0 to 1.
        outerCircleAlpha = alpha;
        return this;
    }

    public TapTarget targetCircleColor(int colorRes) {
        targetCircleColorRes = colorRes;
        return this;
    }

    public TapTarget titleTextSize(int sp) {
        titleTextSize = sp;
        return this;
    }

    public TapTarget titleTextColor(int colorRes) {
        titleTextColorRes = colorRes;
        return this;
    }

    public TapTarget descriptionTextSize(int sp) {
        descriptionTextSize = sp;
        return this;
    }

    public TapTarget descriptionTextColor(int colorRes) {
        descriptionTextColorRes = colorRes;
        return this;
    }

    /** Colour of both the title and the description text. */
    public TapTarget textColor(int colorRes) {
        titleTextColorRes = colorRes;
        descriptionTextColorRes = colorRes;
        return this;
    }

    public TapTarget textTypeface(Typeface typeface) {
        this.typeface = typeface;
        return this;
    }

    public TapTarget dimColor(int colorRes) {
        dimColorRes = colorRes;
        return this;
    }

    public TapTarget drawShadow(boolean drawShadow) {
        this.drawShadow = drawShadow;
        return this;
    }

    public TapTarget cancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public TapTarget tintTarget(boolean tintTarget) {
        this.tintTarget = tintTarget;
        return this;
    }

    public TapTarget transparentTarget(boolean transparentTarget) {
        this.transparentTarget = transparentTarget;
        return this;
    }

    public TapTarget targetRadius(int dp) {
        targetRadius = dp;
        return this;
    }

    /** The colour of a resource, or the fallback when none was given. */
    static int color(Context context, int colorRes, int fallback) {
        return colorRes == 0 ? fallback : ContextCompat.getColor(context, colorRes);
    }
}
