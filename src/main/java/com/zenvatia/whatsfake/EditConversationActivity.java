/*
 * Edits a single chat message passed in the launching Intent and shows a live preview bubble while
 * the user changes it. onCreate reads the message, its neighbours and the group member, then
 * initViews binds the widgets and bindConversation copies the message into the controls and
 * attaches listeners. Radio changes and text edits go through the update methods, which redraw
 * whichever bubble currentView points at. Saving writes the controls back into the message,
 * recomputes the extended flag for it and the next message, and passes both to AppRepository. A
 * media file picked during editing is tracked in imagePath and deleted when it is replaced or when
 * the user leaves through back.
 */
package com.zenvatia.whatsfake;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.zenvatia.whatsfake.adapters.ConversationAdapter;
import com.zenvatia.whatsfake.dialogs.GroupMembersDialog;
import com.zenvatia.whatsfake.dialogs.SafeTimePickerDialog;
import com.zenvatia.whatsfake.helpers.NoAdsManager;
import com.zenvatia.whatsfake.helpers.PermissionHelper;
import com.zenvatia.whatsfake.room.dao2.AppRepository;
import com.zenvatia.whatsfake.room.entity.GroupMember;
import com.zenvatia.whatsfake.room.entity.Message2;
import com.zenvatia.whatsfake.util.ActivityNavigator;
import com.zenvatia.whatsfake.util.AppUtils;
import com.zenvatia.whatsfake.util.EmojiHelper;
import com.zenvatia.whatsfake.util.Logger;
import com.zenvatia.whatsfake.util.MediaCache;
import com.zenvatia.whatsfake.views.CustomEditText;
import com.zenvatia.whatsfake.views.CustomTextView;
import com.zenvatia.whatsfake.views.ResizeImageView;
import com.vanniktech.emoji.EmojiPopup;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class EditConversationActivity extends BaseAdActivity implements
        TimePickerDialog.OnTimeSetListener, View.OnClickListener,
        RadioGroup.OnCheckedChangeListener,
        GroupMembersDialog.OnMemberPickedListener {
    /**
     * Two bubbles are laid out, one for each direction; only one is visible at a time.
     */
    private View incomingView;
    private View outgoingView;
    /**
     * Points at the visible bubble; it stays null until selectCurrentSide first runs, and every
     * update method skips its work while it is null.
     */
    private View currentView;
    private CustomEditText messageEdit;
    private CustomEditText playTimeEdit;
    private RadioGroup  fromGroup;
    private RadioGroup statusGroup;
    private RadioGroup mediaTypeGroup;
    private View videoLengthContainer;
    private RadioButton incomingRadio;
    private RadioButton outgoingRadio;
    private RadioButton sentRadio;
    private RadioButton deliveredRadio;
    private RadioButton seenRadio;
    private RadioButton imageRadio;
    private RadioButton videoRadio;
    private CustomTextView editTimeText;

    private ViewGroup rootView;
    private ImageButton emojiButton;
    private RelativeLayout messageContainer;
    private RelativeLayout mediaContainer;
    private EmojiPopup emojiPopup;

    /**
     * Name of a media file picked in this session but not yet saved; null means the message keeps
     * its stored media.
     */
    private String imagePath;

    private Message2 conversation;
    /**
     * The neighbouring messages are read only to set the extended flags when saving.
     */
    private Message2 prevConversation;
    private Message2 nextConversation;

    /**
     * Holds the timestamp being edited; the time picker changes only its hour and minute, so the
     * date part is kept.
     */
    private Calendar calendar;

    private boolean isGroup;
    private TextView groupMemberNameView;
    private TextView selectedGroupMemberNameView;
    private GroupMember groupMember;
    /**
     * Assigned only in setupMediaPreview for image and video messages, and loadMedia depends on
     * them being set.
     */
    private ResizeImageView incomingImageView;
    private ResizeImageView outgoingImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_conversation);

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("CONVERSATION")) {
                this.conversation = intent.getParcelableExtra("CONVERSATION");
            }
            if (intent.hasExtra("PREV_CONVERSATION")) {
                this.prevConversation = intent.getParcelableExtra("PREV_CONVERSATION");
            }
            if (intent.hasExtra("NEXT_CONVERSATION")) {
                this.nextConversation = intent.getParcelableExtra("NEXT_CONVERSATION");
            }

            // The default of false also applies when the extra is missing, so the message is then
            // treated as a non-group chat.
            if (intent.hasExtra("IS_GROUP")) {
                this.isGroup = intent.getBooleanExtra("IS_GROUP", false);
            }

            if (isGroup) {
                // The member extra is read only for group chats; otherwise groupMember stays null
                // and the member labels are never touched.
                if (intent.hasExtra("GROUP_MEMBER")) {
                    this.groupMember = intent.getParcelableExtra("GROUP_MEMBER");
                }
            }
        }

        // Without a message there is nothing to bind, so the activity closes before any view is
        // looked up.
        if (this.conversation == null) {
            Logger.echo(getApplicationContext(), "Cannot edit empty conversationEntity...");
            finish();
            return;
        }
        initViews();
        bindConversation();
    }

    private void initViews() {
        incomingView = findViewById(R.id.viewIncoming);
        outgoingView = findViewById(R.id.viewOutgoing);

        incomingRadio = (RadioButton) findViewById(R.id.rbIncoming);
        outgoingRadio = (RadioButton) findViewById(R.id.rbOutgoing);
        sentRadio = (RadioButton) findViewById(R.id.rbSent);
        deliveredRadio = (RadioButton) findViewById(R.id.rbDelivered);
        seenRadio = (RadioButton) findViewById(R.id.rbSeen);

        imageRadio = (RadioButton) findViewById(R.id.rbImage);
        videoRadio = (RadioButton) findViewById(R.id.rbVideo);

        messageEdit = (CustomEditText) findViewById(R.id.etMessage);
        playTimeEdit = (CustomEditText) findViewById(R.id.etPlayTime);
        editTimeText = (CustomTextView) findViewById(R.id.tvEditTime);

        messageContainer = (RelativeLayout) findViewById(R.id.rlMessageContainer);
        mediaContainer = (RelativeLayout) findViewById(R.id.rlMediaContainer);
        rootView = (ViewGroup) findViewById(R.id.rootView);
        videoLengthContainer = findViewById(R.id.llVideoLengthContainer);

        emojiButton = (ImageButton) findViewById(R.id.ibEmojiButton);
        selectedGroupMemberNameView = (TextView) findViewById(R.id.tvSelectedGroupMemberName);
        groupMemberNameView = (TextView) incomingView.findViewById(R.id.tvGroupMemberName);

        fromGroup = (RadioGroup) findViewById(R.id.rgFrom);
        statusGroup = (RadioGroup) findViewById(R.id.rgStatus);
        mediaTypeGroup = (RadioGroup) findViewById(R.id.rgMediaType);

        findViewById(R.id.btChangeTime).setOnClickListener(this);
        findViewById(R.id.ibDelete).setOnClickListener(this);
        findViewById(R.id.ibBack).setOnClickListener(this);
        findViewById(R.id.ibSave).setOnClickListener(this);
        selectedGroupMemberNameView.setOnClickListener(this);
        emojiButton.setOnClickListener(this);

        // The popup is anchored to the root layout and inserts emoji into the message field.
        emojiPopup = EmojiPopup.Builder.fromRootView(rootView).build(messageEdit);
    }

    /**
     * For image and video messages, hides the text of both bubbles, shows their image views and
     * loads the media into them; for other kinds nothing changes. The posted preview update in
     * bindConversation runs afterwards and can show the caption again.
     */
    private void setupMediaPreview() {
        switch (conversation.getKind()) {
            case IMAGE:
            case VIDEO:
                ((TextView) incomingView.findViewById(R.id.tvMessage)).setVisibility(View.GONE);
                ((TextView) outgoingView.findViewById(R.id.tvMessage)).setVisibility(View.GONE);
                this.incomingImageView = (ResizeImageView) incomingView.findViewById(R.id.rivImage);
                this.outgoingImageView = (ResizeImageView) outgoingView.findViewById(R.id.rivImage);
                incomingImageView.setVisibility(View.VISIBLE);
                outgoingImageView.setVisibility(View.VISIBLE);
                // Both bubbles are aligned in the same way, so switching direction later does not
                // need another layout pass here.
                ConversationAdapter.alignBesideAnchor(incomingView.findViewById(R.id.rlReplyLayout), incomingView.findViewById(R.id.layoutBubble), Message2.MessageDirection.INCOMING, true);
                ConversationAdapter.alignBesideAnchor(outgoingView.findViewById(R.id.rlReplyLayout), outgoingView.findViewById(R.id.layoutBubble), Message2.MessageDirection.OUTGOING, true);
                loadMedia(conversation.getImageUrl());
        }
    }

    /**
     * Resolves the file through MediaCache in the contact's subdirectory and loads it into both
     * bubbles; when no path is found, the views keep whatever they already show.
     */
    private void loadMedia(String content) {
        String filePath = MediaCache.getInstance().getFilePath(content, String.valueOf(conversation.getRefContactId()), MediaCache.MediaType.MEDIA);
        if (!TextUtils.isEmpty(filePath)) {
            // The longer side of the bitmap is scaled to this size. A 800x600 bitmap gives
            // aspectRatioH 0.75 and a 400x300 resize, a 600x800 one gives 300x400, and a square
            // one stays 400x400.
            float maxMediaWidth = 400;
            float aspectRatioW = 1.0f;
            float aspectRatioH = 1.0f;
            // When the bounds cannot be read, both bubbles show the placeholder and no scaling is
            // computed.
            if (!MediaCache.loadBoundsIntoView(incomingImageView, filePath)) {
                incomingImageView.setImageResource(R.drawable.conversation_placeholder);
                outgoingImageView.setImageResource(R.drawable.conversation_placeholder);
            } else {
                float imageW = incomingImageView.getBitmapW();
                float imageH = incomingImageView.getBitmapH();
                // The longer side gets maxMediaWidth, the shorter one keeps the aspect ratio
                if (imageH > imageW) {
                    aspectRatioW = imageW / imageH;
                } else if (imageH < imageW) {
                    aspectRatioH = imageH / imageW;
                }

                // The memory cache is skipped, so the file is decoded from disk each time it is
                // loaded.
                Picasso.with(incomingImageView.getContext())
                        .load(new File(filePath))
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .resize((int) (maxMediaWidth * aspectRatioW), (int) (maxMediaWidth * aspectRatioH))
                        .placeholder(R.drawable.conversation_placeholder).centerCrop()
                        .into(incomingImageView);

                // The outgoing view gets the same bounds, so both views report the same bitmap
                // size.
                MediaCache.loadBoundsIntoView(outgoingImageView, filePath);

                Picasso.with(outgoingImageView.getContext())
                        .load(new File(filePath))
                        .memoryPolicy(MemoryPolicy.NO_CACHE).resize((int) (maxMediaWidth * aspectRatioW), (int) (maxMediaWidth * aspectRatioH))
                        .placeholder(R.drawable.conversation_placeholder).centerCrop()
                        .into(outgoingImageView);
            }
        }
    }

    private void bindConversation() {
        // A fresh calendar is created from the stored timestamp, so edits reach the message only
        // when it is saved.
        calendar = Calendar.getInstance();
        calendar.setTime(conversation.getTimestamp());
        this.editTimeText.setText(AppUtils.formatTime(getApplicationContext(), calendar.getTime()));

        if (!TextUtils.isEmpty(conversation.getData())) {
            // The field is filled before its text watcher is added at the end of this method, so
            // this fill triggers no preview update; the posted runnable does the first one.
            messageEdit.append(conversation.getData());
        }

        // Only image and video messages get clickable thumbnails, which open the media picker; the
        // kind radio is preset to match the stored kind.
        if (conversation.getKind() == Message2.MessageKind.VIDEO) {
            incomingView.findViewById(R.id.rivImage).setOnClickListener(this);
            outgoingView.findViewById(R.id.rivImage).setOnClickListener(this);
            videoRadio.setChecked(true);
            if (conversation.getMediaLength() != null) {
                playTimeEdit.setText(conversation.getMediaLength());
            }
        } else if (conversation.getKind() == Message2.MessageKind.IMAGE) {
            incomingView.findViewById(R.id.rivImage).setOnClickListener(this);
            outgoingView.findViewById(R.id.rivImage).setOnClickListener(this);
            imageRadio.setChecked(true);
        }

        // The radios are checked before the group listeners are attached further down. Checking
        // the incoming radio therefore does not trigger onCheckedChanged, and the member picker
        // does not pop up when an incoming group message is opened.
        switch (conversation.getSender()) {
            case INCOMING:
                incomingRadio.setChecked(true);
                break;
            case OUTGOING:
                outgoingRadio.setChecked(true);
                break;
        }

        switch (conversation.getStatus()) {
            case SENT:
                sentRadio.setChecked(true);
                break;
            case DELIVERED:
                deliveredRadio.setChecked(true);
                break;
            case SEEN:
                seenRadio.setChecked(true);
                break;
        }

        // Deferred through the view's message queue, so the work runs after the current setup has
        // finished. selectCurrentSide sets currentView first, which lets the update calls that
        // follow take effect.
        incomingView.post(new Runnable() {
            @Override
            public void run() {
                selectCurrentSide();
                updateStatusIcon();
                updateTimeView();
                updateMessagePreview();
                // The media type controls are shown only for messages that are stored as image or
                // video, so a text message cannot be turned into media here.
                if (conversation.getKind() == Message2.MessageKind.VIDEO || conversation.getKind() == Message2.MessageKind.IMAGE) {
                    updateVideoPlayTime();
                    mediaContainer.setVisibility(View.VISIBLE);
                }
            }
        });

        fromGroup.setOnCheckedChangeListener(this);
        statusGroup.setOnCheckedChangeListener(this);
        mediaTypeGroup.setOnCheckedChangeListener(this);

        messageEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateMessagePreview();
            }
        });

        playTimeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateVideoPlayTime();
            }
        });

        // Runs last, after the listeners are attached, but still before the posted runnable.
        setupMediaPreview();
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden before any button action, including actions that open a dialog.
        AppUtils.hideKeyboard(this, v);
        switch (v.getId()) {
            case R.id.ibBack:
                onBackPressed();
                break;
            case R.id.ibEmojiButton:
                EmojiHelper.toggleEmojiPopup(this, emojiPopup, rootView, messageEdit);
                break;
            case R.id.ibDelete:
                showDeleteDialog();
                break;
            case R.id.ibSave:
                saveConversation();
                break;
            case R.id.tvSelectedGroupMemberName:
                // Only incoming messages in a group chat have a member to pick.
                if (isGroup && this.incomingRadio.isChecked()) {
                    showGroupMemberPicker();
                }
                break;
            case R.id.btChangeTime:
                // The picker starts at the edited hour and minute in 24-hour mode, and its result
                // arrives in onTimeSet.
                new SafeTimePickerDialog(this, this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
                break;
            case R.id.rivImage:
                // Opens the media picker with the contact's subdirectory; the chosen file comes
                // back in onActivityResult.
                ActivityNavigator.openMediaPicker(this, createMediaBundle());
                break;
        }
    }

    private void showDeleteDialog() {
        new AlertDialog.Builder(this)
                .setCancelable(true)
                .setTitle(R.string.remove_conversation)
                .setMessage(R.string.are_you_sure)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes deletes the message and closes the screen; No only closes the
                        // dialog.
                        deleteConversation();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    /**
     * Writes every control back into the message and stores it together with the next message,
     * then finishes.
     */
    private void saveConversation() {
        // This check uses the stored kind, before setKind runs. A text message whose text was
        // cleared is deleted rather than saved empty.
        if (conversation.getKind() == Message2.MessageKind.TEXT && TextUtils.isEmpty(messageEdit.getText().toString())) {
            deleteConversation();
        } else {
            this.conversation.setData(messageEdit.getText().toString());
            this.conversation.setStatus(getStatus());
            this.conversation.setSender(getDirection());
            this.conversation.setTimestamp(calendar.getTime());
            // The kind now follows the radios: TEXT when neither the image nor the video radio is
            // checked.
            this.conversation.setKind(getMessageType());

            // Only video stores the play time text as the media length. For other kinds it is
            // left as it was.
            if (this.conversation.getKind() == Message2.MessageKind.VIDEO) {
                this.conversation.setMediaLength(this.playTimeEdit.getText().toString());
            }

            if (this.conversation.getKind() == Message2.MessageKind.VIDEO || this.conversation.getKind() == Message2.MessageKind.IMAGE) {
                // A newly picked file replaces the stored one, and the old file is removed from
                // the cache first. Without a new pick, the stored media name is kept.
                if (this.imagePath != null) {
                    MediaCache.getInstance().deleteFileIn(conversation.getImageUrl(), String.valueOf(conversation.getRefContactId()), MediaCache.MediaType.MEDIA);
                    this.conversation.setImageUrl(this.imagePath);
                }
            }

            // A message counts as extended when it has the same sender as the one before it. For
            // example, if the previous message is OUTGOING and this one is saved as OUTGOING, this
            // one becomes extended. With no previous message, the flag keeps its stored value.
            ArrayList<Message2> allMessages = new ArrayList<>();
            if (prevConversation != null) {
                if (this.conversation.getSender() == prevConversation.getSender()) {
                    this.conversation.setExtended(true);
                } else {
                    this.conversation.setExtended(false);
                }
            }

            // The next message's flag depends on this message's new sender, so a change of
            // direction can join or split the next bubble too. That is why the next message is
            // saved as well.
            if (nextConversation != null) {
                if (this.conversation.getSender() == nextConversation.getSender()) {
                    nextConversation.setExtended(true);
                } else {
                    nextConversation.setExtended(false);
                }
                allMessages.add(nextConversation);
            }

            // An incoming group message with no picked member keeps its stored member id.
            if (isGroup) {
                if (conversation.getSender() == Message2.MessageDirection.INCOMING) {
                    if (groupMember != null) {
                        this.conversation.setGroupMemberId(groupMember.getId());
                    }
                } else {
                    // Outgoing messages belong to no group member
                    this.conversation.setGroupMemberId(-1L);
                }
            }

            allMessages.add(conversation);
            // The next message, if present, and this message are updated in a single call.
            AppRepository.updateConversations(getApplicationContext(), allMessages);
            finish();
        }
    }

    /**
     * Defaults to TEXT when neither the image nor the video radio is checked.
     */
    private Message2.MessageKind getMessageType() {
        Message2.MessageKind messageType = Message2.MessageKind.TEXT;
        if (imageRadio.isChecked()) {
            messageType = Message2.MessageKind.IMAGE;
        } else if (videoRadio.isChecked()) {
            messageType = Message2.MessageKind.VIDEO;
        }
        return messageType;
    }

    /**
     * Anything other than a checked incoming radio is read as OUTGOING.
     */
    private Message2.MessageDirection getDirection() {
        return incomingRadio.isChecked() ? Message2.MessageDirection.INCOMING : Message2.MessageDirection.OUTGOING;
    }

    /**
     * Falls through to SEEN whenever neither sent nor delivered is checked, including when no
     * status radio is checked at all.
     */
    private Message2.MessageStatus getStatus() {
        return sentRadio.isChecked() ? Message2.MessageStatus.SENT : (deliveredRadio.isChecked() ? Message2.MessageStatus.DELIVERED : Message2.MessageStatus.SEEN);
    }

    /**
     * Deletes only this message, wrapped in a one-element list, and closes the screen; the
     * neighbours are left unchanged.
     */
    private void deleteConversation() {
        ArrayList<Message2> allMessages = new ArrayList<>();
        allMessages.add(conversation);
        AppRepository.deleteConversations(getApplicationContext(), allMessages);
        finish();
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        this.editTimeText.setText(AppUtils.formatTime(getApplicationContext(), calendar.getTime()));
        updateTimeView();
    }

    /**
     * Copies the formatted label text into the bubble, so the preview always matches editTimeText.
     */
    private void updateTimeView() {
        if (currentView != null) {
            ((TextView) currentView.findViewById(R.id.tvTime)).setText(editTimeText.getText());
        }
    }

    private void updateMessagePreview() {
        // Stays null for an empty field; that null is what the emoji size lookup receives.
        String message = null;
        String text;
        if (!TextUtils.isEmpty(messageEdit.getText())) {
            message = messageEdit.getText().toString();
        }

        if (currentView != null) {
            CustomTextView messageText = (CustomTextView) currentView.findViewById(R.id.tvMessage);
            // This branches on the stored kind, not the radios. Text messages always show their
            // text, padded even when it is empty.
            if (conversation.getKind() == Message2.MessageKind.TEXT) {
                text = getPreviewText();
                messageText.setEmojiSize(EmojiHelper.getEmojiSizeForText(getApplicationContext(), message));
                messageText.setText(text);
            } else {
                RelativeLayout imageContainer = (RelativeLayout) currentView.findViewById(R.id.rlImageContainer);

                // Media messages show a caption only when there is text. Without one, the caption
                // is hidden and cleared and the image container is centered horizontally.
                if (messageEdit.getText().length() > 0) {
                    text = getPreviewText();
                    messageText.setEmojiSize(EmojiHelper.getEmojiSizeForText(getApplicationContext(), message));
                    messageText.setText(text);
                    messageText.setVisibility(View.VISIBLE);
                    ConversationAdapter.setCenterHorizontal(imageContainer, false);
                } else {
                    messageText.setVisibility(View.GONE);
                    messageText.setText("");
                    ConversationAdapter.setCenterHorizontal(imageContainer, true);
                }
            }
        }
    }

    /**
     * Returns the message text, or an empty string, followed by one of two spacing strings; which
     * one is used depends on NoAdsManager's purchase check.
     */
    private String getPreviewText() {
        String spacedTimeRightPad;
        if (NoAdsManager.getInstance().isNoAdsPurchased(getApplicationContext())) {
            spacedTimeRightPad = getString(R.string.long_space);
        } else {
            spacedTimeRightPad = getString(R.string.long_space_with_am_pm);
        }

        return ((!TextUtils.isEmpty(messageEdit.getText())) ? messageEdit.getText().toString() : "") + spacedTimeRightPad;
    }

    /**
     * The hidden bubble is set INVISIBLE rather than GONE, so it keeps its place in the layout.
     * Every part of the newly visible bubble is then refreshed, because it may still hold values
     * from before the switch.
     */
    private void selectCurrentSide() {
        if (incomingRadio.isChecked()) {
            incomingView.setVisibility(View.VISIBLE);
            outgoingView.setVisibility(View.INVISIBLE);
            currentView = incomingView;
        } else {
            incomingView.setVisibility(View.INVISIBLE);
            outgoingView.setVisibility(View.VISIBLE);
            currentView = outgoingView;
        }

        updateMessagePreview();
        updateTimeView();
        updateStatusIcon();
        updateVideoPlayTime();
        updateGroupMemberLabels();
    }

    /**
     * Does nothing while no member is known, so the labels keep their current state. Otherwise the
     * member's name and colour are shown only for incoming messages, and the labels are cleared
     * and hidden for outgoing ones.
     */
    private void updateGroupMemberLabels() {
        if (groupMember != null) {
            if (incomingRadio.isChecked()) {
                groupMemberNameView.setText(groupMember.getName());
                selectedGroupMemberNameView.setText(groupMember.getName());

                groupMemberNameView.setTextColor(groupMember.getColor());
                selectedGroupMemberNameView.setTextColor(groupMember.getColor());

                groupMemberNameView.setVisibility(View.VISIBLE);
                selectedGroupMemberNameView.setVisibility(View.VISIBLE);
            } else {
                groupMemberNameView.setText("");
                selectedGroupMemberNameView.setText("");

                groupMemberNameView.setVisibility(View.GONE);
                selectedGroupMemberNameView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * When no status radio is checked, the icon keeps whatever it showed before.
     */
    private void updateStatusIcon() {
        if (currentView != null) {
            ImageView statusIcon = (ImageView) currentView.findViewById(R.id.ivMessageStatus);
            if (sentRadio.isChecked()) {
                statusIcon.setImageResource(R.drawable.message_got_receipt_from_server);
            } else if (deliveredRadio.isChecked()) {
                statusIcon.setImageResource(R.drawable.message_got_receipt_from_target);
            } else if (seenRadio.isChecked()) {
                statusIcon.setImageResource(R.drawable.message_got_read_receipt_from_target);
            }
        }
    }

    /**
     * Image hides the play overlay and the length field, while video shows them and copies the
     * typed length into the bubble. When neither is checked, nothing changes.
     */
    private void updateVideoPlayTime() {
        if (currentView != null) {
            TextView videoPlayTime = (TextView) currentView.findViewById(R.id.tvVideoPlayTime);
            RelativeLayout videoPlayIcon = (RelativeLayout) currentView.findViewById(R.id.rlVideoPlay);
            View transparentLayer = currentView.findViewById(R.id.rlVideoTimeOverlay);

            if (imageRadio.isChecked()) {
                videoPlayTime.setVisibility(View.GONE);
                videoPlayIcon.setVisibility(View.GONE);
                transparentLayer.setVisibility(View.GONE);
                videoLengthContainer.setVisibility(View.GONE);
            } else if (videoRadio.isChecked()) {
                videoPlayTime.setVisibility(View.VISIBLE);
                videoPlayIcon.setVisibility(View.VISIBLE);
                transparentLayer.setVisibility(View.VISIBLE);
                videoLengthContainer.setVisibility(View.VISIBLE);
                videoPlayTime.setText(playTimeEdit.getText());
            }
        }
    }

    /**
     * Dispatches on the group that changed. A direction change redraws the bubble, and in a group
     * chat every switch to incoming opens the member picker again.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group == fromGroup) {
            selectCurrentSide();
            if (isGroup && this.incomingRadio.isChecked()) {
                showGroupMemberPicker();
            }
        } else if (group == statusGroup) {
            updateStatusIcon();
        } else if (group == mediaTypeGroup) {
            updateVideoPlayTime();
        }
    }

    private void showGroupMemberPicker() {
        // Request code 1 is passed to the dialog. Because the dialog is not cancelable, back or a
        // touch outside does not dismiss it.
        GroupMembersDialog groupMembersDialog = GroupMembersDialog.newInstance(1, conversation, false, this);
        groupMembersDialog.setCancelable(false);
        groupMembersDialog.show(getSupportFragmentManager(), GroupMembersDialog.class.getSimpleName());
    }

    @Override
    public void onMemberPicked(int requestCode, GroupMember groupMember, Message2 conversationEntity) {
        this.groupMember = groupMember;
        updateGroupMemberLabels();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For 1004, the media picker is reopened only when the result is OK and read-storage
        // permission is now held. For 6003, an OK result carries the picked media.
        switch (requestCode) {
            case 1004:
                if (resultCode == Activity.RESULT_OK && PermissionHelper.getInstance().hasReadStoragePermission(getApplicationContext())) {
                    ActivityNavigator.openMediaPicker(this, createMediaBundle());
                }
                break;
            case 6003:
                if (resultCode == Activity.RESULT_OK) {
                    handleImageResult(data);
                }
                break;
        }
    }

    /**
     * Previews the picked file and deletes any earlier pick from this session, so only the latest
     * unsaved file remains. The message's stored media is kept until save replaces it.
     */
    private void handleImageResult(Intent data) {
        String imagePath = data.getStringExtra("IMAGE_NAME");
        if (imagePath != null) {
            loadMedia(imagePath);
            if (this.imagePath != null) {
                MediaCache.getInstance().deleteFileIn(this.imagePath, String.valueOf(conversation.getRefContactId()), MediaCache.MediaType.MEDIA);
            }
            this.imagePath = imagePath;
        }
    }

    /**
     * The back button in the header also comes through here. Any picked but unsaved file is
     * removed from the cache before leaving.
     */
    @Override
    public void onBackPressed() {
        if (imagePath != null) {
            MediaCache.getInstance().deleteFileIn(imagePath, String.valueOf(conversation.getRefContactId()), MediaCache.MediaType.MEDIA);
        }
        super.onBackPressed();
    }

    /**
     * The subdirectory is the same contact id string that is used for MediaCache lookups in this
     * class.
     */
    private Bundle createMediaBundle() {
        Bundle args = new Bundle();
        args.putString("SUB_DIR", String.valueOf(conversation.getRefContactId()));
        return args;
    }
}
