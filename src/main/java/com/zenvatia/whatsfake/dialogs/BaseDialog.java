package com.zenvatia.whatsfake.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Base of the app's dialogs. Subclasses set the fields in their newInstance setup; being a support
 * fragment, the dialog is the lifecycle owner its LiveData observers are bound to.
 */
public class BaseDialog extends DialogFragment {

    /**
     * Handed back to the listener with the result, so one listener can tell its dialogs apart.
     */
    protected int requestCode;
    /**
     * True when the system recreated the dialog from saved state; the fields and listeners set
     * by newInstance are then gone.
     */
    protected boolean restored;
    /**
     * A DialogFragment style such as STYLE_NO_TITLE.
     */
    protected int style = STYLE_NORMAL;
    /**
     * False keeps back and outside touches from closing the dialog.
     */
    protected boolean cancelable = true;

    /**
     * Subclasses must set style and cancelable before this runs; they are applied only here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restored = savedInstanceState != null;
        // getTheme() keeps whatever theme is already set, so only the style changes.
        setStyle(style, getTheme());
        // Cancelable is the DialogFragment default, so only false needs applying.
        if (!cancelable) {
            setCancelable(false);
        }
    }
}
