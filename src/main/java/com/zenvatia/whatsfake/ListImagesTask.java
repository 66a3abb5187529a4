/*
 * Loads the device's external-storage images, newest first, on a background thread and hands them
 * to a listener on the main thread. doInBackground calls queryImages, which walks a MediaStore
 * cursor ordered by DATE_TAKEN descending and wraps each row in a SortableItem. onPostExecute then
 * passes the list to deliverResult. The listener is held weakly and the context is dropped after
 * delivery, so a finished task keeps neither alive.
 */
package com.zenvatia.whatsfake;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import com.zenvatia.whatsfake.model.SortableItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * load all images from sdcard ordered by latest
 */
public class ListImagesTask extends AsyncTask<Void, Void, ArrayList<SortableItem>> {

    /**
     * Weak so the task does not keep the listener, often a screen, from being collected; if the
     * listener is gone, the result is dropped.
     */
    private WeakReference<ImagesListener> listenerRef;
    private Context context;

    @Override
    protected void onPostExecute(ArrayList<SortableItem> items) {
        deliverResult(items);
    }

    @Override
    protected ArrayList<SortableItem> doInBackground(Void... voids) {
        return queryImages(voids);
    }

    public ListImagesTask(Context context, ImagesListener listener) {
        listenerRef = new WeakReference<ImagesListener>(listener);
        this.context = context;
    }

    /**
     * Returns null, not an empty list, when the query has no rows or anything throws, so listeners
     * must handle null.
     */
    protected ArrayList<SortableItem> queryImages(Void... voids) {

        ArrayList<SortableItem> images = null;

        try {

            String[] projection = { MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.ImageColumns.DATE_TAKEN,
                    MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.ImageColumns.DATA };
            Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

            ContentResolver cr = context.getContentResolver();

            // If the provider returns a null cursor, the getCount call below throws, the exception
            // is caught, and the result is null.
            Cursor cursor = cr.query(baseUri, projection, null, null, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
            Log.i("ListingImages", " query count=" + cursor.getCount());

            if (cursor.moveToFirst()) {
                String bucket;
                String date;
                String data;
                String path;
                int bucketColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);

                int dateColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);

                int dataColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);

                int columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);

                images = new ArrayList<SortableItem>();

                do {


                    bucket = cursor.getString(bucketColumn);
                    date = cursor.getString(dateColumn);
                    // path and data both read the DATA column, so both SortableItem arguments
                    // carry the file path.
                    path = cursor.getString(dataColumn);

                    data = cursor.getString(columnIndex);


                    images.add(new SortableItem(path, data));
                } while (cursor.moveToNext());


            } else {
                images = null;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }


        return images;
    }


    protected void deliverResult(ArrayList<SortableItem> data) {
        super.onPostExecute(data);

        if (listenerRef != null && listenerRef.get() != null) {
            listenerRef.get().onImagesLoaded(data);
        }
        // Clearing the context after delivery lets it be collected even if the task object
        // lingers.
        context = null;
    }

    public static interface ImagesListener {
        public void onImagesLoaded(ArrayList<SortableItem> images);
    }
}
