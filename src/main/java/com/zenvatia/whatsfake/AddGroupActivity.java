/*
 * Creates or edits a group contact with a name, an optional profile image and a list of members. A
 * CONTACT extra puts the screen in edit mode: its name and avatar fill the form, and its stored
 * members are loaded once from the repository. Without that extra the name starts as "Group".
 * Members added or edited through AddGroupMemberDialog are collected in selectedMembers, and
 * saveGroup writes them with the contact and returns the contact as the result. Two preference
 * flags, keyed by class simple names, decide which tutorial overlays appear on the profile
 * picture, add-members and save controls.
 */
package com.zenvatia.whatsfake;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zenvatia.whatsfake.adapters.GroupMemberAdapter;
import com.zenvatia.whatsfake.dialogs.AddGroupMemberDialog;
import com.zenvatia.whatsfake.helpers.Analytics;
import com.zenvatia.whatsfake.helpers.PermissionHelper;
import com.zenvatia.whatsfake.helpers.TutorialOverlay;
import com.zenvatia.whatsfake.room.dao2.AppRepository;
import com.zenvatia.whatsfake.room.entity.GroupMember;
import com.zenvatia.whatsfake.room.entity.UserPresence;
import com.zenvatia.whatsfake.util.ActivityNavigator;
import com.zenvatia.whatsfake.util.AppPreferences;
import com.zenvatia.whatsfake.util.AppUtils;
import com.zenvatia.whatsfake.util.EmojiHelper;
import com.zenvatia.whatsfake.util.Logger;
import com.zenvatia.whatsfake.util.MediaCache;
import com.zenvatia.whatsfake.views.CircleImageView;
import com.zenvatia.whatsfake.views.CustomEditText;
import com.vanniktech.emoji.EmojiPopup;

import java.util.ArrayList;
import java.util.List;

