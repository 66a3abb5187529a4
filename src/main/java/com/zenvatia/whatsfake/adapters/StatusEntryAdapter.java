/*
 * Lists status entries stored as ChatDraft records, with each row showing a date and time label, a
 * media thumbnail and a view count. The delete button and the view count share one click listener,
 * and both carry the bound ChatDraft as their tag, so the listener knows which entry was touched.
 * setEntries refills the list in place and does not notify, so the caller must trigger the redraw.
 */
package com.zenvatia.whatsfake.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zenvatia.whatsfake.R;
import com.zenvatia.whatsfake.room.entity.ChatDraft;
import com.zenvatia.whatsfake.util.AppUtils;
import com.zenvatia.whatsfake.util.MediaCache;
import com.zenvatia.whatsfake.views.CircleImageView;

import java.util.List;

public class StatusEntryAdapter extends RecyclerView.Adapter<StatusEntryAdapter.StatusEntryViewHolder> {

    private List<ChatDraft> entries;
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;

    public StatusEntryAdapter(List<ChatDraft> entries, View.OnClickListener clickListener,
                              View.OnLongClickListener longClickListener) {
        this.entries = entries;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
    }


    @Override
    public StatusEntryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_status_entry_list_item, null);
        // The row view itself gets no click listener here; only the delete button and the view
        // count respond to taps.
        return new StatusEntryViewHolder(view, clickListener);
    }


    class StatusEntryViewHolder extends RecyclerView.ViewHolder {

        CircleImageView profilePic;
        TextView date, seenCount;
        ImageButton deleteButton;

        public StatusEntryViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView);
            profilePic = (CircleImageView) itemView.findViewById(R.id.civProfilePic);
            date = (TextView) itemView.findViewById(R.id.tvDate);
            seenCount = (TextView) itemView.findViewById(R.id.tvSeenCount);
            deleteButton = (ImageButton) itemView.findViewById(R.id.ibDelete);
            deleteButton.setOnClickListener(listener);
            seenCount.setVisibility(View.VISIBLE);
            seenCount.setOnClickListener(listener);
        }
    }

    @Override
    public void onBindViewHolder(StatusEntryViewHolder holder, int position) {
        bindEntry(holder, position);
    }

    public void bindEntry(StatusEntryViewHolder holder, int position) {
        try {
            ChatDraft entry = entries.get(position);
            // The default picture and a border width of 2 are set first, so a recycled row never
            // keeps the previous entry's image.
            holder.profilePic.setImageResource(R.drawable.default_user);
            holder.profilePic.setBorderWidth(2);
            if (entry.getCreatedAt() != null) {
                // The label is the formatted date, a space, then the time, both taken from
                // createdAt; a null createdAt clears the label.
                String dateStr = AppUtils.formatDateLabel(holder.date.getContext(), entry.getCreatedAt(), false)
                        + " " + AppUtils.formatTime(holder.profilePic.getContext(), entry.getCreatedAt());
                holder.date.setText(dateStr);
            } else {
                holder.date.setText("");
            }
            if (!TextUtils.isEmpty(entry.getMediaPath())) {
                // Loads the media through MediaCache under the STATUS type, also keyed by the
                // parent id as text, with the default picture as placeholder; the border is then
                // removed because real media is shown.
                MediaCache.displayImageResized(
                        entry.getMediaPath(),
                        String.valueOf(entry.getParentId()),
                        MediaCache.MediaType.STATUS,
                        R.drawable.default_user,
                        holder.profilePic,
                        true);
                holder.profilePic.setBorderWidth(0);
            } else {
                holder.profilePic.setImageResource(R.drawable.default_user);
            }
            holder.seenCount.setText(String.valueOf(entry.getViewCount()));

            holder.deleteButton.setTag(entry);
            holder.seenCount.setTag(entry);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return entries != null ? entries.size() : 0;
    }

    /**
     * Empties and refills the list given to the constructor, so the caller's list changes too;
     * passing null leaves it empty.
     */
    public void setEntries(List<ChatDraft> entries) {
        this.entries.clear();
        if (entries != null) this.entries.addAll(entries);
    }

}
