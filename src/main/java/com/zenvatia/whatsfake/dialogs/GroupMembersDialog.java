/*
 * Dialog that lists a chat's group members and returns the one the user picks through
 * OnMemberPickedListener. The chat id comes from the Message2 passed in; loadMembers observes the
 * members for that id, and each change redraws the list through showMembers. Adding a member opens
 * AddGroupMemberDialog with this dialog as listener, and onMemberSaved inserts the member and sets
 * memberAdded. The next list change then picks the last member and closes the dialog instead of
 * redrawing. An optional "Me" entry with id -1 can be handed to the adapter alongside the members.
 */
package com.zenvatia.whatsfake.dialogs;

import android.arch.lifecycle.Observer;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvatia.whatsfake.R;
import com.zenvatia.whatsfake.adapters.GroupMemberAdapter;
import com.zenvatia.whatsfake.room.dao2.AppRepository;
import com.zenvatia.whatsfake.room.entity.GroupMember;
import com.zenvatia.whatsfake.room.entity.Message2;

import java.util.List;

public class GroupMembersDialog extends BaseDialog implements View.OnClickListener, AddGroupMemberDialog.OnMemberSaveListener {

    private TextView noMembersText, addMemberText;
    /**
     * Only this message's getRefContactId is read, and the same object is passed back to the
     * listener.
     */
    private Message2 chat;
    private RecyclerView membersList;
    private OnMemberPickedListener listener;
    private GroupMemberAdapter adapter;
    private boolean showSelfEntry;
    /**
     * Set after an insert; it makes the next list update pick a member and close rather than
     * redraw.
     */
    private boolean memberAdded;

    public static GroupMembersDialog newInstance(int requestCode, Message2 chat, boolean showSelfEntry, OnMemberPickedListener listener) {
        GroupMembersDialog dialog = new GroupMembersDialog();
        dialog.setup(requestCode, listener, showSelfEntry, chat);
        return dialog;
    }

    private void setup(int requestCode, OnMemberPickedListener listener, boolean showSelfEntry, Message2 chat) {
        this.requestCode = requestCode;
        this.chat = chat;
        this.showSelfEntry = showSelfEntry;
        this.listener = listener;
        restored = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogView = inflater.inflate(R.layout.dialog_group_members_list, container, false);
        bindViewFields(dialogView);
        loadMembers();
        return dialogView;
    }

    private void loadMembers() {
        try {
            if (getContext() != null) {
                // The observer is tied to this dialog's lifecycle; without a context nothing is
                // loaded, and an exception such as a null chat is printed.
                AppRepository.GroupMemberRepository.getGroupMembers(getContext().getApplicationContext(), chat.getRefContactId())
                        .observe(this, new Observer<List<GroupMember>>() {
                            @Override
                            public void onChanged(List<GroupMember> members) {
                                // a member was just added here: pick the newest one and close
                                if (memberAdded && members != null && members.size() > 0) {
                                    if (listener != null) {
                                        listener.onMemberPicked(requestCode, members.get(members.size() - 1), chat);
                                    }
                                    dismiss();
                                } else {
                                    showMembers(members);
                                }
                            }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindViewFields(View dialogView) {
        noMembersText = (TextView) dialogView.findViewById(R.id.tvNoMembers);
        addMemberText = (TextView) dialogView.findViewById(R.id.tvAddNewMember);
        membersList = (RecyclerView) dialogView.findViewById(R.id.rvGroupMembers);
        membersList.setLayoutManager(new LinearLayoutManager(getActivity()));
        noMembersText.setOnClickListener(this);
        addMemberText.setOnClickListener(this);
    }

    private void showMembers(final List<GroupMember> members) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The adapter is created once and reused; later updates only reset its data.
                    if (adapter == null) {
                        adapter = new GroupMemberAdapter(false, GroupMembersDialog.this);
                        membersList.setAdapter(adapter);
                    }
                    // buildSelfMember returns null when the self entry is off.
                    adapter.resetMembers(buildSelfMember(), members);
                    adapter.refresh();
                    // Example: with no members and showSelfEntry false, only the empty text is
                    // shown; with a self entry or any member, it is hidden and the add link shown.
                    if ((members != null && members.size() != 0) || showSelfEntry) {
                        noMembersText.setVisibility(View.GONE);
                        addMemberText.setVisibility(View.VISIBLE);
                    } else {
                        noMembersText.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    private GroupMember buildSelfMember() {
        if (showSelfEntry) {
            GroupMember self = new GroupMember();
            self.setName("Me");
            self.setColor(0xff000000);
            // Id -1 marks the self entry; ConversationAudioDialog also uses -1 for no member.
            self.setId(-1L);
            return self;
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvNoMembers:
            case R.id.tvAddNewMember:
                // Both the empty text and the add link open the add dialog; its request code is
                // not checked in onMemberSaved.
                AddGroupMemberDialog dialog = AddGroupMemberDialog.newInstance(1, this);
                dialog.show(getFragmentManager(), AddGroupMemberDialog.class.getSimpleName());
                break;
            case R.id.rlRoot:
                // A view with id rlRoot carries its GroupMember in its tag; it is passed to the
                // listener as is, then the dialog closes.
                GroupMember groupMember = (GroupMember) v.getTag();
                if (listener != null) {
                    listener.onMemberPicked(requestCode, groupMember, chat);
                }
                dismiss();
                break;
        }
    }

    @Override
    public void onMemberSaved(int requestCode, GroupMember groupMember, boolean editing) {
        if (getActivity() != null) {
            // The new member gets the same chat id this dialog observes; the editing flag is
            // ignored, and nothing is saved once the dialog has no activity.
            groupMember.setRefContactId(chat.getRefContactId());
            AppRepository.GroupMemberRepository.insertGroupMember(getContext(), groupMember);
            memberAdded = true;
        }
    }

    public interface OnMemberPickedListener {

        void onMemberPicked(int requestCode, GroupMember groupMember, Message2 chat);

    }
}
