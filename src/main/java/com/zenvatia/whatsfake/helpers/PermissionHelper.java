package com.zenvatia.whatsfake.helpers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import com.zenvatia.whatsfake.util.Logger;

/**
 * A helper class to provide methods to standardize the process of detecting and requesting permissions.
 */
public class PermissionHelper {

    private static final PermissionHelper instance = new PermissionHelper();

    public static PermissionHelper getInstance() {
        return instance;
    }

    private PermissionHelper() {    }

    /**
     * Check if the read storage permission has been granted
     */
    public boolean hasReadStoragePermission(Context context) {
        if (context == null) {
            return false;
        } else {
            int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
            return (permissionCheck == PackageManager.PERMISSION_GRANTED);
        }
    }

    /**
     * Unlike the other request methods, this one requires a non-null activity.
     */
    public void requestReadStoragePermission(FragmentActivity activity, String rationale, int requestCode) {
        // Should we show an explanation?
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // Show the rationale to the user
            Logger.echo(activity.getApplicationContext(), rationale);

        }
        // request permission
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                requestCode);
    }

    /**
     * Check if the write storage permission has been granted
     */
    public boolean hasWriteStoragePermission(Context context) {
        if (context == null) {
            return false;
        } else {
            int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return (permissionCheck == PackageManager.PERMISSION_GRANTED);
        }
    }

    /**
     * The rationale is shown only when the system reports an earlier refusal. The request is made
     * either way, and its result arrives in the activity with requestCode.
     */
    public void requestWriteStoragePermission(FragmentActivity activity, String rationale, int requestCode) {

        // A null activity is ignored silently, with no request and no callback.
        if (activity == null) {
            return;
        }

        // Should we show an explanation?
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Show the rationale to the user
            Logger.echo(activity.getApplicationContext(), rationale);

        }
        // request permission
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
    }

    // Camera Permission
    public boolean hasCameraPermission(Context context) {
        if (context == null) {
            return false;
        } else {
            int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
            return (permissionCheck == PackageManager.PERMISSION_GRANTED);
        }
    }

    /**
     * Check if the read storage, or camera permissions have been granted
     * @param andCondition Determines if the permission request is "and" or "or" check.
     */
    public boolean hasCameraAndStorage(Context context, boolean andCondition) {

        // A null context gives false in both modes.
        if (context == null) {
            return false;
        }

        // true requires both read storage and camera, false accepts either. Write storage is never
        // checked.
        if (andCondition) {

            if (!hasReadStoragePermission(context) || !hasCameraPermission(context)) {
                return false;
            }
            return true;

        } else {

            if (hasReadStoragePermission(context) || hasCameraPermission(context)) {
                return true;
            }
            return false;

        }

    }

    /**
     * Asks for camera and read storage in one request, but the rationale depends only on the
     * camera permission.
     */
    public void requestCameraPermission(FragmentActivity activity, String rationale, int requestCode) {

        if (activity == null) {
            return;
        }

        // Should we show an explanation?
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
            // Show the rationale to the user
            Logger.echo(activity.getApplicationContext(), rationale);
        }
        // request camera and read storage permissions
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE},
                requestCode);
    }

}