public class AddGroupActivity extends BaseAdActivity implements View.OnClickListener,
        AddGroupMemberDialog.OnMemberSaveListener, TutorialOverlay.OverlayListener {

    private CircleImageView profilePic;
    private ImageButton emojiButton;
    private String previousImageName, imageName;
    private ViewGroup rootView;
    private RecyclerView groupMembersView;
    private GroupMemberAdapter memberAdapter;
    /**
     * Backing list handed to memberAdapter by reference, so it is changed in place and followed by
     * refreshMembers rather than replaced.
     */
    private List<GroupMember> members;
    /**
     * Members created or touched in this session; only these are written by
     * AppRepository.saveContact.
     */
    private ArrayList<GroupMember> selectedMembers;
    private CustomEditText nameEditText;
    private TextView saveText, addMembersText, noMembersText, createGroupText;
    private UserPresence contact;
    private EmojiPopup emojiPopup;
    /**
     * True until the preference flag keyed by this class's simple name is set; it gates the
     * add-member overlay and is cleared after a successful save.
     */
    boolean showGroupTutorial;
    /**
     * True while the flag keyed by AddContactActivity's simple name is unset; it makes onCreate
     * start with the profile picture overlay, and makes the first back press show the save overlay
     * instead of leaving.
     */
    private boolean openedFromContact;
    /**
     * Lets onActivityResult schedule the add-member overlay at most once per activity instance.
     */
    private boolean showcasePending = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_group);
        showGroupTutorial = !AppPreferences.getFlag(getApplicationContext(), AddGroupActivity.class.getSimpleName());
        openedFromContact = !AppPreferences.getFlag(getApplicationContext(), AddContactActivity.class.getSimpleName());
        members = new ArrayList<>();
        selectedMembers = new ArrayList<>();
        Intent data = getIntent();
        // Without this extra, contact stays null and saveGroup builds a new UserPresence instead
        // of updating one.
        if (data != null && data.hasExtra("CONTACT")) {
            contact = data.getParcelableExtra("CONTACT");
        }
        // Views must be bound before fillGroupFields and observeMembers use nameEditText and the
        // adapter.
        bindViews();
        if (contact != null) {
            fillGroupFields();
            observeMembers(contact.getId());
        } else {
            // New groups start with the same "Group" default that fillGroupFields uses when a
            // stored name is empty.
            nameEditText.append("Group");
        }
        // The profile picture overlay takes priority. The add-member overlay follows when that
        // target is cancelled or its outer circle is tapped, or after the image picker returns.
        if (openedFromContact) {
            showProfilePicShowcase();
        } else if (showGroupTutorial) {
            showAddMemberShowcase(0);
        }
    }

    private void bindViews() {
        groupMembersView = (RecyclerView) findViewById(R.id.rvGroupMembers);
        nameEditText = (CustomEditText) findViewById(R.id.etName);
        saveText = (TextView) findViewById(R.id.tvSave);
        addMembersText = (TextView) findViewById(R.id.tvAddMembers);
        noMembersText = (TextView) findViewById(R.id.tvNoMembers);
        createGroupText = (TextView) findViewById(R.id.tvCreateGroup);
        profilePic = (CircleImageView) findViewById(R.id.civProfilePic);
        rootView = (ViewGroup) findViewById(R.id.rootView);
        emojiButton = (ImageButton) findViewById(R.id.ibEmojiButton);
        // If disabling nested scrolling throws, the error is only logged and binding continues.
        try {
            groupMembersView.setNestedScrollingEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        groupMembersView.setLayoutManager(new LinearLayoutManager(this));
        memberAdapter = new GroupMemberAdapter(true, this);
        // The adapter shares this exact list instance, which is why later code edits members in
        // place instead of assigning a new list.
        memberAdapter.setMembers(members);
        groupMembersView.setAdapter(memberAdapter);
        findViewById(R.id.ibBack).setOnClickListener(this);
        findViewById(R.id.tvAddImage).setOnClickListener(this);
        findViewById(R.id.tvClearImage).setOnClickListener(this);
        saveText.setOnClickListener(this);
        addMembersText.setOnClickListener(this);
        noMembersText.setOnClickListener(this);
        profilePic.setOnClickListener(this);
        emojiButton.setOnClickListener(this);

        // The popup is attached to the root view and types into nameEditText; the emoji button
        // toggles it through EmojiHelper.
        emojiPopup = EmojiPopup.Builder.fromRootView(rootView)
                .build(nameEditText);
    }


    private void showProfilePicShowcase() {
        try {
            // post defers the overlay until profilePic has been laid out, so the target has a
            // position on screen.
            profilePic.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (profilePic != null) {
                            TutorialOverlay.getInstance().showTarget(AddGroupActivity.this,
                                    profilePic, getString(R.string.add_image), "", true,
                                    false, false, AddGroupActivity.this);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Points the overlay at the save button after delay milliseconds; onBackPressed calls it with
     * 0.
     */
    private void showSaveShowcase(long delay) {
        try {
            saveText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (saveText != null) {
                            TutorialOverlay.getInstance().showTarget(AddGroupActivity.this,
                                    saveText, getString(R.string.showcase_title_save_conversation), "",
                                    true, true, false, AddGroupActivity.this);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, delay);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The tutorial flag is set as soon as the overlay is scheduled, so later launches skip the
     * overlay even if it never appears.
     */
    private void showAddMemberShowcase(long delay) {
        try {
            addMembersText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (addMembersText != null) {
                            TutorialOverlay.getInstance().showTarget(AddGroupActivity.this,
                                    addMembersText, getString(R.string.showcase_title_add_member), "",
                                    true, true, false, AddGroupActivity.this);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, delay);
            AppPreferences.setFlag(getApplicationContext(), AddGroupActivity.class.getSimpleName(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * imageName takes the stored avatar, so saving without touching the image keeps it and
     * saveGroup sees no change to delete.
     */
    private void fillGroupFields() {
        createGroupText.setText(getString(R.string.edit_group));
        if (!TextUtils.isEmpty(contact.getName())) {
            nameEditText.append(contact.getName());
        } else {
            nameEditText.append("Group");
        }
        imageName = contact.getAvatarUrl();
        MediaCache.displayImage(imageName, null, MediaCache.MediaType.PROFILE, R.drawable.default_user, profilePic, true);
    }

    /**
     * Copies the first emitted member list into members in place and refreshes the view. Edits
     * made on screen after that are not replaced by later database changes.
     */
    private void observeMembers(final long contactId) {
        final LiveData<List<GroupMember>> liveData = AppRepository.GroupMemberRepository.getGroupMembers(getApplicationContext(), contactId);
        liveData.observe(this, new Observer<List<GroupMember>>() {
            @Override
            public void onChanged(List<GroupMember> groupMembers) {
                // A null emission leaves members untouched but still updates the empty-state text.
                if (groupMembers != null) {
                    members.clear();
                    members.addAll(groupMembers);
                }
                refreshMembers();
                // Only the first load is needed, so stop observing
                liveData.removeObserver(this);
            }
        });
    }

    /**
     * Runs through runOnUiThread, so callers on any thread can use it. The no-members text, which
     * also opens the add dialog, shows whenever the list is null or empty.
     */
    private void refreshMembers() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                memberAdapter.notifyDataSetChanged();
                if (members == null || members.size() == 0) {
                    noMembersText.setVisibility(View.VISIBLE);
                } else {
                    noMembersText.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // The keyboard is hidden before every click action, including dialogs and navigation.
        AppUtils.hideKeyboard(this, view);
        switch (view.getId()) {
            case R.id.ibBack:
                onBackPressed();
                break;
            case R.id.tvSave:
                // If the name is empty, saveGroup returns false, so the screen stays open and no
                // flags change.
                if (saveGroup()) {
                    if (showGroupTutorial) {
                        AppPreferences.setFlag(getApplicationContext(), AddGroupActivity.class.getSimpleName(), true);
                        showGroupTutorial = false;
                    }
                    // A completed save sets the AddContactActivity-keyed flag and logs the
                    // first-contact event, so both happen only while that flag was unset.
                    if (openedFromContact) {
                        AppPreferences.setFlag(getApplicationContext(), AddContactActivity.class.getSimpleName(), true);
                        Analytics.logFirstContact(true);
                    }
                    finish();
                }
                break;
            case R.id.civProfilePic:
            case R.id.tvAddImage:
                // Passing true lets openImagePicker ask for storage permission when it is missing.
                openImagePicker(true);
                break;
            case R.id.tvClearImage:
                // Only imageName and the view are reset here. If the group is then saved,
                // saveGroup deletes the old avatar file because it no longer matches the null
                // imageName.
                imageName = null;
                profilePic.setImageBitmap(null);
                profilePic.setImageResource(R.drawable.default_user);
                break;
            case R.id.ibEmojiButton:
                EmojiHelper.toggleEmojiPopup(this, emojiPopup, rootView, nameEditText);
                break;
            case R.id.tvAddMembers:
            case R.id.tvNoMembers:
                // Request code 1 comes back as onMemberSaved's first argument, which that method
                // does not read.
                AddGroupMemberDialog.newInstance(1, this).show(getSupportFragmentManager(), AddGroupMemberDialog.class.getSimpleName());
                break;
            // Row edit and delete buttons carry their GroupMember as the view tag; a missing tag
            // makes the click do nothing.
            case R.id.ibEditMember:
                GroupMember member = (GroupMember) view.getTag();
                if (member != null) {
                    editMember(member);
                }
                break;
            case R.id.ibDeleteMember:
                member = (GroupMember) view.getTag();
                if (member != null) {
                    confirmDeleteMember(member);
                }
                break;
        }

    }

    private void editMember(GroupMember member) {
        AddGroupMemberDialog.newInstanceForEdit(1, member, this).show(getSupportFragmentManager(),
                AddGroupMemberDialog.class.getSimpleName());
    }

    /**
     * Deletion happens only through the positive button; the negative button just closes the
     * dialog.
     */
    private void confirmDeleteMember(final GroupMember member) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setCancelable(true)
                .setMessage(getString(R.string.are_you_sure))
                .setTitle(getString(R.string.delete_member))
                .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteMember(member);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Id 0 marks a member that was never stored, so it is only dropped from both lists. A stored
     * member also loses its database row and its conversations. List removal uses GroupMember
     * equality.
     */
    private void deleteMember(GroupMember member) {
        try {
            if (member.getId() != 0) {
                AppRepository.GroupMemberRepository.deleteGroupMember(getApplicationContext(), member);
                AppRepository.deleteConversationsOfMember(getApplicationContext(), member.getId());
            }
            selectedMembers.remove(member);
            members.remove(member);
            refreshMembers();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns false only for an empty name. Otherwise it fills either the passed contact or a new
     * one, writes it, deletes a replaced avatar file and sets the result.
     */
    private boolean saveGroup() {
        if (TextUtils.isEmpty(nameEditText.getText())) {
            Logger.showToast(getApplicationContext(), "Enter a name");
            return false;
        }
        // This local shadows the field; in edit mode both refer to the same object, so the passed
        // contact is changed directly.
        UserPresence contact;
        String previousImage = null;
        if (this.contact != null) {
            contact = this.contact;
            previousImage = this.contact.getAvatarUrl();
        } else {
            contact = new UserPresence();
        }
        contact.setName(nameEditText.getText().toString());
        contact.setGroup(true);
        contact.setAvatarUrl(imageName);
        // With pending members, saveContact writes the contact and its members together. Otherwise
        // id 0 means the contact was never stored, so it is inserted; any other id means it is
        // updated.
        if (selectedMembers != null && selectedMembers.size() > 0) {
            AppRepository.saveContact(getApplication(), contact, selectedMembers);
        } else if (contact.getId() == 0) {
            AppRepository.insertContact(getApplicationContext(), contact);
        } else {
            AppRepository.updateContact(getApplicationContext(), contact);
        }
        // Example: a stored avatar "a" that is replaced by "b" or cleared to null gets its file
        // deleted, while an unchanged "a" is kept.
        if (previousImage != null && !previousImage.equals(imageName)) {
            MediaCache.getInstance().deleteFileInType(previousImage, MediaCache.MediaType.PROFILE);
        }
        // The caller gets the saved contact back under the same CONTACT key this activity reads on
        // start.
        Intent intent = new Intent();
        intent.putExtra("CONTACT", contact);
        setResult(RESULT_OK, intent);
        return true;
    }

    @Override
    public void onMemberSaved(int requestCode, GroupMember member, boolean editing) {
        // Any saved member sets the tutorial flag, but showGroupTutorial itself stays true until
        // the group is saved.
        if (showGroupTutorial) {
            AppPreferences.setFlag(getApplicationContext(), AddGroupActivity.class.getSimpleName(), true);
        }
        // In edit mode the member is marked for saving only once, even if it is edited several
        // times.
        if (editing) {
            // For an edit, the member is only marked for saving and is not added to the visible
            // list again.
            if (!selectedMembers.contains(member)) {
                selectedMembers.add(member);
            }
        } else {
            // In edit mode a new member takes the group's id. For a new group, contact is null and
            // the member's contact id is left as it is.
            if (member != null && contact != null) {
                member.setContactId(contact.getId());
            }
            // A new member goes into both lists: the row shows at once, and the member is written
            // on save.
            members.add(member);
            selectedMembers.add(member);
        }
        refreshMembers();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // 5001 is the storage permission request code from openImagePicker. The retry passes
            // false, so a denial ends without asking again.
            case 5001:
                openImagePicker(false);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 6004 is the picker request code. Example: picking "x" and then "y" in one session
        // deletes "x" when "y" arrives, because previousImageName tracks the last picked file. A
        // result without IMAGE_NAME sets imageName to null.
        if (requestCode == 6004 && resultCode == RESULT_OK) {
            String imageName = null;
            if (data != null && data.hasExtra("IMAGE_NAME")) {
                imageName = data.getStringExtra("IMAGE_NAME");
            }
            MediaCache.displayImage(imageName, null, MediaCache.MediaType.PROFILE, R.drawable.default_user,
                    profilePic, true);
            this.imageName = imageName;
            if (previousImageName != null) {
                MediaCache.getInstance().deleteFileInType(previousImageName, MediaCache.MediaType.PROFILE);
            }
            previousImageName = imageName;
        }
        // Whatever the request or result, the first return here while the group tutorial is on
        // schedules the add-member overlay.
        if (showGroupTutorial && showcasePending) {
            showcasePending = false;
            showAddMemberShowcase(100);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // During that tutorial the first back press only shows the save overlay and clears
            // openedFromContact, so the next press leaves the screen.
            if (openedFromContact) {
                // During the tutorial, point at the save button instead of leaving
                showSaveShowcase(0);
                AppPreferences.setFlag(getApplicationContext(), AddContactActivity.class.getSimpleName(), true);
                openedFromContact = false;
                return;
            } else if (imageName != null) {
                if (contact == null || contact.getAvatarUrl() == null || !contact.getAvatarUrl().equals(imageName)) {
                    MediaCache.getInstance().deleteFileInType(imageName, MediaCache.MediaType.PROFILE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onBackPressed();
    }

    /**
     * Opens the picker under code 6004 when storage can be read. Otherwise it asks for permission
     * under code 5001, but only when showPermissionDialog is true.
     */
    private void openImagePicker(boolean showPermissionDialog) {
        if (PermissionHelper.getInstance().hasReadStoragePermission(getApplicationContext())) {
            ActivityNavigator.openProfileImagePicker(this, 6004);
        } else {
            if (showPermissionDialog) {
                PermissionHelper.getInstance().requestReadStoragePermission(this,
                        "Permission Required",
                        5001);
            }
        }
    }

    /**
     * Tapping a highlighted target acts as a click on that view, so the tutorial goes on into the
     * real action.
     */
    @Override
    public void onTargetClick(View view) {
        try {
            if (view == addMembersText) {
                addMembersText.performClick();
            } else if (view == saveText) {
                saveText.performClick();
            } else if (view == profilePic) {
                profilePic.performClick();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTargetLongClick(View view) {

    }

    /**
     * Dismissing the profile picture overlay moves on to the add-member overlay after 100 ms, but
     * only while the group tutorial is on.
     */
    @Override
    public void onTargetCancel(View view) {
        if (view == profilePic && showGroupTutorial) {
            showAddMemberShowcase(100);
        }
    }

    @Override
    public void onOuterCircleClick(View view) {
        // Tapping outside the profile picture overlay leads to the same step as cancelling it.
        if (view == profilePic && showGroupTutorial) {
            showAddMemberShowcase(100);
        }
    }

}
