/*
 * Settings screen where the user can pick or delete a profile picture, pick or reset a chat
 * wallpaper, and flip two persisted flags held by NoAdsManager. Clicks go through onClick to a
 * confirmation dialog or a picker. Pickers are started for a result. When read-storage permission
 * is missing, the screen asks for it, and the answer reopens the same picker without asking again.
 * The profile picture and the wallpaper are found only through fixed file names resolved by
 * MediaCache. A wallpaper reset, or a successful wallpaper pick, sets wallpaperChanged, which
 * makes the back press return RESULT_OK to the caller.
 */
package com.zenvatia.whatsfake;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.zenvatia.whatsfake.helpers.NoAdsManager;
import com.zenvatia.whatsfake.helpers.PermissionHelper;
import com.zenvatia.whatsfake.observer.RefreshObservable;
import com.zenvatia.whatsfake.observer.StatusObservable;
import com.zenvatia.whatsfake.util.AppUtils;
import com.zenvatia.whatsfake.util.MediaCache;
import com.zenvatia.whatsfake.utility_activities.MediaPickerActivity;
import com.zenvatia.whatsfake.utility_activities.ProfileImagePickerActivity;
import com.zenvatia.whatsfake.views.CircleImageView;

import java.io.File;

public class SettingsActivity extends BaseAdActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Fixed name shared by the picker extra, loadProfileImage and deleteProfileImage, all resolved
     * under MediaCache's PROFILE type, so all three act on the same file.
     */
    private final String profileImageName = "my_profile_pic.png";
    /**
     * Fixed name passed to the wallpaper picker as IMAGE_NAME and resolved under the MEDIA type by
     * resetWallpaper, so both refer to the same file.
     */
    private final String wallpaperName = "wallpaper.png";

    private CircleImageView profileImageView;
    private RelativeLayout deleteImageLayout;
    private ImageButton sendIncomingButton;
    /**
     * Set by a reset or by an OK result from the wallpaper picker and never cleared, so once true
     * the back press reports RESULT_OK for the rest of this activity's life.
     */
    private boolean wallpaperChanged;
    private EditText appNameEdit;
    private Switch receiveSwitch;
    private CheckBox twentyFourHourCheckBox;

    public SettingsActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        initViews();
        // Must follow initViews, because loadSettings dereferences the view fields that initViews
        // fills.
        loadSettings();
    }

    /**
     * The picture is loaded only if read permission is already held; no request is made from here,
     * so a user without it sees the layout's default image.
     */
    private void loadSettings() {
        if (PermissionHelper.getInstance().hasReadStoragePermission(this)) {
            loadProfileImage();
        }

        // The switch shows the inverse of isAdFree: checked means the flag is false, matching the
        // negation written back in onCheckedChanged.
        receiveSwitch.setChecked(!NoAdsManager.getInstance().isAdFree(getApplicationContext()));
        twentyFourHourCheckBox.setChecked(NoAdsManager.getInstance().isNoAdsPurchased(getApplicationContext()));
        // Runs after the switch state is set, since the button's visibility is read from that
        // state.
        updateSendIncomingVisibility();

        // Listeners are attached only after the initial states are set; attached earlier,
        // setChecked would call onCheckedChanged, write the same flags back and fire a refresh.
        receiveSwitch.setOnCheckedChangeListener(this);
        twentyFourHourCheckBox.setOnCheckedChangeListener(this);
    }

    /**
     * Follows the receive switch, and is also called from onCheckedChanged. GONE rather than
     * INVISIBLE, so the hidden button takes no layout space.
     */
    private void updateSendIncomingVisibility() {
        if (receiveSwitch.isChecked()) {
            sendIncomingButton.setVisibility(View.VISIBLE);
        } else {
            sendIncomingButton.setVisibility(View.GONE);
        }
    }

    /**
     * Only looks up views and attaches click listeners; the change listeners for the switch and
     * checkbox are attached later, in loadSettings.
     */
    private void initViews() {
        profileImageView = (CircleImageView) findViewById(R.id.civProfilePic);
        deleteImageLayout = (RelativeLayout) findViewById(R.id.rlDeleteImage);
        appNameEdit = (EditText) findViewById(R.id.etAppName);
        receiveSwitch = findViewById(R.id.swReceiveButton);
        twentyFourHourCheckBox = findViewById(R.id.cbTwentyFourHourTime);
        sendIncomingButton = findViewById(R.id.ibSendIncoming);

        findViewById(R.id.ibBack).setOnClickListener(this);
        findViewById(R.id.rlEditImage).setOnClickListener(this);
        findViewById(R.id.rlChangeWallpaper).setOnClickListener(this);
        findViewById(R.id.rlResetWallpaper).setOnClickListener(this);
        findViewById(R.id.rlTimeFormat).setOnClickListener(this);
        findViewById(R.id.rlShowBothButton).setOnClickListener(this);
        deleteImageLayout.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        // Runs for every click, including ids that match no case below, so the app-name field's
        // keyboard is closed before any dialog or picker opens.
        AppUtils.hideKeyboard(this, appNameEdit);
        switch (view.getId()) {
            case R.id.ibBack: {
                onBackPressed();
                break;
            }
            case R.id.rlEditImage: {
                // true allows a permission request when read access is missing; the retry from
                // onRequestPermissionsResult passes false, so a denial cannot trigger a second
                // request.
                openProfileImagePicker(true);
                break;
            }
            case R.id.rlDeleteImage: {
                showDeleteProfileImageDialog();
                break;
            }
            case R.id.rlChangeWallpaper: {
                openWallpaperPicker(true);
                break;
            }
            case R.id.rlResetWallpaper: {
                showResetWallpaperDialog();
                break;
            }
            case R.id.rlShowBothButton: {
                // The whole row acts as the switch: performClick toggles it, which runs
                // onCheckedChanged exactly as a direct tap would.
                receiveSwitch.performClick();
                break;
            }
            case R.id.rlTimeFormat: {
                // Same for the time-format row, which toggles the checkbox and so reaches
                // onCheckedChanged.
                twentyFourHourCheckBox.performClick();
                break;
            }
        }
    }

    /**
     * Delete wallpaper file
     */
    private void resetWallpaper() {
        // Needs both read and write permission; if either is missing, nothing is deleted,
        // wallpaperChanged is untouched and no message is shown. Errors from the lookup or delete
        // are printed and swallowed.
        try {
            if (PermissionHelper.getInstance().hasReadStoragePermission(getApplicationContext()) && PermissionHelper.getInstance().hasWriteStoragePermission(getApplicationContext())) {
                String path = MediaCache.getInstance().getFilePath(wallpaperName, null, MediaCache.MediaType.MEDIA);
                MediaCache.deleteFile(path);
                // Reached only when the delete call returns without throwing.
                this.wallpaperChanged = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Delete profile image file
     */
    private void deleteProfileImage() {
        // Unlike resetWallpaper, no permission check is made. If the lookup or the delete throws,
        // the steps after it are skipped, so the view keeps the old image and the delete row stays
        // visible.
        try {
            String path = MediaCache.getInstance().getFilePath(profileImageName, null, MediaCache.MediaType.PROFILE);
            MediaCache.deleteFile(path);
            // Observers reload the picture and find no file, as after a pick they find the new one.
            StatusObservable.getInstance().setStatus(path);
            deleteImageLayout.setVisibility(View.GONE);
            profileImageView.setImageBitmap(null);
            profileImageView.setImageResource(R.drawable.default_user);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showDeleteProfileImageDialog() {
        // Not cancelable, so only the two buttons dismiss it. Cancel does nothing but close the
        // dialog.
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(R.string.are_you_sure_remove_profile_image)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteProfileImage();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    private void showResetWallpaperDialog() {
        // Same pattern as the profile dialog; only the Reset button reaches resetWallpaper.
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(R.string.are_you_sure_reset_wallpaper)
                .setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resetWallpaper();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();

    }

    /**
     * With read permission, opens ProfileImagePickerActivity under request 6004, whose OK result
     * reloads the picture in onActivityResult. Without it, asks under request 5001, and only when
     * requestPermission is true.
     */
    private void openProfileImagePicker(boolean requestPermission) {
        if (PermissionHelper.getInstance().hasReadStoragePermission(getApplicationContext())) {
            Intent pickerIntent = new Intent(this, ProfileImagePickerActivity.class);
            pickerIntent.putExtra("IMAGE_NAME", profileImageName);
            startActivityForResult(pickerIntent, 6004);
        } else {
            if (requestPermission) {
                PermissionHelper.getInstance().requestReadStoragePermission(this, "Permission Required", 5001);

            }
        }
    }

    /**
     * Same flow as the profile picker, but opens MediaPickerActivity with IS_WALLPAPER set, under
     * request 6006, and uses permission request code 5007.
     */
    private void openWallpaperPicker(boolean requestPermission) {
        if (PermissionHelper.getInstance().hasReadStoragePermission(getApplicationContext())) {
            Intent pickerIntent = new Intent(this, MediaPickerActivity.class);
            pickerIntent.putExtra("IMAGE_NAME", wallpaperName);
            pickerIntent.putExtra("IS_WALLPAPER", true);
            startActivityForResult(pickerIntent, 6006);
        } else {
            if (requestPermission) {
                PermissionHelper.getInstance().requestReadStoragePermission(this, "Permission Required", 5007);
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 5001: {
                openProfileImagePicker(false);
                break;
            }
            case 5007: {
                openWallpaperPicker(false);
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 6004) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    loadProfileImage();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else if (requestCode == 6006) {
            // Only a pick from the wallpaper picker (RESULT_OK) marks the wallpaper changed.
            if (resultCode == Activity.RESULT_OK) {
                this.wallpaperChanged = true;
            }
        }
    }

    /**
     * Returns true only when the resolved path is non-empty and names an existing file of more
     * than 50 bytes. In that case it shows the image, broadcasts the path through StatusObservable
     * and reveals the delete row; otherwise the view and row are left alone. Both callers ignore
     * the result.
     */
    private boolean loadProfileImage() {
        boolean success = false;
        try {
            String path = MediaCache.getInstance().getFilePath(profileImageName, null, MediaCache.MediaType.PROFILE);
            if (!TextUtils.isEmpty(path)) {
                File imageFile = new File(path);
                // Example: a 0-byte or 40-byte file is treated as no picture; a 51-byte file is
                // shown.
                if (imageFile.exists() && imageFile.length() > 50) {
                    profileImageView.setImageBitmap(null);
                    profileImageView.setImageURI(Uri.parse(path));
                    StatusObservable.getInstance().setStatus(path);
                    deleteImageLayout.setVisibility(View.VISIBLE);
                    success = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return success;
    }

    @Override
    public void onBackPressed() {
        // Only a changed wallpaper sets RESULT_OK; otherwise the result stays at the framework
        // default, RESULT_CANCELED.
        if (this.wallpaperChanged) {
            setResult(Activity.RESULT_OK);
        }
        super.onBackPressed();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (compoundButton.getId()) {
            case R.id.swReceiveButton: {
                NoAdsManager.getInstance().setAdFree(getApplicationContext(), !isChecked);
                updateSendIncomingVisibility();
                break;
            }
            case R.id.cbTwentyFourHourTime: {
                NoAdsManager.getInstance().setNoAdsPurchased(getApplicationContext(), isChecked);
                RefreshObservable.getInstance().notifyRefresh();
                break;
            }
        }
    }
}
