/*
 * Dialog that creates or edits an audio or music message, setting its direction, kind, delivery
 * status, length text and, in group chats, the sending member. For a new message onCreateView
 * makes a Message2 tied to the chat; for an edit it loads the radios and fields from the given
 * message. selectedMemberId is shared state: populateFields loads it, GroupMembersDialog sets it
 * through onMemberPicked, and switching to outgoing resets it to -1. On OK, save checks the group
 * case, writes the form back into the same Message2 and passes it to OnAudioSaveListener.
 */
package com.zenvatia.whatsfake.dialogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenvatia.whatsfake.R;
import com.zenvatia.whatsfake.room.entity.GroupMember;
import com.zenvatia.whatsfake.room.entity.Message2;
import com.zenvatia.whatsfake.room.entity.UserPresence;
import com.zenvatia.whatsfake.util.Logger;

import java.util.Date;

public class ConversationAudioDialog extends BaseDialog implements View.OnClickListener, RadioGroup.OnCheckedChangeListener,
        GroupMembersDialog.OnMemberPickedListener {

    private RadioGroup fromGroup;
    private RadioButton outgoingRadio, incomingRadio, musicRadio, audioRadio, deliveredRadio, seenRadio;
    private EditText lengthInput;
    private TextView titleText, memberNameText, okText;
    /**
     * Id of the member sending the message; 0 means none chosen for a new message, -1 means
     * cleared by choosing outgoing, and save treats both as no member.
     */
    private long selectedMemberId = 0;
    private Message2 message;
    private GroupMember member;
    private OnAudioSaveListener listener;
    /**
     * The chat the message belongs to; when it is null or not a group, every member step is
     * skipped.
     */
    private UserPresence chat;

    public static ConversationAudioDialog newInstance(UserPresence chat, Message2 message, GroupMember member, int requestCode,
                                                      OnAudioSaveListener listener) {
        ConversationAudioDialog dialog = new ConversationAudioDialog();
        dialog.setup(chat, message, member, requestCode, listener);
        return dialog;
    }

    private void setup(UserPresence chat, Message2 message, GroupMember member, int requestCode, OnAudioSaveListener listener) {
        this.chat = chat;
        this.message = message;
        this.member = member;
        this.requestCode = requestCode;
        this.listener = listener;
        restored = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogView = inflater.inflate(R.layout.dialog_conversation_audio, container, false);
        bindViews(dialogView);
        if (message == null) {
            message = createNewMessage();
            // A new message starts with "1:00" as its length, the same default save falls back to.
            lengthInput.append("1:00");
        } else {
            populateFields();
        }
        // Runs after populateFields so that setting the radios from the message does not fire
        // onCheckedChanged and open the member picker.
        setupGroupOptions();
        return dialogView;
    }

    private void populateFields() {
        titleText.setText(titleText.getContext().getString(R.string.edit_audio));
        if (!TextUtils.isEmpty(message.getMediaLength())) {
            lengthInput.append(message.getMediaLength());
        } else {
            lengthInput.append("1:00");
        }
        // Any direction other than INCOMING loads as outgoing; the status check below likewise
        // loads anything but DELIVERED as seen.
        if (message.getSender() == Message2.MessageDirection.INCOMING) {
            incomingRadio.setChecked(true);
        } else {
            outgoingRadio.setChecked(true);
        }
        selectedMemberId = message.getGroupMemberId();
        if (message.getKind() == Message2.MessageKind.AUDIO) {
            audioRadio.setChecked(true);
        } else {
            musicRadio.setChecked(true);
        }
        if (message.getStatus() == Message2.MessageStatus.DELIVERED) {
            deliveredRadio.setChecked(true);
        } else {
            seenRadio.setChecked(true);
        }
        // member only supplies the shown name and color; the id comes from the message, so a null
        // member leaves the label as laid out.
        if(member != null){
            memberNameText.setText(member.getName());
            memberNameText.setTextColor(member.getColor());
        }
        okText.setText(okText.getContext().getString(R.string.update));
    }

    private void setupGroupOptions() {
        if (chat != null) {
            if (chat.isGroup()) {
                fromGroup.setOnCheckedChangeListener(this);
                // An edited incoming group message shows its sender name at once; otherwise the
                // name appears only after a member is picked.
                if (incomingRadio.isChecked()) {
                    memberNameText.setVisibility(View.VISIBLE);
                }
                memberNameText.setOnClickListener(this);
            }
        }
    }

    private void bindViews(View dialogView) {
        memberNameText = (TextView) dialogView.findViewById(R.id.tvGroupMemberName);
        titleText = (TextView) dialogView.findViewById(R.id.tvTitle);
        okText = (TextView) dialogView.findViewById(R.id.tvOk);
        fromGroup = (RadioGroup) dialogView.findViewById(R.id.rgFrom);
        outgoingRadio = (RadioButton) dialogView.findViewById(R.id.rbOutgoing);
        incomingRadio = (RadioButton) dialogView.findViewById(R.id.rbIncoming);
        musicRadio = (RadioButton) dialogView.findViewById(R.id.rbMusic);
        audioRadio = (RadioButton) dialogView.findViewById(R.id.rbAudio);
        deliveredRadio = (RadioButton) dialogView.findViewById(R.id.rbDelivered);
        seenRadio = (RadioButton) dialogView.findViewById(R.id.rbSeen);
        lengthInput = dialogView.findViewById(R.id.etAudioLength);
        okText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvOk:
                // An exception thrown while saving is printed and the dialog stays open.
                try {
                    if (save()) {
                        dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.tvGroupMemberName:
                refreshMemberName();
                break;
        }
    }

    private boolean save() {
        // An empty length falls back to "1:00"; any other text is stored as typed, with no format
        // check.
        String audioDuration = !TextUtils.isEmpty(lengthInput.getText()) ? lengthInput.getText().toString() : "1:00";
        // Example: in a group chat with Incoming checked and id 0 or -1, a toast shows and
        // Outgoing is checked; that change fires onCheckedChanged, which hides the name and sets
        // the id to -1, and save returns false so the dialog stays open.
        if (chat != null && chat.isGroup() && incomingRadio.isChecked() && (selectedMemberId == -1 || selectedMemberId == 0)) {
            Logger.showToast(getActivity(), outgoingRadio.getContext().getString(R.string.group_member_not_selected));
            outgoingRadio.setChecked(true);
            return false;
        }
        // The message is changed in place, so for an edit the caller's Message2 already holds the
        // new values when the listener runs.
        message.setGroupMemberId(selectedMemberId);
        message.setSender(getDirection());
        message.setStatus(getDeliveryStatus());
        message.setKind(getMediaType());
        message.setMediaLength(audioDuration);
        // The timestamp is reset to now on every save, edits included.
        message.setTimestamp(new Date(System.currentTimeMillis()));
        if (listener != null) {
            listener.onAudioSaved(requestCode, message);
        }
        return true;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Every change of the From group, in either direction, goes through refreshMemberName;
        // this listener is set only for group chats.
        refreshMemberName();
    }

    private void refreshMemberName() {
        if (chat != null) {
            if (chat.isGroup()) {
                if (outgoingRadio.isChecked()) {
                    memberNameText.setText("");
                    memberNameText.setVisibility(View.GONE);
                    selectedMemberId = -1;
                } else {
                    // Choosing incoming, or tapping the name label, opens the picker each time,
                    // even when a member is already chosen.
                    showMemberPicker();
                }
            }
        }
    }

    private void showMemberPicker() {
        // The picker reads the chat id from message.getRefContactId, which createNewMessage sets
        // from the chat.
        GroupMembersDialog groupMembersDialog = GroupMembersDialog.newInstance(1, message, false, this);
        groupMembersDialog.show(getFragmentManager(), GroupMembersDialog.class.getSimpleName());
    }

    private Message2.MessageDirection getDirection() {
        return incomingRadio.isChecked() ? Message2.MessageDirection.INCOMING : Message2.MessageDirection.OUTGOING;
    }

    private Message2.MessageStatus getDeliveryStatus() {
        return deliveredRadio.isChecked() ? Message2.MessageStatus.DELIVERED : Message2.MessageStatus.SEEN;
    }

    private Message2.MessageKind getMediaType() {
        return audioRadio.isChecked() ? Message2.MessageKind.AUDIO : Message2.MessageKind.MUSIC;
    }

    @Override
    public void onMemberPicked(int requestCode, GroupMember groupMember, Message2 message) {
        // A null member leaves the earlier choice and its label unchanged.
        if (groupMember != null) {
            selectedMemberId = groupMember.getId();
            memberNameText.setText(groupMember.getName());
            memberNameText.setTextColor(groupMember.getColor());
            memberNameText.setVisibility(View.VISIBLE);
        }
    }

    private Message2 createNewMessage() {
        Message2 message = new Message2();
        // Without a chat the message is tied to id 0, which is also what the member picker then
        // reads.
        message.setRefContactId(chat != null ? chat.getId() : 0);
        return message;
    }

    public interface OnAudioSaveListener {

        void onAudioSaved(int requestCode, Message2 message);

    }
}
