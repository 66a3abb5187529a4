/*
 * Shows a list of SortableItem entries as image thumbnails in a RecyclerView, treating each item's
 * label as the path of an image file. Picasso loads that file, resized to 100 by 100 and
 * center-cropped, and rows without a label get their image cleared. All row views share one click
 * listener, and each row carries its SortableItem as its tag, so the listener reads the clicked
 * item from getTag.
 */
package com.zenvatia.whatsfake.adapters;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.zenvatia.whatsfake.R;
import com.zenvatia.whatsfake.model.SortableItem;

import java.io.File;
import java.util.ArrayList;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ThumbViewHolder> {

    /**
     * Kept by reference, not copied, so changes the caller makes appear once the adapter is
     * notified; a null list gives zero rows.
     */
    private ArrayList<SortableItem> items;
    private View.OnClickListener clickListener;
    public GalleryAdapter(ArrayList<SortableItem> items, View.OnClickListener clickListener) {
        this.items = items;
        this.clickListener = clickListener;
    }

    @Override
    public ThumbViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_gallery_image, null);
        // The same listener serves every row and tells them apart by the tag that bindThumb sets.
        itemView.setOnClickListener(clickListener);
        return new ThumbViewHolder(itemView);
    }


    class ThumbViewHolder extends RecyclerView.ViewHolder {

        ImageView thumb;
        public ThumbViewHolder(View itemView) {
            super(itemView);
            thumb = (ImageView) itemView.findViewById(R.id.ivGalleryThumb);
        }
    }

    @Override
    public void onBindViewHolder(ThumbViewHolder holder, int position) {
        bindThumb(holder, position);
    }


    public void bindThumb(ThumbViewHolder holder, int position) {
        SortableItem sortableItem = items.get(position);
        try {
            // Context.getColor exists only from API 23 (M); older versions go through
            // Resources.getColor instead.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                holder.thumb.setBackgroundColor(holder.thumb.getContext().getColor(R.color.gallery_thumb_bg));
            } else {
                holder.thumb.setBackgroundColor(holder.thumb.getContext().getResources().getColor(R.color.gallery_thumb_bg));
            }
            // An empty or null label clears the recycled view, so it shows no other item's image.
            if (!TextUtils.isEmpty(sortableItem.getLabel())) {
                Picasso.with(holder.thumb.getContext())
                        .load(new File(sortableItem.getLabel()))
                        .resize(100,100)
                        .centerCrop()
                        .into(holder.thumb);
            } else {
                Picasso.with(holder.thumb.getContext()).cancelRequest(holder.thumb);
                holder.thumb.setImageDrawable(null);
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        // Placed outside the try, so the tag is updated even when the color lookup throws.
        holder.itemView.setTag(sortableItem);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }
}
