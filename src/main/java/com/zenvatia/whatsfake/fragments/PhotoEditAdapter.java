/*
 * Binds a list of bitmaps to image tiles in a RecyclerView and passes the bitmap of a tapped tile
 * to an optional listener. The list given to the constructor is kept as the same object, so its
 * size and order drive getItemCount and binding, and changes to it need a notify call on the
 * adapter. Each view holder installs its own click handler, which reads the listener when the tap
 * happens, so setOnImageClickListener can be called before or after tiles are shown.
 */
package com.zenvatia.whatsfake.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenvatia.whatsfake.R;

import java.util.List;

public class PhotoEditAdapter extends RecyclerView.Adapter {

    private List<Bitmap> images;
    private LayoutInflater inflater;
    private OnImageClickListener listener;

    public PhotoEditAdapter(Context context, List<Bitmap> data) {
        inflater = LayoutInflater.from(context);
        this.images = data;
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Every row uses the same layout, so viewType is ignored.
        return createImageHolder(viewGroup, viewType);
    }

    public ImageViewHolder createImageHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.fragment_photo_edit_image_item_list, parent, false);
        return new ImageViewHolder(view);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast always holds, because onCreateViewHolder only ever creates ImageViewHolder.
        bindImage((ImageViewHolder) viewHolder, position);
    }

    public void bindImage(ImageViewHolder holder, int position) {
        holder.imageView.setImageBitmap(images.get(position));
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    public void setOnImageClickListener(OnImageClickListener listener) {
        this.listener = listener;
    }

    public interface OnImageClickListener {
        void onImageClick(Bitmap bitmap);
    }

    class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        public ImageViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.fragment_photo_edit_image_iv);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // No position while the item is being removed or laid out: the tap is dropped.
                    if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        // The position is read again at tap time, so a tile reused for another row
                        // reports the bitmap it shows now.
                        listener.onImageClick(images.get(getAdapterPosition()));
                    }
                }
            });
        }
    }
}
