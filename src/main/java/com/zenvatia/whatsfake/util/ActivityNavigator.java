/*
 * Static helpers that open the app's screens by explicit Intent, copying an optional Bundle into
 * the extras. Each helper does nothing when the activity is null. The media picker, camera, photo
 * editor and profile image picker are started for a result, so their outcome reaches the caller's
 * onActivityResult. The call, contact list and edit status screens are started without a result.
 */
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

public class ActivityNavigator {
    public static void openMediaPicker(Activity activity, Bundle bundle) {
        if (activity != null) {
            Intent intent = new Intent(activity, MediaPickerActivity.class);
            if (bundle != null) {
                // Copies the bundle's entries into the intent's extras. A null bundle leaves the
                // intent with no extras.
                intent.putExtras(bundle);
            }
            // Uses the fixed request code 6003, so the calling activity's onActivityResult must
            // check for 6003 to receive the media picker's result.
            activity.startActivityForResult(intent, 6003);
        }
    }

    /**
     * requestCode is passed on to startActivityForResult, so the caller's
     * onActivityResult must match it.
     */
    public static void openCamera(Activity activity, Bundle bundle, int requestCode) {
        if (activity != null) {
            Intent intent = new Intent(activity, CameraActivity.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public static void openPhotoEditor(Activity activity, Bundle bundle, int requestCode) {
        if (activity != null) {
            Intent intent = new Intent(activity, PhotoEditorActivity.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Takes no bundle, so the picker is always started with no extras.
     */
    public static void openProfileImagePicker(Activity activity, int requestCode) {
        if (activity != null) {
            Intent intent = new Intent(activity, ProfileImagePickerActivity.class);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public static void openCall(Activity activity, Bundle bundle) {
        if (activity != null) {
            Intent intent = new Intent(activity, CallActivity.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            // Starts without a request code, so no result comes back to the caller.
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
            Intent intent = new Intent(activity, EditStatusActivity.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            activity.startActivity(intent);
        }
    }
}
