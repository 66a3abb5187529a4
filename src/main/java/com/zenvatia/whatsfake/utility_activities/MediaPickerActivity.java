/*
 * Shows the device's images in a three-column grid filled by a background ListImagesTask, and
 * handles a tapped image in one of two ways chosen by the IS_WALLPAPER extra. In the normal case
 * the image path and SUB_DIR go to the photo editor under request 6002, and the editor's result is
 * passed back unchanged. For a wallpaper the file is decoded, turned upright by its EXIF data and
 * saved through MediaCache, whose onSaved callback builds the result. Either way the activity
 * finishes once a result is set, while a cancelled edit leaves the grid open.
 */
package com.zenvatia.whatsfake.utility_activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.zenvatia.whatsfake.ListImagesTask;
import com.zenvatia.whatsfake.R;
import com.zenvatia.whatsfake.adapters.GalleryAdapter;
import com.zenvatia.whatsfake.model.SortableItem;
import com.zenvatia.whatsfake.util.ActivityNavigator;
import com.zenvatia.whatsfake.util.MediaCache;

import java.util.ArrayList;

/**
 * Lists the gallery images, newest first. A picked image goes through the photo editor, which
 * saves it as MEDIA under SUB_DIR; a wallpaper is saved as it is, under IMAGE_NAME when one is
 * given. Returns IMAGE_NAME, IMAGE_TYPE, IMAGE_CAPTION and, for a wallpaper, IS_WALLPAPER.
 */
public class MediaPickerActivity extends AppCompatActivity implements View.OnClickListener, ListImagesTask.ImagesListener, MediaCache.BitmapSaveTask.OnSavedListener {

    public enum MediaType {
        IMAGE, VIDEO
    }

    /**
     * The adapter is given this same list, and onImagesLoaded appends to it and then notifies the
     * adapter, so the list must be filled in place and never replaced.
     */
    private ArrayList<SortableItem> images = new ArrayList<>();
    private GalleryAdapter adapter;
    private String subDirectory;
    private String imageName;
    private boolean isWallpaper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_picker);
        Intent intent = getIntent();
        if (intent != null) {
            // Missing extras leave subDirectory and imageName null and isWallpaper false, so a
            // bare launch takes the editor path.
            subDirectory = intent.getStringExtra("SUB_DIR");
            imageName = intent.getStringExtra("IMAGE_NAME");
            isWallpaper = intent.getBooleanExtra("IS_WALLPAPER", false);
        }
        findViewById(R.id.ibBack).setOnClickListener(this);
        RecyclerView gallery = findViewById(R.id.rvGallery);
        gallery.setLayoutManager(new GridLayoutManager(this, 3));
        adapter = new GalleryAdapter(images, this);
        gallery.setAdapter(adapter);
        new ListImagesTask(getApplicationContext(), this).execute();
    }

    @Override
    public void onImagesLoaded(ArrayList<SortableItem> items) {
        // Null means no images, or the query failed.
        if (items != null) {
            images.addAll(items);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ibBack) {
            finish();
        } else if (v.getTag() instanceof SortableItem) {
            // The item's label is used as the file path. An empty label is ignored, so nothing
            // opens.
            String imagePath = ((SortableItem) v.getTag()).getLabel();
            if (!TextUtils.isEmpty(imagePath)) {
                if (isWallpaper) {
                    saveWallpaper(imagePath);
                } else {
                    openPhotoEditor(imagePath);
                }
            }
        }
    }

    private void openPhotoEditor(String imagePath) {
        Bundle bundle = new Bundle();
        bundle.putString("SELECTED_IMAGE_PATH", imagePath);
        bundle.putString("SUB_DIR", subDirectory);
        ActivityNavigator.openPhotoEditor(this, bundle, 6002);
    }

    private void saveWallpaper(String imagePath) {
        // The 1024 by 1024 request goes to MediaCache's sampled decode, and the decoded bitmap is
        // rotated by the file's EXIF data before it is saved.
        Bitmap bitmap = MediaCache.decodeSampledFile(imagePath, 1024, 1024);
        bitmap = MediaCache.rotateByExif(bitmap, imagePath);
        // With an IMAGE_NAME extra the bitmap is saved under that name. Otherwise saveBitmap is
        // used, and the name it was saved under comes back through onSaved.
        if (!TextUtils.isEmpty(imageName)) {
            MediaCache.getInstance().saveBitmapAs(bitmap, subDirectory, imageName, MediaCache.MediaType.MEDIA, this);
        } else {
            MediaCache.getInstance().saveBitmap(bitmap, subDirectory, MediaCache.MediaType.MEDIA, this);
        }
    }

    @Override
    public void onSaved(final String savedName) {
        final Intent data = new Intent();
        data.putExtra("IMAGE_NAME", savedName);
        data.putExtra("IMAGE_TYPE", MediaType.IMAGE);
        data.putExtra("IS_WALLPAPER", true);
        // The result is set and the activity finished on the UI thread, because onSaved may be
        // called from another thread. A null name reports a cancel, still carrying the same
        // extras.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setResult(savedName != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled edit returns to the gallery, so another image can be picked.
        if (requestCode == 6002 && resultCode == Activity.RESULT_OK && data != null) {
            // Only a successful edit that returns data ends the picker, and the editor's extras
            // are forwarded as they are.
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }
}
