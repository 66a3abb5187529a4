/*
 * Lets the user pick a profile image from camera or gallery apps through a chooser, then loads it
 * into a crop view for flipping and rotating. Save crops the image, scales it, stores it as
 * PROFILE media and returns the saved name. onCreate asks for storage permission if it is missing
 * and launches the chooser straight away. onActivityResult then picks one of three loading paths
 * for the returned image. Cancelling the chooser, or a failure while picking or loading, finishes
 * with RESULT_CANCELED. createPickerIntent sets cameraOutputUri, and onActivityResult reads it
 * back.
 */
package com.zenvatia.whatsfake.utility_activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;

import com.zenvatia.whatsfake.R;
import com.zenvatia.whatsfake.helpers.PermissionHelper;
import com.zenvatia.whatsfake.util.Logger;
import com.zenvatia.whatsfake.util.MediaCache;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProfileImagePickerActivity extends AppCompatActivity implements OnClickListener, MediaCache.BitmapSaveTask.OnSavedListener {
    private CropImageView cropImageView;

    /**
     * Comes from the IMAGE_NAME extra. When it is set, the image is saved under this name;
     * otherwise MediaCache picks the name.
     */
    private String imageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_image_picker);
        // The picker is launched below without waiting for the answer to this permission request.
        if(!PermissionHelper.getInstance().hasWriteStoragePermission(getApplicationContext())) {
            PermissionHelper.getInstance().requestWriteStoragePermission(this, "", 1);
        }
        Intent intent = getIntent();
        if(intent != null) {
            if(intent.hasExtra("IMAGE_NAME")) {
                imageName = intent.getStringExtra("IMAGE_NAME");
            }
        }

        initViews();
        launchImagePicker();
    }

    private void initViews() {
        cropImageView = findViewById(R.id.cropImageView);

        findViewById(R.id.ibFlip).setOnClickListener(this);
        findViewById(R.id.ibRotateLeft).setOnClickListener(this);
        findViewById(R.id.ibRotateRight).setOnClickListener(this);

        findViewById(R.id.tvSave).setOnClickListener(this);
        findViewById(R.id.ibBack).setOnClickListener(this);

    }

    private void launchImagePicker() {
        // Request code 6003 must match the check in onActivityResult.
        startActivityForResult(createPickerIntent(),6003);
    }

    /**
     * File the camera app is asked to write to through EXTRA_OUTPUT. It is null when there is no
     * external cache directory.
     */
    private Uri cameraOutputUri;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == 6003) {
            try {
                // The result counts as a camera capture when no data Intent is returned or its
                // action is ACTION_IMAGE_CAPTURE.
                boolean isCamera = (data == null || data.getAction() != null && data.getAction().equals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE));
                Uri imageUri = isCamera ?
                        cameraOutputUri : data == null ? null : data.getData();
                // A gallery result without a data URI falls back to the camera file. If
                // cameraOutputUri is also null, imageUri.getPath() throws and the catch below
                // cancels.
                if (imageUri == null) {
                    imageUri = cameraOutputUri;
                    isCamera = true;
                }
                if (!isCamera) {
                    String finalUrl = imageUri.toString();
                    // Three routes. Google Photos URIs are decoded from a stream. URIs containing
                    // /images/ are resolved to a file path through the DATA column so EXIF
                    // rotation can be applied. Any other URI is loaded by the crop view
                    // asynchronously.
                    if (finalUrl.contains("com.google.android.apps.photos")) {
                        loadBitmapFromUri(imageUri);
                    } else if (finalUrl.contains("/images/")) {
                        finalUrl = queryColumn(imageUri, MediaStore.Images.Media.DATA);
                        loadFromPath(finalUrl);
                    } else {
                        cropImageView.setImageUriAsync(imageUri);
                    }
                } else {
                    File imageFile = new File(imageUri.getPath());
                    String imagePath = imageFile.getAbsolutePath();
                    loadFromPath(imagePath);
                }
            } catch (Exception e) {
                e.printStackTrace();
                finishWithCancel();
            }
        } else {
            finishWithCancel();
        }
    }

    /**
     * Decodes a sampled bitmap within 1024 by 1024. A null URI or a read error cancels.
     */
    private void loadBitmapFromUri(Uri sourceUri) {
        if (sourceUri == null) {
            finishWithCancel();
        } else {
            try {
                Bitmap srcBitmap = MediaCache.decodeSampledFromUri(this, sourceUri, 1024, 1024);
                cropImageView.setImageBitmap(srcBitmap);
            } catch (IOException e) {
                e.printStackTrace();
                finishWithCancel();
            }
        }
    }

    private void finishWithCancel() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Returns null when the query returns no cursor, has no rows or throws. The cursor is closed
     * in every case, and a null result makes loadFromPath cancel.
     */
    private String queryColumn(Uri imageUri, String columnName) {
        String finalUrl = null;
        Cursor cursor = null;
        try {
            String projections[] = {columnName};
            ContentResolver contentResolver = getContentResolver();
            cursor = contentResolver.query(imageUri, projections, null, null, null);
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(projections[0]);
            finalUrl = cursor.getString(columnIndex);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return finalUrl;
    }

    private void loadFromPath(String imagePath) {
        if (TextUtils.isEmpty(imagePath)) {
            finishWithCancel();
        } else {
            Bitmap srcBitmap = MediaCache.decodeSampledFile(imagePath, 1024, 1024);
            // The bitmap is rotated from the file's EXIF data, which is possible here because a
            // file path is known.
            srcBitmap = MediaCache.rotateByExif(srcBitmap, imagePath);
            cropImageView.setImageBitmap(srcBitmap);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibBack:
                finish();
                break;
            case R.id.tvSave:
                saveProfileImage();
                break;
            case R.id.ibFlip:
                cropImageView.flipImageHorizontally();
                break;
            case R.id.ibRotateLeft:
                // Rotations step by 90 degrees: -90 turns left and 90 turns right.
                cropImageView.rotateImage(-90);
                break;
            case R.id.ibRotateRight:
                cropImageView.rotateImage(90);
                break;
        }
    }

    private void saveProfileImage() {
        try {
            // Crops, scales with a limit of 500, then saves as PROFILE media. On an exception the
            // activity finishes without setting a result, which an Activity reports as
            // RESULT_CANCELED.
            Bitmap croppedImage = cropImageView.getCroppedImage();
            Bitmap scaledImage = MediaCache.scaleBitmap(croppedImage, 500);
            if (!TextUtils.isEmpty(imageName)) {
                MediaCache.getInstance().saveBitmapAs(scaledImage,null, imageName, MediaCache.MediaType.PROFILE, this);
            } else {
                MediaCache.getInstance().saveBitmap(scaledImage,null, MediaCache.MediaType.PROFILE, this);
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public void onSaved(String imageName) {
        // A null name means the save failed. The outcome is logged and returned as RESULT_OK or
        // RESULT_CANCELED on the main thread.
        boolean isSaved = imageName != null;
        if(isSaved) {
            Logger.echo(getApplicationContext(),"Image saved "+imageName);
        } else {
            Logger.echo(getApplicationContext(),"Image save failed...");
        }
        Intent data = new Intent();
        data.putExtra("IMAGE_NAME",imageName);
        runOnUiThread(() -> {
            setResult(isSaved ? Activity.RESULT_OK : Activity.RESULT_CANCELED,data);
            finish();
        });
    }

    /**
     * Camera capture intents are built only when camera permission is held. Each matching activity
     * gets its own explicit intent, and the gallery GET_CONTENT intents are added after them.
     */
    public Intent createPickerIntent() {
        cameraOutputUri = createCameraOutputUri();
        List<Intent> intentList = new ArrayList<>();

        boolean hasCameraPermission = PermissionHelper.getInstance().hasCameraPermission(getApplicationContext());
        if(hasCameraPermission) {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            for (ResolveInfo res : getPackageManager().queryIntentActivities( cameraIntent, 0)) {
                Intent intent = new Intent(cameraIntent);
                intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                intent.setPackage(res.activityInfo.packageName);
                if (cameraOutputUri != null) {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputUri);
                }
                intentList.add(intent);
            }
        }
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.setType("image/*");
        for (ResolveInfo res : getPackageManager().queryIntentActivities(galleryIntent, 0)) {
            Intent intent = new Intent(galleryIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(res.activityInfo.packageName);
            intentList.add(intent);
        }
        // The main chooser intent is the system documents UI if present, otherwise the last intent
        // in the list. At least one matching activity is required, because an empty list makes
        // get(size - 1) throw.
        Intent mainIntent = intentList.get(intentList.size() - 1);
        for (Intent intent : intentList) {
            if (intent.getComponent().getClassName().equals("com.android.documentsui.DocumentsActivity")) {
                mainIntent = intent;
                break;
            }
        }
        // The main intent is removed so it does not appear twice next to EXTRA_INITIAL_INTENTS.
        intentList.remove(mainIntent);
        Intent chooserIntent = Intent.createChooser(mainIntent, "Select source");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[intentList.size()]));
        return chooserIntent;
    }

    private Uri createCameraOutputUri() {
        File cacheDir = getExternalCacheDir();
        if (cacheDir != null) {
            // Always the same file name, so each capture overwrites the previous one.
            File file = new File(cacheDir.getPath(), "profile.png");
            return Uri.fromFile(file);
        }
        return null;
    }
}
