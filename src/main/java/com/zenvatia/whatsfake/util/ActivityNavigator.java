package com.zenvatia.whatsfake.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zenvatia.whatsfake.CallActivity;
import com.zenvatia.whatsfake.ContactListActivity;
import com.zenvatia.whatsfake.EditStatusActivity;
import com.zenvatia.whatsfake.utility_activities.CameraActivity;
import com.zenvatia.whatsfake.utility_activities.MediaPickerActivity;
import com.zenvatia.whatsfake.utility_activities.PhotoEditorActivity;
import com.zenvatia.whatsfake.utility_activities.ProfileImagePickerActivity;

/**
 * Each method does nothing when activity is null, and copies the bundle into the intent only when
 * it is non-null.
 */
public class ActivityNavigator {
    public static void openMediaPicker(Activity activity, Bundle bundle) {
        if (activity != null) {
            Intent intent = new Intent(activity, MediaPickerActivity.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            // The request code is fixed at 6003 here, so onActivityResult in the caller must check
            // for that value.
            activity.startActivityForResult(intent, 6003);
        }
    }

    /**
     * resultCode is passed on as the request code for startActivityForResult, so the caller's
     * onActivityResult must match it.
     */
    public static void openCamera(Activity activity, Bundle bundle, int resultCode) {
        if (activity != null) {
            Intent i = new Intent(activity, CameraActivity.class);
            if (bundle != null) {
                i.putExtras(bundle);
            }
            activity.startActivityForResult(i, resultCode);
        }
    }

    public static void openPhotoEditor(Activity activity, Bundle bundle, int resultCode) {
        if (activity != null) {
            Intent i = new Intent(activity, PhotoEditorActivity.class);
            if (bundle != null) {
                i.putExtras(bundle);
            }
            activity.startActivityForResult(i, resultCode);
        }
    }

    /**
     * Sends no extras; only the request code identifies the result.
     */
    public static void openProfileImagePicker(Activity activity, int resultCode) {
        if (activity != null) {
            Intent i = new Intent(activity, ProfileImagePickerActivity.class);
            activity.startActivityForResult(i, resultCode);
        }
    }

    /**
     * Started without a result, so the caller receives no onActivityResult from CallActivity.
     */
    public static void openCall(Activity activity, Bundle bundle) {
        if (activity != null) {
            Intent intent = new Intent(activity, CallActivity.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            activity.startActivity(intent);
        }
    }

    public static void openContactList(Activity activity, Bundle bundle) {
        if (activity != null) {
            Intent intent = new Intent(activity, ContactListActivity.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            activity.startActivity(intent);
        }
    }

    public static void openEditStatus(Activity activity, Bundle bundle) {
        if (activity != null) {
            Intent intent2 = new Intent(activity, EditStatusActivity.class);
            if (bundle != null) {
                intent2.putExtras(bundle);
            }
            activity.startActivity(intent2);
        }
    }
}
