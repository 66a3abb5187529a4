/*
 * Wraps the platform time picker so that on Samsung devices with API 21 or 22 it is built on a
 * context themed with the Holo light dialog style. Exceptions from show and dismiss are printed
 * instead of thrown. wrapContext has to run before the super constructor, which is why it and the
 * device check are static.
 */
package com.zenvatia.whatsfake.dialogs;

import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Build;

/**
 * Time picker dialog that uses the Holo light theme on Samsung devices running Android 5.0/5.1.
 */

public class SafeTimePickerDialog extends TimePickerDialog {
    public SafeTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {
        super(wrapContext(context), callBack, hourOfDay, minute, is24HourView);
    }

    /**
     * If wrapping throws, the caller's context is returned unchanged and the default theme
     * applies.
     */
    private static Context wrapContext(Context context) {
        try {
            if (isSamsungLegacy()) {
                context = new android.support.v7.view.ContextThemeWrapper(context,
                        android.R.style.Theme_Holo_Light_Dialog);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return context;
    }

    private static boolean isSamsungLegacy() {
        // Both version bounds are inclusive: API 21 and 22 match, API 20 and 23 do not.
        return Build.MANUFACTURER.equalsIgnoreCase("samsung") &&
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) &&
                (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    @Override
    public void show() {
        try {
            super.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void dismiss() {
        try {
            // If dismissing fails, the error is printed and the caller carries on.
            super.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
