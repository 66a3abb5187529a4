/*
 * Binds a chat's messages to a RecyclerView, with a layout chosen from each message's kind and
 * direction: a text or media bubble, an audio bubble, or a date row for any other type.
 * getItemViewType maps a message to a type, onCreateViewHolder inflates that layout with the
 * shared click and long-click listeners, and onBindViewHolder fills the holder. Since holders are
 * recycled, binding resets visibility, padding and layout rules before applying what the message
 * needs. The contact values from updateContact and the participants map steer media lookup, sender
 * names and avatars, and each bound row's view carries its message as tag.
 */
package com.zenvatia.whatsfake.adapters;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.zenvatia.whatsfake.R;
import com.zenvatia.whatsfake.helpers.NoAdsManager;
import com.zenvatia.whatsfake.room.entity.GroupMember;
import com.zenvatia.whatsfake.room.entity.Message2;
import com.zenvatia.whatsfake.room.entity.UserPresence;
import com.zenvatia.whatsfake.util.AppUtils;
import com.zenvatia.whatsfake.util.EmojiHelper;
import com.zenvatia.whatsfake.util.MediaCache;
import com.zenvatia.whatsfake.views.AudioSeekBar;
import com.zenvatia.whatsfake.views.CircleImageView;
import com.zenvatia.whatsfake.views.CustomTextView;
import com.zenvatia.whatsfake.views.ResizeImageView;

import java.io.File;
import java.util.Date;
import java.util.List;

