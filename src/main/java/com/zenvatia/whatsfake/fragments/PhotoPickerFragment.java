package com.zenvatia.whatsfake.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vanniktech.emoji.emoji.Emoji;
import com.vanniktech.emoji.one.EmojiOneProvider;
import com.zenvatia.whatsfake.R;
import com.zenvatia.whatsfake.utility_activities.PhotoEditorActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The emoji grid in the photo editor's sliding panel. A tapped emoji is added to the photo.
 */
public class PhotoPickerFragment extends BaseFragment implements PhotoEditAdapter.OnImageClickListener {

    /**
     * Read by PhotoEditorActivity, which makes it the sliding panel's scrollable view.
     */
    public RecyclerView photoGrid;

    /**
     * photoGrid stays null until this runs, so the activity can read it only after the view
     * exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_photo_picker, container, false);
        photoGrid = (RecyclerView) rootView.findViewById(R.id.rvPhotoGrid);
        // Six emoji per row.
        photoGrid.setLayoutManager(new GridLayoutManager(getActivity(), 6));
        PhotoEditAdapter adapter = new PhotoEditAdapter(getActivity(), loadEmojis());
        adapter.setOnImageClickListener(this);
        photoGrid.setAdapter(adapter);
        return rootView;
    }

    /**
     * The images of the first emoji category (smileys and people).
     */
    private List<Bitmap> loadEmojis() {
        List<Bitmap> images = new ArrayList<>();
        // Every image of the category is decoded up front, each time the view is created.
        for (Emoji emoji : new EmojiOneProvider().getCategories()[0].getEmojis()) {
            images.add(BitmapFactory.decodeResource(getResources(), emoji.getResource()));
        }
        return images;
    }

    /**
     * The tapped image reaches the editor only when this fragment is hosted by
     * PhotoEditorActivity. When detached, getActivity() is null and the instanceof check fails.
     */
    @Override
    public void onImageClick(Bitmap bitmap) {
        if (getActivity() instanceof PhotoEditorActivity) {
            ((PhotoEditorActivity) getActivity()).setSourceBitmap(bitmap);
        }
    }
}
