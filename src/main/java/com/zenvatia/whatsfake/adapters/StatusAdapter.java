/*
 * Shows a list of status sessions in a RecyclerView. A null entry gets a compact text layout (type
 * 0) and every other entry the full status row (type 1). bindViewHolder fills the contact name, a
 * time label and a split border from the session's entries, and uses the last entry's media as the
 * picture. The adapter is untyped, so onBindViewHolder casts each holder to StatusViewHolder, and
 * replaceItems refills the list given to the constructor in place.
 */
package com.zenvatia.whatsfake.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvatia.whatsfake.R;
import com.zenvatia.whatsfake.model.ChatSession;
import com.zenvatia.whatsfake.room.entity.ChatDraft;
import com.zenvatia.whatsfake.util.AppUtils;
import com.zenvatia.whatsfake.util.MediaCache;
import com.zenvatia.whatsfake.views.CircleImageView;
import com.zenvatia.whatsfake.views.SplitBorderLayout;

import java.util.List;

public class StatusAdapter extends RecyclerView.Adapter {
    private List<ChatSession> statuses;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createStatusViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((StatusViewHolder) holder, position);
    }



    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;

    public StatusAdapter(List<ChatSession> statuses, View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
        this.statuses = statuses;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
    }


    public StatusViewHolder createStatusViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case 0:
                // Inflated without a parent, so width-matching params are set here; any failure is
                // printed and the inflated params kept.
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.latout_textvie_viewed_status, null);
                try {
                    view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_status_row, null);
                break;
        }
        // Both types get the click listener through the holder, which skips it when the row's root
        // is a TextView.
        return new StatusViewHolder(view, clickListener);
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 0 only for a null entry at a valid position: for [A, null], position 0 gives 1
        // and position 1 gives 0. Null or empty lists and out-of-range positions also give 1.
        if (statuses == null || statuses.size() <= 0 || position >= statuses.size() || statuses.get(position) != null) return 1;
        return 0;
    }

    public void bindViewHolder(StatusViewHolder holder, int position) {
        try {
            ChatSession status = statuses.get(position);

            if (status != null) {
                // Picture and border width are reset first, so a recycled row drops the previous
                // session's image before the last entry is checked.
                holder.profileImage.setImageResource(R.drawable.default_user);
                holder.profileImage.setBorderWidth(2);
                holder.nameText.setText(status.getContactName());

                // The time label comes from the last entry, for example "Today, 10:15". With an
                // empty list, the label is cleared.
                if (status.getEntries() != null && status.getEntries().size() > 0) {
                    ChatDraft lastStatus = status.getEntries().get(status.getEntries().size() - 1);
                    if (lastStatus != null && lastStatus.getCreatedAt() != null) {
                        String time = AppUtils.formatDateLabel(holder.lastMessageText.getContext(), lastStatus.getCreatedAt(), false) + ", " + AppUtils.formatTime(holder.lastMessageText.getContext(), lastStatus.getCreatedAt());
                        holder.lastMessageText.setText(time);
                    } else {
                        holder.lastMessageText.setText("");
                    }
                } else {
                    holder.lastMessageText.setText("");
                }


                int total;
                if (status.getEntries() == null) {
                    total = 0;
                } else {
                    total = status.getEntries().size();
                }
                if (total == 0) {
                    // The border shows one split per entry, with getPosition as the seen count; 3
                    // entries at position 1 give 3 splits, 1 seen. No entries hide the border and
                    // zero both values.
                    holder.splitBorder.setShowBorder(false);
                    holder.splitBorder.setTotalSplits(0);
                    holder.splitBorder.setSeen(0);
                } else {
                    holder.splitBorder.setTotalSplits(total);
                    holder.splitBorder.setShowBorder(true);
                    holder.splitBorder.setSeen(status.getPosition());
                }

                List<ChatDraft> messages = status.getEntries();
                if (messages != null && messages.size() > 0) {
                    ChatDraft message = messages.get(messages.size() - 1);
                    if (message != null) {
                        String imagePath = message.getMediaPath();
                        if (!TextUtils.isEmpty(imagePath)) {
                            // The last entry's media path is loaded from the STATUS cache under
                            // its parent id, and the border is removed once that picture is set.
                            MediaCache.displayImageResized(imagePath, String.valueOf(message.getParentId()), MediaCache.MediaType.STATUS, R.drawable.default_user, holder.profileImage, true);
                            holder.profileImage.setBorderWidth(0);
                        } else {
                            holder.profileImage.setImageResource(R.drawable.default_user);
                        }
                    }
                }
            } else {
                // Null sessions bind the compact row, whose holder may have no border view, hence
                // the check.
                if (holder.splitBorder != null) {
                    holder.splitBorder.setTotalSplits(0);
                    holder.splitBorder.setShowBorder(false);
                }
            }
            // The tag is null for compact rows, so listeners find no session there.
            holder.itemView.setTag(status);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return statuses != null ? statuses.size() : 0;

    }

    class StatusViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView lastMessageText;
        SplitBorderLayout splitBorder;
        CircleImageView profileImage;
        StatusViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView);
            // When the row's root view is a TextView, the fields stay null and no click listener
            // is set.
            if (itemView instanceof TextView) {
                return;
            }

            profileImage = itemView.findViewById(R.id.civProfilePic);
            splitBorder = itemView.findViewById(R.id.rlProfilePicContainer);
            nameText = itemView.findViewById(R.id.tvName);
            lastMessageText = itemView.findViewById(R.id.tvLastMessage);
            itemView.findViewById(R.id.ivAddButton).setVisibility(View.GONE);
            itemView.setOnClickListener(listener);
        }
    }

    /**
     * Clears and refills the list passed to the constructor, so anything else holding that list
     * sees the change; passing that same list empties it, since clear runs first. The adapter is
     * not notified here, so callers need to do it.
     */
    public void replaceItems(List<ChatSession> statuses) {
        this.statuses.clear();
        if (statuses != null) {
            this.statuses.addAll(statuses);
        }
    }
}