public class ConversationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held as given, not copied; a null list shows as empty through getItemCount.
     */
    private List<Message2> messages;
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;
    private boolean isGroup;
    /**
     * Group members keyed by the id each message returns from getGroupMemberId; read only when
     * isGroup is true.
     */
    private android.support.v4.util.LongSparseArray<GroupMember> participants;
    /**
     * Passed as a string to MediaCache, so an image message's file is looked up under this chat.
     */
    private long chatId;
    private String avatarUrl;



    private int listWidth;

    /**
     * The contact is read through updateContact, so a null contact leaves chatId, isGroup
     * and avatarUrl at their defaults.
     */
    public ConversationAdapter(List<Message2> messages, UserPresence contact, android.support.v4.util.LongSparseArray<GroupMember> participants, View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
        this.messages = messages;
        updateContact(contact);
        this.participants = participants;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
    }

    /**
     * A null contact keeps the previous values instead of clearing them. isGroup and
     * avatarUrl are taken from isGroup and getAvatarUrl as they stand.
     */
    public void updateContact(UserPresence contact) {
        if (contact != null) {
            this.chatId = contact.getId();
            isGroup = contact.isGroup();
            this.avatarUrl = contact.getAvatarUrl();
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View view;
        // Types equal to the INCOMING or OUTGOING ordinal share MessageViewHolder with their own
        // layouts, 51 and 50 are the audio types from getItemViewType, and every other type falls
        // to the date layout. All branches attach the same two listeners, so a tap on any row
        // reaches the adapter's caller.
        if (viewType == Message2.MessageDirection.INCOMING.ordinal()) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_conversation_incoming, null);
            view.setOnClickListener(clickListener);
            view.setOnLongClickListener(longClickListener);
            holder = new MessageViewHolder(view);
        } else if (viewType == Message2.MessageDirection.OUTGOING.ordinal()) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_conversation_outgoing, null);
            view.setOnClickListener(clickListener);
            view.setOnLongClickListener(longClickListener);
            holder = new MessageViewHolder(view);
        } else if (viewType == 51) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_conversation_incoming_audio, null);
            view.setOnLongClickListener(longClickListener);
            view.setOnClickListener(clickListener);
            holder = new AudioViewHolder(view);
        } else if (viewType == 50) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_conversation_outgoing_audio, null);
            view.setOnLongClickListener(longClickListener);
            view.setOnClickListener(clickListener);
            holder = new AudioViewHolder(view);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_conversation_date, null);
            view.setOnClickListener(clickListener);
            view.setOnLongClickListener(longClickListener);
            holder = new DateViewHolder(view);
        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // audio and music messages get their own view types: 51 incoming, 50 outgoing
        if ((messages.get(position).getKind() == Message2.MessageKind.AUDIO || messages.get(position).getKind() == Message2.MessageKind.MUSIC)) {
            if (messages.get(position).getSender() == Message2.MessageDirection.INCOMING) {
                return 51;
            }
            return 50;
        }
        // Other rows use the sender's ordinal, which stays apart from 50 and 51 only while
        // MessageDirection has fewer than 50 values. A sender other than INCOMING or OUTGOING
        // gives a type that onCreateViewHolder shows as a date row.
        return messages.get(position).getSender().ordinal();
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Message2 message = messages.get(position);
        // Any exception while binding is printed and dropped, leaving the row partly bound; the
        // tag below is still set.
        try {
            if (holder instanceof MessageViewHolder) {
                MessageViewHolder mHolder = (MessageViewHolder) holder;
                // formatTime turns a null timestamp into an empty label.
                String timeStr = formatTime(mHolder.timeText.getContext(), message.getTimestamp());
                mHolder.timeText.setText(timeStr);
                // Measures the time text with unspecified width and height (0 is
                // MeasureSpec.UNSPECIFIED with no size), so its measured size reflects the new
                // text.
                mHolder.timeText.measure(0, 0);

                // Every optional part starts hidden and the switch below shows only what this kind
                // uses; without this a recycled row could keep another message's video overlay or
                // text.
                mHolder.videoTimeText.setVisibility(View.GONE);
                mHolder.videoPlayLayout.setVisibility(View.GONE);
                mHolder.videoTimeOverlay.setVisibility(View.GONE);
                mHolder.messageText.setVisibility(View.GONE);
                // findViewById gives null when the inflated layout has no name view, so it is
                // checked on each bind.
                if (mHolder.senderName != null)
                    mHolder.senderName.setVisibility(View.GONE);

                switch (message.getKind()) {
                    case TEXT:
                        mHolder.messageText.setEmojiSize(EmojiHelper.getEmojiSizeForText(mHolder.messageText.getContext(), message.getData()));
                        mHolder.timeText.setPadding(0, 0, 0, 0);
                        mHolder.statusIcon.setPadding(0, 0, 0, 2);
                        // Text rows hide the reply layout and drop its anchor rules, undoing any
                        // set when the holder last showed media.
                        alignBesideAnchor(mHolder.replyLayout, mHolder.bubbleLayout, message.getSender(), false);
                        mHolder.image.setVisibility(View.GONE);
                        // bindMessageText shows the text and also restores the normal time colour.
                        bindMessageText(mHolder.image.getContext(), message, mHolder, timeStr);
                        break;
                    case VIDEO:
                    case IMAGE:
                        // For media, getData holds the caption text. When it is empty, the time
                        // sits on the image, so it gets bottom padding, and incoming rows also get
                        // 5 on the right. Captioned media take the text paddings.
                        if (TextUtils.isEmpty(message.getData())) {
                            if (message.getSender() == Message2.MessageDirection.INCOMING) {
                                mHolder.timeText.setPadding(0, 0, 5, 8);
                            } else {
                                mHolder.timeText.setPadding(0, 0, 0, 8);
                            }
                            mHolder.statusIcon.setPadding(0, 0, 0, 10);
                        } else {
                            mHolder.timeText.setPadding(0, 0, 0, 0);
                            mHolder.statusIcon.setPadding(0, 0, 0, 2);
                        }

                        alignBesideAnchor(mHolder.replyLayout, mHolder.bubbleLayout, message.getSender(), true);
                        mHolder.image.setVisibility(View.VISIBLE);
                        // Cleared first, so a recycled row without a file shows no earlier picture.
                        Picasso.with(mHolder.image.getContext()).cancelRequest(mHolder.image);
                        mHolder.image.setImageDrawable(null);

                        if (!TextUtils.isEmpty(message.getImageUrl())) {
                            // The image file is looked up by body and this chat's id. With no file
                            // found, the image view stays empty.
                            String filePath = MediaCache.getInstance().getFilePath(message.getImageUrl(), String.valueOf(chatId), MediaCache.MediaType.MEDIA);
                            if (!TextUtils.isEmpty(filePath)) {
                                MediaCache.loadBoundsIntoView(mHolder.image, filePath);
                                // The longer bitmap side is scaled to 400 and the other keeps the
                                // ratio: 800x600 gives h = 0.75 and w = 1, so a 400x300 request;
                                // 600x800 gives 300x400. Equal sides, 0x0 included, take the
                                // square branch and ask for 400x400.
                                int maxImageSize = 400;
                                float w = mHolder.image.getBitmapW();
                                float h = mHolder.image.getBitmapH();
                                if (h > w) {
                                    w = w / h;
                                    h = 1;
                                } else if (h < w) {
                                    h = h / w;
                                    w = 1;
                                } else {
                                    h = 1;
                                    w = 1;
                                }
                                // NO_CACHE keeps Picasso from reading or storing this bitmap in
                                // its memory cache, and centerCrop fills the requested size,
                                // trimming what overflows.
                                Picasso.with(mHolder.image.getContext()).load(new File(filePath)).memoryPolicy(MemoryPolicy.NO_CACHE).resize((int) (maxImageSize * w), (int) (maxImageSize * h)).centerCrop().into(mHolder.image);
                            }
                        }

                        // The time is white to show over the image. If there is a caption,
                        // bindMessageText below sets the normal time colour again.
                        setTextColorRes(mHolder.timeText, R.color.white);
                        if (!TextUtils.isEmpty(message.getData())) {
                            mHolder.messageText.setEmojiSize(EmojiHelper.getEmojiSizeForText(mHolder.messageText.getContext(), message.getData()));
                            bindMessageText(mHolder.image.getContext(), message, mHolder, timeStr);
                        }
                        if (message.getKind() == Message2.MessageKind.VIDEO) {
                            mHolder.videoPlayLayout.setVisibility(View.VISIBLE);
                            mHolder.videoTimeOverlay.setVisibility(View.VISIBLE);
                            mHolder.videoTimeText.setVisibility(View.VISIBLE);
                            // For video rows, the media length is the play-time text shown on
                            // the overlay.
                            mHolder.videoTimeText.setText(message.getMediaLength());
                        }
                        break;
                    case AUDIO:
                    case MUSIC:
                        mHolder.timeText.setPadding(0, 0, 0, 0);
                        mHolder.statusIcon.setPadding(0, 0, 0, 2);
                        break;
                }

                // Caption-less images and videos are centred in their parent; anything else is
                // centred only horizontally. The else removes CENTER_IN_PARENT so a recycled row
                // does not stay vertically centred.
                if ((message.getKind() == Message2.MessageKind.VIDEO || (message.getKind() == Message2.MessageKind.IMAGE)) && TextUtils.isEmpty(message.getData())) {
                    setCenterHorizontal(mHolder.imageContainer, true);
                } else {
                    setCenterHorizontal(mHolder.imageContainer, false);
                }

                setBubbleBackground(message, mHolder.bubbleBg, mHolder.extensionPadding);

                // Incoming rows never show a delivery icon. In groups, the sender is looked up by
                // getGroupMemberId and named only if found and the layout has a name view.
                if (message.getSender() == Message2.MessageDirection.INCOMING) {
                    mHolder.statusIcon.setVisibility(View.GONE);
                    if (isGroup && participants != null) {
                        GroupMember user = participants.get(message.getGroupMemberId());
                        if (user != null) {
                            if (mHolder.senderName != null) {
                                mHolder.senderName.setText(user.getName());
                                mHolder.senderName.setTextColor(user.getColor());
                                mHolder.senderName.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } else {
                    // Any status other than DELIVERED or SEEN keeps the server-receipt icon.
                    int statusIconRes = R.drawable.message_got_receipt_from_server;
                    switch (message.getStatus()) {
                        case DELIVERED:
                            statusIconRes = R.drawable.message_got_receipt_from_target;
                            break;
                        case SEEN:
                            statusIconRes = R.drawable.message_got_read_receipt_from_target;
                            break;
                    }
                    mHolder.statusIcon.setImageResource(statusIconRes);
                }
                // The overlay follows isSelected on every bind, so a change in selection shows
                // once the row is rebound.
                if (message.isSelected()) {
                    mHolder.markedOverlay.setVisibility(View.VISIBLE);
                } else {
                    mHolder.markedOverlay.setVisibility(View.GONE);
                }
            } else if (holder instanceof AudioViewHolder) {
                AudioViewHolder aHolder = (AudioViewHolder) holder;
                String timeStr = formatTime(aHolder.timeText.getContext(), message.getTimestamp());
                aHolder.timeText.setText(timeStr);
                // durationText shows getMediaLength as it is, with no formatting here.
                aHolder.durationText.setText(message.getMediaLength());
                // The seek bar restarts at 0 with a fixed one-minute (60 * 1000 ms) maximum on
                // every bind.
                aHolder.audioSeekBar.setCurrentTimeInMS(0);
                aHolder.audioSeekBar.setMaxTimeInMS(60 * 1000);
                if (message.isSelected()) {
                    aHolder.markedOverlay.setVisibility(View.VISIBLE);
                } else {
                    aHolder.markedOverlay.setVisibility(View.GONE);
                }
                setBubbleBackground(message, aHolder.bubbleBg, aHolder.extensionPadding);

                // Music rows hide the avatar and voice duration and show the group background with
                // the media length in the music time view.
                if (message.getKind() == Message2.MessageKind.MUSIC) {
                    aHolder.profilePic.setVisibility(View.INVISIBLE);
                    aHolder.durationText.setVisibility(View.INVISIBLE);
                    aHolder.groupProfileBg.setVisibility(View.VISIBLE);
                    aHolder.musicDurationText.setText(message.getMediaLength());
                } else {
                    aHolder.profilePic.setVisibility(View.VISIBLE);
                    aHolder.durationText.setVisibility(View.VISIBLE);
                    aHolder.groupProfileBg.setVisibility(View.GONE);
                }

                // SEEN wins over direction, so a seen outgoing clip also shows the played icon and
                // colour; otherwise incoming rows are "new" and outgoing rows "sent".
                if (message.getStatus() == Message2.MessageStatus.SEEN) {
                    aHolder.micIcon.setImageResource(R.drawable.mic_played);
                    aHolder.audioSeekBar.setSeekColor(getColorCompat(aHolder.micIcon.getContext(), R.color.audio_payed));
                } else if (message.getSender() == Message2.MessageDirection.INCOMING) {
                    aHolder.micIcon.setImageResource(R.drawable.mic_new);
                    aHolder.audioSeekBar.setSeekColor(getColorCompat(aHolder.micIcon.getContext(), R.color.audio_new));
                } else {
                    aHolder.micIcon.setImageResource(R.drawable.mic);
                    aHolder.audioSeekBar.setSeekColor(getColorCompat(aHolder.micIcon.getContext(), R.color.audio_sent));
                }

                // In one-to-one chats, avatars load only for AUDIO rows. Incoming rows use
                // avatarUrl and outgoing rows use the fixed own-picture name.
                if (!isGroup) {
                    if (message.getSender() == Message2.MessageDirection.INCOMING) {
                        if (message.getKind() == Message2.MessageKind.AUDIO) {
                            MediaCache.displayImageResized(avatarUrl, null, MediaCache.MediaType.PROFILE, R.drawable.default_user, aHolder.profilePic, true);
                        }
                        if (aHolder.senderName != null) {
                            aHolder.senderName.setVisibility(View.GONE);
                        }
                    } else {
                        if (message.getKind() == Message2.MessageKind.AUDIO) {
                            MediaCache.displayImageResized("my_profile_pic.png", null, MediaCache.MediaType.PROFILE, R.drawable.default_user, aHolder.profilePic, true);
                        }
                    }
                } else {
                    // Incoming group audio always shows the default avatar. The sender name comes
                    // from the participant found by getGroupMemberId.
                    if (message.getSender() == Message2.MessageDirection.INCOMING) {
                        aHolder.profilePic.setImageResource(R.drawable.default_user);
                        if (aHolder.senderName != null) {
                            // A member missing from the map hides the name, so a recycled row
                            // shows no earlier sender.
                            GroupMember user = participants.get(message.getGroupMemberId());
                            if (user != null) {
                                aHolder.senderName.setTextColor(user.getColor());
                                aHolder.senderName.setText(user.getName());
                                aHolder.senderName.setVisibility(View.VISIBLE);
                            } else {
                                aHolder.senderName.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        if (message.getKind() == Message2.MessageKind.AUDIO) {
                            MediaCache.displayImageResized("my_profile_pic.png", null, MediaCache.MediaType.PROFILE, R.drawable.default_user, aHolder.profilePic, true);
                        }
                    }
                }

            } else if (holder instanceof DateViewHolder) {
                DateViewHolder dHolder = (DateViewHolder) holder;
                // Date rows show only the formatted day of the message's timestamp, upper-cased,
                // plus the selection overlay; they have no time or status.
                String dateString = AppUtils.formatDateLabel(dHolder.dateText.getContext(), message.getTimestamp(), true);
                dateString = dateString.toUpperCase();
                dHolder.dateText.setText(dateString);

                if (message.isSelected()) {
                    dHolder.markedOverlay.setVisibility(View.VISIBLE);
                } else {
                    dHolder.markedOverlay.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set after the try, so even a row that failed to bind carries its message, and the
        // listeners attached in onCreateViewHolder can get it from the clicked view.
        holder.itemView.setTag(message);
    }

    /**
     * Extended messages take the _ext balloon and hide the extension padding view; others get the
     * normal balloon with the padding shown. Direction picks incoming or outgoing artwork in both
     * cases.
     */
    private void setBubbleBackground(Message2 message, RelativeLayout relativeLayout, View extPad) {
        if (message.isExtended()) {
            extPad.setVisibility(View.GONE);
            if (message.getSender() == Message2.MessageDirection.INCOMING) {
                relativeLayout.setBackgroundResource(R.drawable.balloon_incoming_normal_ext);
            } else {
                relativeLayout.setBackgroundResource(R.drawable.balloon_outgoing_normal_ext);
            }
        } else {
            extPad.setVisibility(View.VISIBLE);
            if (message.getSender() == Message2.MessageDirection.INCOMING) {
                relativeLayout.setBackgroundResource(R.drawable.balloon_incoming_normal);
            } else {
                relativeLayout.setBackgroundResource(R.drawable.balloon_outgoing_normal);
            }
        }
    }

    /**
     * Does nothing for a null view or one whose parent is not a RelativeLayout. true adds
     * CENTER_IN_PARENT, which centres both ways; false removes it and adds CENTER_HORIZONTAL, so
     * after a false call the view stays horizontally centred. New WRAP_CONTENT params are made if
     * the view has none.
     */
    public static void setCenterHorizontal(View view, boolean center) {
        if (view == null) {
            return;
        }
        if (view.getParent() instanceof RelativeLayout) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
            if (lp == null) {
                lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                view.setLayoutParams(lp);
            }
            if (center) {
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            } else {
                lp.removeRule(RelativeLayout.CENTER_IN_PARENT);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
        }
    }

    /**
     * Places the anchor (the bubble) beside the host (the reply layout) by the host's id, so the
     * host needs an id. Visible outgoing hosts free themselves from the parent's end with the
     * anchor after them; visible incoming hosts are pinned to the end with the anchor before them.
     * Hidden hosts are GONE with all three rules removed. Incoming and outgoing rows have separate
     * view types, so a holder only ever gets one direction and each branch adds rules without
     * clearing the other's.
     */
    public static void alignBesideAnchor(View hostView, View anchorView, Message2.MessageDirection direction, boolean visible) {
        RelativeLayout.LayoutParams hostParams;
        if (anchorView == null || hostView == null) {
            return;
        }
        RelativeLayout.LayoutParams anchorParams = (RelativeLayout.LayoutParams) anchorView.getLayoutParams();
        if (anchorParams == null) {
            anchorParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            anchorView.setLayoutParams(anchorParams);
        }
        RelativeLayout.LayoutParams existingHostParams = (RelativeLayout.LayoutParams) hostView.getLayoutParams();
        if (existingHostParams == null) {
            hostParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            hostView.setLayoutParams(hostParams);
        } else {
            hostParams = existingHostParams;
        }

        if (visible) {
            hostView.setVisibility(View.VISIBLE);
            if (direction == Message2.MessageDirection.OUTGOING) {
                hostParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
                anchorParams.addRule(RelativeLayout.END_OF, hostView.getId());
            } else {
                anchorParams.addRule(RelativeLayout.START_OF, hostView.getId());
                hostParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            }
        } else {
            hostView.setVisibility(View.GONE);
            hostParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
            anchorParams.removeRule(RelativeLayout.END_OF);
            anchorParams.removeRule(RelativeLayout.START_OF);
        }
    }

    /**
     * The message view gets the caption followed by a spacer string resource,
     * long_space_with_am_pm by default or long_space when the no-ads purchase is recorded; an
     * empty caption leaves just the spacer. The time colour is reset here because the media branch
     * sets it white first. The context argument is used only for the purchase check.
     */
    private void bindMessageText(Context context, Message2 message, MessageViewHolder holder, String timeStr) {
        holder.messageText.setVisibility(View.VISIBLE);
        String espace = holder.messageText.getContext().getString(R.string.long_space_with_am_pm);
        if (NoAdsManager.getInstance().isNoAdsPurchased(context)) {
            espace = holder.messageText.getContext().getString(R.string.long_space);
        }
        if (!TextUtils.isEmpty(message.getData())) {
            espace = message.getData() + espace;
        }
        holder.messageText.setText(espace);
        setTextColorRes(holder.timeText, R.color.conversation_time_color);
    }

    /**
     * One holder class serves both the incoming and outgoing layouts; fields whose id a layout
     * lacks stay null, which is why senderName is checked before use.
     */
    class MessageViewHolder extends RecyclerView.ViewHolder {
        CustomTextView messageText;
        CustomTextView timeText;
        CustomTextView senderName;
        CustomTextView videoTimeText;
        ImageView statusIcon;
        TextView timeDummy;
        RelativeLayout bubbleBg;
        RelativeLayout videoPlayLayout;
        View videoTimeOverlay;
        RelativeLayout imageContainer;
        RelativeLayout replyLayout;
        RelativeLayout bubbleLayout;
        View markedOverlay;
        View extensionPadding;
        ResizeImageView image;

        MessageViewHolder(View itemView) {
            super(itemView);
            messageText = itemView.findViewById(R.id.tvMessage);
            timeText = itemView.findViewById(R.id.tvTime);
            senderName = itemView.findViewById(R.id.tvGroupMemberName);
            videoTimeText = itemView.findViewById(R.id.tvVideoPlayTime);
            statusIcon = itemView.findViewById(R.id.ivMessageStatus);
            timeDummy = itemView.findViewById(R.id.tvTimeDummyBelow);
            bubbleBg = itemView.findViewById(R.id.rlBubbleBg);
            videoPlayLayout = itemView.findViewById(R.id.rlVideoPlay);
            videoTimeOverlay = itemView.findViewById(R.id.rlVideoTimeOverlay);
            imageContainer = itemView.findViewById(R.id.rlImageContainer);
            replyLayout = itemView.findViewById(R.id.rlReplyLayout);
            bubbleLayout = itemView.findViewById(R.id.layoutBubble);
            markedOverlay = itemView.findViewById(R.id.rlMarkedOverlay);
            extensionPadding = itemView.findViewById(R.id.rlExtensionPadding);
            image = itemView.findViewById(R.id.rivImage);
        }
    }

    /**
     * Serves both audio layouts, for voice and music alike; views are looked up once here so
     * binding does no searching.
     */
    class AudioViewHolder extends RecyclerView.ViewHolder {
        CustomTextView timeText;
        CustomTextView senderName;
        CustomTextView durationText;
        CustomTextView musicDurationText;
        CircleImageView profilePic;
        ImageButton playButton;
        ImageButton micIcon;
        AudioSeekBar audioSeekBar;
        RelativeLayout markedOverlay;
        RelativeLayout bubbleBg;
        RelativeLayout extensionPadding;
        RelativeLayout groupProfileBg;

        public AudioViewHolder(View itemView) {
            super(itemView);
            timeText = itemView.findViewById(R.id.tvTime);
            senderName = itemView.findViewById(R.id.tvGroupMemberName);
            durationText = itemView.findViewById(R.id.tvAudioTime);
            musicDurationText = itemView.findViewById(R.id.tvAudioTimeMusic);
            profilePic = itemView.findViewById(R.id.civAudioProfilePic);
            playButton = itemView.findViewById(R.id.ibPlayAudio);
            micIcon = itemView.findViewById(R.id.ivMic);
            audioSeekBar = itemView.findViewById(R.id.sbAudio);
            markedOverlay = itemView.findViewById(R.id.rlMarkedOverlay);
            bubbleBg = itemView.findViewById(R.id.rlBubbleBg);
            extensionPadding = itemView.findViewById(R.id.rlExtensionPadding);
            groupProfileBg = itemView.findViewById(R.id.rlGroupProfileBG);
        }
    }

    /**
     * Date rows hold only the label and the selection overlay.
     */
    public class DateViewHolder extends RecyclerView.ViewHolder {
        CustomTextView dateText;
        RelativeLayout markedOverlay;

        public DateViewHolder(View itemView) {
            super(itemView);
            dateText = itemView.findViewById(R.id.tvDate);
            markedOverlay = itemView.findViewById(R.id.rlMarkedOverlay);
        }
    }

    /**
     * Takes a colour resource id, not a colour value. API 23 and up use Context.getColor; older
     * releases go through Resources.getColor.
     */
    private void setTextColorRes(CustomTextView textView, int color) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            textView.setTextColor(textView.getContext().getColor(color));
        } else {
            textView.setTextColor(textView.getContext().getResources().getColor(color));
        }
    }

    /**
     * Same version split as setTextColorRes, but returns the resolved colour for views such as the
     * seek bar.
     */
    private int getColorCompat(Context context, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColor(color);
        } else {
            return context.getResources().getColor(color);
        }
    }

    private String formatTime(Context context, Date timestamp) {
        // A null timestamp yields an empty string instead of reaching AppUtils.formatTime.
        return timestamp == null ? "" : AppUtils.formatTime(context, timestamp);
    }

    @Override
    public int getItemCount() {
        return messages != null ? messages.size() : 0;
    }

    public void setListWidth(int listWidth) {
        this.listWidth = listWidth;
    }

    /**
     * Adds the same bottom offset, in pixels, under every item; other sides are left as
     * RecyclerView passes them.
     */
    public static class BottomSpacingDecoration extends RecyclerView.ItemDecoration {

        private final int bottomSpacing;

        public BottomSpacingDecoration(int bottomSpacing) {
            this.bottomSpacing = bottomSpacing;
        }


        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.bottom = bottomSpacing;
        }
    }
}
