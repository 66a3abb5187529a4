package com.zenvatia.whatsfake.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.zenvatia.whatsfake.room.entity.Message2;
import com.zenvatia.whatsfake.room.entity.UserPresence;
import com.zenvatia.whatsfake.views.ResizeImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Keeps the app's images in its folder on the external storage (hence the storage permissions),
 * one folder per MediaType with optional sub-folders (the contact id for chat media and
 * wallpapers, the status id for status images). Files are addressed by name; the folders are
 * made on demand.
 */
public class MediaCache {

    public enum MediaType {
        PROFILE, MEDIA, STATUS
    }

    private static MediaCache instance;

    private final File rootDir;

    private MediaCache() {
        // The shared storage root, so the folder is visible to other apps holding the storage
        // permission and stays after an uninstall.
        rootDir = new File(Environment.getExternalStorageDirectory(), "com.zenvatia.whatsfake");
    }

    public static MediaCache getInstance() {
        if (instance == null) {
            instance = new MediaCache();
        }
        return instance;
    }

    private File getDirectory(String subDir, MediaType type) {
        // Folder names are the lowercased type names: profile, media, status. Renaming a constant
        // moves where its files are looked up.
        File dir = new File(rootDir, type.name().toLowerCase());
        if (!TextUtils.isEmpty(subDir)) {
            dir = new File(dir, subDir);
        }
        // Runs on every call, even when only a path is built. The result of mkdirs is not checked,
        // so a folder that could not be made shows up later as a failed write.
        dir.mkdirs();
        return dir;
    }

    /**
     * The path the named file has (or will have); null for an empty name.
     */
    public String getFilePath(String name, String subDir, MediaType type) {
        // Display relies on this null to show the placeholder instead of loading.
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        return new File(getDirectory(subDir, type), name).getAbsolutePath();
    }

    public void deleteFileIn(String name, String subDir, MediaType type) {
        deleteFile(getFilePath(name, subDir, type));
    }

    public void deleteFileInType(String name, MediaType type) {
        deleteFileIn(name, null, type);
    }

    /**
     * Removes the sub-folder and all it holds; a null sub-folder empties the whole type folder.
     */
    public void clearSubfolder(String subDir, MediaType type) {
        File dir = getDirectory(subDir, type);
        // With a null sub-folder, dir is the type folder itself. It is emptied but kept.
        deleteContents(dir, true);
        if (!TextUtils.isEmpty(subDir)) {
            // File.delete removes only an empty folder, so the contents go first.
            dir.delete();
        }
    }

    public static void deleteFile(String path) {
        if (!TextUtils.isEmpty(path)) {
            // A failed delete is ignored, so a missing file is not an error.
            new File(path).delete();
        }
    }

