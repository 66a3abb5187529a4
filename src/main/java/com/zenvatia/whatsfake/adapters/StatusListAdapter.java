/*
 * Lists one row per ChatSession on the status screen, showing the contact's picture, a name label,
 * a count of status entries and a split border around the picture. A session whose status has no
 * contact id is the user's own status. That row shows a locally saved profile picture and has no
 * delete button. The row view and its delete button share one click listener and carry the bound
 * ChatSession as their tag, while long clicks on the row go to a separate listener. setEntries
 * refills the list in place and does not notify the RecyclerView.
 */
package com.zenvatia.whatsfake.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvatia.whatsfake.R;
import com.zenvatia.whatsfake.helpers.PermissionHelper;
import com.zenvatia.whatsfake.model.ChatSession;
import com.zenvatia.whatsfake.util.MediaCache;
import com.zenvatia.whatsfake.views.CircleImageView;
import com.zenvatia.whatsfake.views.SplitBorderLayout;

import java.io.File;
import java.util.List;

public class StatusListAdapter extends RecyclerView.Adapter<StatusListAdapter.StatusViewHolder> {

    private List<ChatSession> entries;
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;

    public StatusListAdapter(List<ChatSession> entries, View.OnClickListener clickListener,
                              View.OnLongClickListener longClickListener) {
        this.entries = entries;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
    }


    @Override
    public StatusViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_status_entry_list_item, null);
        // Long clicks go to their own listener, and the holder attaches the click listener to the
        // row and its delete button.
        view.setOnLongClickListener(longClickListener);
        return new StatusViewHolder(view, clickListener);
    }


    class StatusViewHolder extends RecyclerView.ViewHolder {

        SplitBorderLayout profileContainer;
        CircleImageView profilePic;
        TextView date, statusCount;
        ImageButton deleteButton;
        RelativeLayout bottomBar;

        public StatusViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView);
            profilePic = (CircleImageView) itemView.findViewById(R.id.civProfilePic);
            profileContainer = (SplitBorderLayout) itemView.findViewById(R.id.rlProfilePicContainer);
            date = (TextView) itemView.findViewById(R.id.tvDate);
            statusCount = (TextView) itemView.findViewById(R.id.tvStatusCount);
            deleteButton = (ImageButton) itemView.findViewById(R.id.ibDelete);
            bottomBar = (RelativeLayout) itemView.findViewById(R.id.rlDummyBottom);
            deleteButton.setOnClickListener(listener);
            itemView.setOnClickListener(listener);
            statusCount.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBindViewHolder(StatusViewHolder holder, int position) {
        bindStatus(holder, position);
    }

    public void bindStatus(StatusViewHolder holder, int position) {
        try {
            ChatSession chatSession = entries.get(position);
            // Defaults are set before any branch, so a recycled row never keeps another session's
            // picture or border.
            holder.profilePic.setImageResource(R.drawable.default_user);
            holder.profilePic.setBorderWidth(2);
            if (chatSession != null) {
                int totalMessages = 0;
                // A null status also leaves contactId null, so such a session is labelled below as
                // the user's own status.
                Long contactId = chatSession.getStatus() != null ? chatSession.getStatus().getContactId() : null;
                if (chatSession.getStatus() != null) {
                    if (contactId != null) {
                        String path = chatSession.getContactImage();
                        if (!TextUtils.isEmpty(path)) {
                            MediaCache.displayImageResized(
                                    path,
                                    null,
                                    MediaCache.MediaType.PROFILE,
                                    R.drawable.default_user,
                                    holder.profilePic,
                                    true);
                            holder.profilePic.setBorderWidth(0);
                        } else {
                            holder.profilePic.setImageResource(R.drawable.default_user);
                        }
                    } else {
                        // own status: show the locally saved profile picture
                        if (PermissionHelper.getInstance().hasReadStoragePermission(holder.profilePic.getContext())) {
                            // The user's own picture is read from MediaCache's PROFILE location
                            // under a fixed file name, and only when read-storage permission is
                            // granted; otherwise the default picture stays.
                            String path = MediaCache.getInstance().getFilePath("my_profile_pic.png", null, MediaCache.MediaType.PROFILE);
                            if (!TextUtils.isEmpty(path)) {
                                File file = new File(path);
                                // Files of 50 bytes or less are skipped; larger files are decoded,
                                // sampled toward 150 by 150.
                                if (file.exists() && file.length() > 50) {
                                    holder.profilePic.setImageBitmap(MediaCache.decodeSampledFile(path, 150, 150));
                                }
                            }
                        }
                    }
                }
                if (contactId == null) {
                    holder.date.setText(holder.date.getContext().getString(R.string.my_status));
                    holder.deleteButton.setVisibility(View.GONE);
                } else {
                    if (chatSession.getContactName() != null)
                        holder.date.setText(chatSession.getContactName() + " (" + holder.date.getContext().getString(R.string.status) + ")");
                    holder.deleteButton.setVisibility(View.VISIBLE);
                }
                // A null entry list counts as zero entries.
                totalMessages = chatSession.getEntries() == null ? 0 : chatSession.getEntries().size();
                if (totalMessages == 0) {
                    holder.statusCount.setText(R.string.no_status_added);
                    holder.profileContainer.setShowBorder(false);
                    holder.profileContainer.setTotalSplits(0);
                    holder.profileContainer.setSeen(0);
                } else {
                    holder.statusCount.setText(totalMessages + " " + holder.statusCount.getContext().getString(R.string.status_added));
                    // The border gets one split per entry, and the session's position is passed as
                    // the seen value; for example, 3 entries at position 1 give setTotalSplits(3)
                    // and setSeen(1).
                    holder.profileContainer.setTotalSplits(totalMessages);
                    holder.profileContainer.setShowBorder(true);
                    holder.profileContainer.setSeen(chatSession.getPosition());
                }
            } else {
                holder.date.setText("");
                holder.profileContainer.setTotalSplits(0);
                holder.profileContainer.setShowBorder(false);
            }
            holder.deleteButton.setTag(chatSession);
            holder.itemView.setTag(chatSession);
            // Only the last row shows the bottom bar: with 5 entries, position 4 shows it and
            // positions 0 to 3 hide it.
            if (position == entries.size() - 1) {
                holder.bottomBar.setVisibility(View.VISIBLE);
            } else {
                holder.bottomBar.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return entries != null ? entries.size() : 0;
    }

    /**
     * Empties and refills the list passed to the constructor, so the caller's list changes too;
     * passing null leaves it empty.
     */
    public void setEntries(List<ChatSession> entries) {
        this.entries.clear();
        if (entries != null) this.entries.addAll(entries);
    }

}
