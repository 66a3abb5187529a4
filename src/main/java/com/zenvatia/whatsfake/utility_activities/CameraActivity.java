package com.zenvatia.whatsfake.utility_activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;

import com.zenvatia.whatsfake.util.ActivityNavigator;

import java.io.File;

/**
 * Asks a camera app for a picture, then passes it through the photo editor with the SUB_DIR and
 * IMAGE_TYPE it was given. Returns the editor's IMAGE_NAME, IMAGE_TYPE and IMAGE_CAPTION.
 */
public class CameraActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a re-creation the camera has already been asked.
        if (savedInstanceState == null) {
            launchCamera();
        }
    }

    /**
     * The fixed name camera.jpg means each capture overwrites the last one.
     */
    private File getOutputFile() {
        return new File(getFilesDir(), "camera.jpg");
    }

    private void launchCamera() {
        try {
            // The authority has to match the FileProvider declared for the app. getUriForFile
            // throws when the file lies outside the provider's paths, and the catch below then
            // cancels.
            Uri outputUri = FileProvider.getUriForFile(this, "com.zenvatia.whatsfake.provider", getOutputFile());
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
            // Lets the camera app write the photo through the content URI it is given.
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(cameraIntent, 6001);
        } catch (Exception e) {
            // No camera app, or no permission.
            e.printStackTrace();
            finishWithCancel();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 6001 answers the camera request and 6002 answers the editor. The file has to exist
        // before the editor is given its path.
        if (requestCode == 6001 && resultCode == Activity.RESULT_OK && getOutputFile().exists()) {
            Bundle bundle = new Bundle();
            // The caller's extras, such as SUB_DIR and IMAGE_TYPE, go on to the editor.
            if (getIntent().getExtras() != null) {
                bundle.putAll(getIntent().getExtras());
            }
            bundle.putString("SELECTED_IMAGE_PATH", getOutputFile().getAbsolutePath());
            ActivityNavigator.openPhotoEditor(this, bundle, 6002);
        } else if (requestCode == 6002 && resultCode == Activity.RESULT_OK && data != null) {
            // The editor's result intent is passed back unchanged.
            setResult(Activity.RESULT_OK, data);
            finish();
        } else {
            // Any other outcome cancels the whole capture, including a cancelled edit, an unknown
            // code or missing data.
            finishWithCancel();
        }
    }

    private void finishWithCancel() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
