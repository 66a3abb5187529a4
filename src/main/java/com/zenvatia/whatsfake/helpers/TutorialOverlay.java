/*
 * Shows one tutorial highlight around a view with the TapTargetView library, through one shared
 * instance created on first use. showTarget builds a TapTarget with fixed colors, text sizes and a
 * 60 target radius, then applies the caller's cancelable, tint and transparency flags. It relays
 * each of the four TapTargetView callbacks to an optional OverlayListener, handing back the
 * highlighted view rather than the overlay. A separate set of boolean flags lives on the shared
 * instance and is reached through its setters and getters.
 */
package com.zenvatia.whatsfake.helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.zenvatia.whatsfake.R;

public class TutorialOverlay {

    private static TutorialOverlay instance;

    /**
     * Synchronized so that two threads making the first call at once cannot both see null and
     * create two instances.
     */
    public static synchronized TutorialOverlay getInstance() {
        if (instance == null) {
            instance = new TutorialOverlay();
        }
        return instance;
    }

    /**
     * Private so that getInstance is the only way to obtain an object.
     */
    private TutorialOverlay() {
    }

    /**
     * The cancelable, tintTarget and transparentTarget arguments are used here; the matching fields
     * set through the setters below are not read by this method.
     */
    public void showTarget(Activity activity, View target, String title, String description, boolean cancelable,
                           boolean tintTarget, boolean transparentTarget, final OverlayListener listener) {
        // Any exception thrown while building or showing the overlay is printed and swallowed, so
        // the caller receives no error.
        try {
            // The color calls take color resource IDs that the library resolves. The text sizes
            // are in sp.
            TapTargetView.showFor(activity, TapTarget.forView(target, title, description)
                    .outerCircleColor(R.color.main_green)
                    .outerCircleAlpha(0.96f)
                    .targetCircleColor(R.color.white)
                    .titleTextSize(20)
                    .titleTextColor(R.color.white)
                    .descriptionTextSize(10)
                    .descriptionTextColor(R.color.red)
                    .textColor(R.color.white)
                    .textTypeface(Typeface.SANS_SERIF)
                    .dimColor(R.color.black)
                    .drawShadow(true).cancelable(cancelable).tintTarget(tintTarget).transparentTarget(transparentTarget)
                    .targetRadius(60), new TapTargetView.Listener() {
                @Override
                public void onTargetClick(TapTargetView view) {
                    // Each super call keeps the library's default handling for that event before
                    // the listener is told about it.
                    super.onTargetClick(view);
                    if (listener != null) {
                        // Passes the captured target view, not the TapTargetView, so listeners can
                        // work directly with the view that was highlighted.
                        listener.onTargetClick(target);
                    }
                }

                @Override
                public void onTargetLongClick(TapTargetView view) {
                    super.onTargetLongClick(view);
                    if (listener != null) {
                        listener.onTargetLongClick(target);
                    }
                }

                @Override
                public void onTargetCancel(TapTargetView view) {
                    super.onTargetCancel(view);
                    if (listener != null) {
                        listener.onTargetCancel(target);
                    }
                }

                @Override
                public void onOuterCircleClick(TapTargetView view) {
                    super.onOuterCircleClick(view);
                    // Dismisses explicitly on an outer-circle tap. The false argument marks the
                    // dismissal as not a successful target tap.
                    view.dismiss(false);
                    if (listener != null) {
                        listener.onOuterCircleClick(target);
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void showLegacyTarget(Context context, View target, String str, boolean cancelable, int outerCircleColor) {
    }

    public boolean getCancelable() {
        return cancelable;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public boolean getTintTarget() {
        return tintTarget;
    }

    public void setTintTarget(boolean tintTarget) {
        this.tintTarget = tintTarget;
    }

    public void setDimBackground(boolean dimBackground) {
        this.dimBackground = dimBackground;
    }

    public void setTransparentTarget(boolean transparentTarget) {
        this.transparentTarget = transparentTarget;
    }

    public boolean getDrawShadow() {
        return drawShadow;
    }

    public void setDrawShadow(boolean drawShadow) {
        this.drawShadow = drawShadow;
    }

    /**
     * All five flags start false until a setter changes them.
     */
    private boolean cancelable, tintTarget, transparentTarget, drawShadow, dimBackground;

    /**
     * Every callback receives the view passed to showTarget, and runs after the overlay's own
     * handling of that event.
     */
    public interface OverlayListener {
        public void onTargetClick(View view);

        public void onTargetLongClick(View view);

        public void onTargetCancel(View view);

        public void onOuterCircleClick(View view);
    }
}
