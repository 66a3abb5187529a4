/*
 * Binds ContactInfo chat summaries to RecyclerView rows: name, last message text, time, unread
 * badge and profile picture. Outgoing messages also get a delivery-receipt icon, and media
 * messages get a media-kind icon. Each bind sets the visibility of every optional view, so
 * recycled rows do not keep stale icons or badges. showMediaIcon and showReceiptStatus map enum
 * values to drawables and make their button visible. The list passed in is shared with the caller
 * and refilled in place by setChats.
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
import com.zenvatia.whatsfake.model.ContactInfo;
import com.zenvatia.whatsfake.room.entity.Message2;
import com.zenvatia.whatsfake.room.entity.UserPresence;
import com.zenvatia.whatsfake.util.MediaCache;
import com.zenvatia.whatsfake.views.CircleImageView;
import com.zenvatia.whatsfake.views.CustomTextView;

import java.util.List;

public class ContactChatAdapter extends RecyclerView.Adapter<ContactChatAdapter.ChatViewHolder> {

    private List<ContactInfo> chats;
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;

    public ContactChatAdapter(List<ContactInfo> chats,
                              View.OnClickListener clickListener,
                              View.OnLongClickListener longClickListener) {
        this.chats = chats;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_contacts_list_item, null);
        view.setOnClickListener(clickListener);
        view.setOnLongClickListener(longClickListener);
        return new ChatViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ChatViewHolder holder, int position) {
        try {
            // The name, unread count and avatar come from the nested UserPresence; the message
            // text, kind, direction, status and time come from the ContactInfo itself.
            ContactInfo contactInfo = chats.get(position);
            UserPresence contact = contactInfo.getContact();

            holder.nameView.setText(contact.getName());
            String statusText = chats.get(position).getMessageText();
            // An empty message text falls back to the "today" string in the second text line.
            if(TextUtils.isEmpty(statusText)) statusText = holder.nameView.getContext().getString(R.string.today);
            holder.lastMessageView.setText(statusText);
            // Hidden before the kind check, so a null or TEXT kind leaves no icon from a
            // previously bound row.
            holder.mediaButton.setVisibility(View.GONE);

            Message2.MessageKind messageType = contactInfo.getMessageKind();
            if (messageType != null && messageType != Message2.MessageKind.TEXT) showMediaIcon(messageType, holder.mediaButton);
            // The receipt icon shows only for an OUTGOING message with a non-null status. For
            // example, an outgoing SEEN message shows the read-receipt drawable, while any
            // incoming message shows none.
            holder.deliveryStatusButton.setVisibility(View.GONE);
            if (contactInfo.getMessageDirection() == Message2.MessageDirection.OUTGOING) {
                Message2.MessageStatus receiptStatus = contactInfo.getMessageStatus();
                if (receiptStatus != null) showReceiptStatus(receiptStatus, holder.deliveryStatusButton);
            }
            holder.timeView.setText(contactInfo.getFormattedTime(holder.timeView.getContext()));

            // A positive count shows as text, so 3 becomes "3". Zero or a negative count hides the
            // badge.
            if (contact.getUnreadCount() > 0) {
                holder.unreadCountView.setVisibility(View.VISIBLE);
                holder.unreadCountView.setText(String.valueOf(contact.getUnreadCount()));
            } else holder.unreadCountView.setVisibility(View.GONE);

            // Resets the picture and its 2px border before loading because holders are recycled. A
            // non-empty avatar URL starts a MediaCache load and removes the border.
            holder.photoView.setBorderWidth(2);
            holder.photoView.setImageResource(R.drawable.default_user);
            if (!TextUtils.isEmpty(contact.getAvatarUrl())) {
                MediaCache.displayImageResized(contact.getAvatarUrl(),
                        null, MediaCache.MediaType.PROFILE, R.drawable.default_user, holder.photoView, true);
                holder.photoView.setBorderWidth(0);
            } else holder.photoView.setImageResource(R.drawable.default_user);

            // The tag holds the whole ContactInfo, so a listener gets both the contact and its
            // last-message details.
            holder.itemView.setTag(contactInfo);
            // Only the last row shows the extra bottom layout. With 3 chats, position 2 shows it,
            // and positions 0 and 1 hide it again if recycled.
            if(position == (chats.size()-1)) holder.bottomLayout.setVisibility(View.VISIBLE);
            else holder.bottomLayout.setVisibility(View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Repeats the null checks so the helper stands on its own. SENT, DELIVERED and SEEN map to
     * server-receipt, target-receipt and read-receipt drawables, set as the button background.
     */
    private void showReceiptStatus(Message2.MessageStatus receiptStatus, ImageButton button) {
        if (receiptStatus != null && button != null) {
            button.setVisibility(View.VISIBLE);
            switch (receiptStatus) {
                case SENT:
                    button.setBackgroundResource(R.drawable.message_got_receipt_from_server);
                    break;
                case DELIVERED:
                    button.setBackgroundResource(R.drawable.message_got_receipt_from_target);
                    break;
                case SEEN:
                    button.setBackgroundResource(R.drawable.message_got_read_receipt_from_target);
                    break;
            }
        }
    }

    /**
     * AUDIO and MUSIC fall through to one audio drawable; VIDEO and IMAGE each have their own
     * drawable.
     */
    private void showMediaIcon(Message2.MessageKind type, ImageButton button) {
        if (button != null && type != null) {
            button.setVisibility(View.VISIBLE);
            switch (type) {
                case VIDEO:
                    button.setBackgroundResource(R.drawable.msg_status_video);
                    break;
                case AUDIO:
                case MUSIC:
                    button.setBackgroundResource(R.drawable.msg_status_audio);
                    break;
                case IMAGE:
                    button.setBackgroundResource(R.drawable.msg_status_cam);
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows.
        return chats != null ? chats.size() : 0;
    }

    /**
     * Clears and refills the existing list and ignores null. No notify call is made here.
     */
    public void setChats(List<ContactInfo> chats) {
        if (chats != null) {
            this.chats.clear();
            this.chats.addAll(chats);
        }
    }

    /**
     * Caches the row's views once per holder, including the badge and both icon buttons that
     * binding toggles.
     */
    class ChatViewHolder extends RecyclerView.ViewHolder {

        CustomTextView nameView;
        CustomTextView lastMessageView;
        CustomTextView timeView;
        CircleImageView photoView;
        ImageButton mediaButton;
        ImageButton deliveryStatusButton;
        TextView unreadCountView;

        RelativeLayout bottomLayout;

        public ChatViewHolder(View view) {
            super(view);
            nameView = (CustomTextView) view.findViewById(R.id.tvName);
            lastMessageView = (CustomTextView) view.findViewById(R.id.tvLastMessage);
            timeView = (CustomTextView) view.findViewById(R.id.tvTime);
            photoView = (CircleImageView) view.findViewById(R.id.civProfilePic);
            deliveryStatusButton = (ImageButton) view.findViewById(R.id.ibDeliveryStatus);
            mediaButton = (ImageButton) view.findViewById(R.id.ibMedia);
            bottomLayout = (RelativeLayout) view.findViewById(R.id.rlDummyBottom);
            unreadCountView = (TextView)view.findViewById(R.id.tvUnreadCount);
        }
    }
}