    private static void deleteContents(File dir, boolean includeSubfolders) {
        File[] files = dir.listFiles();
        // listFiles returns null when dir is not a folder or cannot be read.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Without includeSubfolders, sub-folders and everything in them stay. Only loose
                // files in dir are removed.
                if (includeSubfolders) {
                    deleteContents(file, true);
                    // Emptied first, because delete fails on a non-empty folder.
                    file.delete();
                }
            } else {
                file.delete();
            }
        }
    }

    /**
     * Empties every type folder on a background thread; sub-folders go too when includeSubfolders
     * is set.
     */
    public static void clearFoldersInBackground(final boolean includeSubfolders) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (MediaType type : MediaType.values()) {
                    // getDirectory remakes a missing type folder before emptying it. The caller is
                    // not told when the thread finishes.
                    deleteContents(getInstance().getDirectory(null, type), includeSubfolders);
                }
            }
        }).start();
    }

    /**
     * The contact's profile picture and its chat folder (media and wallpaper).
     */
    public static void deleteContactMedia(UserPresence contact) {
        getInstance().deleteFileInType(contact.getAvatarUrl(), MediaType.PROFILE);
        // The chat folder is named after the contact id, for example "42" for contact 42.
        getInstance().clearSubfolder(String.valueOf(contact.getId()), MediaType.MEDIA);
    }

    /**
     * The media files (named by each message's body) in the contact's chat folder.
     */
    public static void deleteMessagesMedia(List<Message2> messages, long contactId) {
        for (Message2 message : messages) {
            // A message with an empty image name yields a null path, which deleteFile skips.
            getInstance().deleteFileIn(message.getImageUrl(), String.valueOf(contactId), MediaType.MEDIA);
        }
    }

    // Saving

    /**
     * Saves as PNG under a new name; the listener gets the name, or null on failure.
     */
    public void saveBitmap(Bitmap bitmap, String subDir, MediaType type, BitmapSaveTask.OnSavedListener listener) {
        // Named by the current millisecond, for example IMG_1700000000000.png. The .png suffix
        // makes the task write PNG.
        saveBitmapAs(bitmap, subDir, "IMG_" + System.currentTimeMillis() + ".png", type, listener);
    }

    public void saveBitmapAs(Bitmap bitmap, String subDir, String name, MediaType type, BitmapSaveTask.OnSavedListener listener) {
        // An existing file of that name is overwritten. The quality of 100 has no effect on PNG.
        new BitmapSaveTask(bitmap, new File(getDirectory(subDir, type), name), 100, listener).execute();
    }

    /**
     * Saves as JPEG with the given quality (0-100) under a new name.
     */
    public void saveBitmapQuality(Bitmap bitmap, String subDir, MediaType type, int quality, BitmapSaveTask.OnSavedListener listener) {
        // The .jpg suffix makes the task write JPEG, so the quality applies.
        File file = new File(getDirectory(subDir, type), "IMG_" + System.currentTimeMillis() + ".jpg");
        new BitmapSaveTask(bitmap, file, quality, listener).execute();
    }

    /**
     * Writes the bitmap off the main thread (PNG for a .png name, JPEG otherwise), then reports the
     * file name, or null when saving failed, on the main thread.
     */
    public static class BitmapSaveTask extends AsyncTask<Void, Void, String> {

        public interface OnSavedListener {
            void onSaved(String fileName);
        }

        private final Bitmap bitmap;
        private final File file;
        private final int quality;
        private final OnSavedListener listener;

        BitmapSaveTask(Bitmap bitmap, File file, int quality, OnSavedListener listener) {
            this.bitmap = bitmap;
            this.file = file;
            this.quality = quality;
            this.listener = listener;
        }

        @Override
        protected String doInBackground(Void... params) {
            // The format follows the name alone, and endsWith is case-sensitive, so "X.PNG" is
            // written as JPEG.
            Bitmap.CompressFormat format = file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            try (FileOutputStream out = new FileOutputStream(file)) {
                // compress returning false also reports null to the listener.
                if (bitmap.compress(format, quality, out)) {
                    return file.getName();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String fileName) {
            // Null when the caller does not need the name.
            if (listener != null) {
                listener.onSaved(fileName);
            }
        }
    }

    // Decoding

    private static int sampleSize(BitmapFactory.Options bounds, int reqWidth, int reqHeight) {
        // Stays 1 when the image is already at or below the request. It also stays 1 when the
        // bounds could not be read, since outWidth is then -1.
        int sampleSize = 1;
        // Doubles while one more halving keeps both sides at or above the request. Example:
        // 4000x3000 asked for 1000x700 gives 4 (1000x750), since 8 would give 500x375.
        while (bounds.outWidth / (sampleSize * 2) >= reqWidth && bounds.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * Decodes at the largest power-of-two reduction that still keeps both sides at least the
     * requested size.
     */
    public static Bitmap decodeSampledFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        // Null when the file cannot be decoded.
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap decodeSampledFromUri(Context context, Uri uri, int reqWidth, int reqHeight) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A stream cannot be rewound, so the uri is opened twice: once for the size, once for the
        // pixels. A uri that cannot be opened throws to the caller.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        options.inSampleSize = sampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    /**
     * Turns the bitmap upright as the file's EXIF orientation says; unchanged when there is none.
     */
    public static Bitmap rotateByExif(Bitmap bitmap, String path) {
        try {
            // A missing or unreadable file throws IOException, and the bitmap comes back
            // unchanged.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int degrees = 0;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degrees = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degrees = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degrees = 270;
            }
            if (degrees != 0 && bitmap != null) {
                Matrix matrix = new Matrix();
                matrix.postRotate(degrees);
                // A new bitmap; for 90 and 270 its width and height are swapped. The passed bitmap
                // is not recycled here.
                return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Shrinks the bitmap so its longer side is at most maxSize, keeping the ratio; smaller bitmaps
     * are returned as they are.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxSize) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= maxSize && height <= maxSize) {
            return bitmap;
        }
        // Example: 4000x3000 with maxSize 1000 gives a ratio of 0.25 and a 1000x750 result.
        float ratio = (float) maxSize / Math.max(width, height);
        return Bitmap.createScaledBitmap(bitmap, Math.round(width * ratio), Math.round(height * ratio), true);
    }

    /**
     * Gives the view the file's pixel size; false when the file cannot be read as an image.
     */
    public static boolean loadBoundsIntoView(ResizeImageView view, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // BitmapFactory leaves both sizes at -1 when the file is not a readable image.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return false;
        }
        view.setBitmapSize(options.outWidth, options.outHeight);
        return true;
    }

    // Display

    public static void displayImage(String name, String subDir, MediaType type, int placeholderRes, ImageView imageView) {
        displayImage(name, subDir, type, placeholderRes, imageView, false);
    }

    /**
     * Loads the stored file into the view, showing the placeholder (0 for none) while loading, on
     * error and for an empty name. skipCache bypasses Picasso's memory cache, for files saved
     * again under the same name.
     */
    public static void displayImage(String name, String subDir, MediaType type, int placeholderRes, ImageView imageView, boolean skipCache) {
        display(name, subDir, type, placeholderRes, imageView, skipCache, false);
    }

    /**
     * As displayImage, with the image scaled and cropped to the view's size.
     */
    public static void displayImageResized(String name, String subDir, MediaType type, int placeholderRes, ImageView imageView, boolean skipCache) {
        display(name, subDir, type, placeholderRes, imageView, skipCache, true);
    }

    private static void display(String name, String subDir, MediaType type, int placeholderRes, ImageView imageView, boolean skipCache, boolean fit) {
        String path = getInstance().getFilePath(name, subDir, type);
        if (path == null) {
            // 0 means no placeholder, so the view keeps whatever it already showed.
            if (placeholderRes != 0) {
                imageView.setImageResource(placeholderRes);
            }
            return;
        }
        RequestCreator request = Picasso.with(imageView.getContext()).load(new File(path));
        if (placeholderRes != 0) {
            // The same resource shows while loading and when the file fails to load.
            request.placeholder(placeholderRes).error(placeholderRes);
        }
        if (skipCache) {
            // NO_CACHE skips reading the memory cache and NO_STORE keeps the result out of it, so
            // a rewritten file is shown fresh.
            request.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE);
        }
        if (fit) {
            // fit() waits until the view is measured, and centerCrop fills the view and crops what
            // overflows.
            request.fit().centerCrop();
        }
        request.into(imageView);
    }
}
