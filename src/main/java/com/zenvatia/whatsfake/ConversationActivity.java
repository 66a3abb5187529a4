/*
 * Shows one contact's or group's chat and lets the user add, edit, select and delete its messages.
 * The contact comes from the intent, and the message list from the intent or an empty list. The
 * header is bound first, then a repository LiveData for the contact's messages is observed, and
 * each delivery refills the shared `messages` list in place and refreshes the adapter. Each user
 * action builds a Message2 tied to the contact id, flags it as a same-sender continuation against
 * the last local message, and saves it through AppRepository; the observer then brings the stored
 * list back. For groups the member map is filled before the list is bound, because the adapter and
 * the continuation logic look members up by id. Selection, driven by long clicks, keeps
 * `selectedMessages` in step with each message's selected flag and the edit toolbar, and the time,
 * status and delete actions work on that set and then clear it.
 */
package com.zenvatia.whatsfake;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TimePicker;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.zenvatia.whatsfake.adapters.ConversationAdapter;
import com.zenvatia.whatsfake.dialogs.ConversationAudioDialog;
import com.zenvatia.whatsfake.dialogs.ConversationStatusDialog;
import com.zenvatia.whatsfake.dialogs.GroupMembersDialog;
import com.zenvatia.whatsfake.dialogs.SafeTimePickerDialog;
import com.zenvatia.whatsfake.helpers.Analytics;
import com.zenvatia.whatsfake.helpers.AdManager;
import com.zenvatia.whatsfake.helpers.DateSelectionDialog;
import com.zenvatia.whatsfake.helpers.NoAdsManager;
import com.zenvatia.whatsfake.helpers.PermissionHelper;
import com.zenvatia.whatsfake.helpers.TutorialOverlay;
import com.zenvatia.whatsfake.observer.RefreshObservable;
import com.zenvatia.whatsfake.room.dao2.AppRepository;
import com.zenvatia.whatsfake.room.entity.GroupMember;
import com.zenvatia.whatsfake.room.entity.Message2;
import com.zenvatia.whatsfake.room.entity.UserPresence;
import com.zenvatia.whatsfake.util.ActivityNavigator;
import com.zenvatia.whatsfake.util.AppLinkUtils;
import com.zenvatia.whatsfake.util.AppPreferences;
import com.zenvatia.whatsfake.util.AppUtils;
import com.zenvatia.whatsfake.util.EmojiHelper;
import com.zenvatia.whatsfake.util.Logger;
import com.zenvatia.whatsfake.util.MediaCache;
import com.zenvatia.whatsfake.utility_activities.MediaPickerActivity;
import com.zenvatia.whatsfake.views.CircleImageView;
import com.zenvatia.whatsfake.views.CustomEditText;
import com.zenvatia.whatsfake.views.CustomTextView;
import com.zenvatia.whatsfake.views.SizeRelativeLayout;
import com.vanniktech.emoji.EmojiPopup;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * One activity implements every listener that the views, dialogs, tutorial overlay and refresh
 * observable call back into, so all their results pass through the methods below and share the
 * fields.
 */
public class ConversationActivity extends BaseAdActivity implements TimePickerDialog.OnTimeSetListener, View.OnClickListener, View.OnLongClickListener, ConversationAudioDialog.OnAudioSaveListener, ConversationStatusDialog.OnStatusSelectedListener, GroupMembersDialog.OnMemberPickedListener, DateSelectionDialog.DateSelectionListener, TutorialOverlay.OverlayListener, Observer {
    /**
     * Its size-change callback is the only source of listWidth.
     */
    private SizeRelativeLayout dummySizeLayout;
    private RelativeLayout editToolBar;
    private CustomTextView selectedCountText;
    private RecyclerView messageList;
    /**
     * The adapter keeps this same list object. Repository deliveries clear and refill it instead
     * of replacing it, so the adapter's reference stays valid.
     */
    private List<Message2> messages;
    private ConversationAdapter adapter;
    /**
     * Stays 0 until dummySizeLayout reports a size. It is passed to the adapter both when the
     * adapter is created and on each later size change, whichever comes first.
     */
    private int listWidth;
    private CustomEditText messageInput;
    private ImageButton attachButton, mediaButton, sendIncomingButton, sendOutgoingButton;
    private EmojiPopup emojiPopup;
    private RelativeLayout rootView;
    private UserPresence contact;
    private CustomTextView nameText, statusText;
    private CircleImageView profilePic;
    private ImageView wallpaperView;
    /**
     * Holds exactly the messages whose selected flag was set through toggleSelection. When it is
     * non-empty, updateSelectionBar shows the edit toolbar.
     */
    private List<Message2> selectedMessages;
    /**
     * Starts true so the first delivery scrolls to the end. Sending sets it true again, and each
     * delivery from the observer resets it, so only deliveries that follow a new message scroll.
     */
    private boolean scrollPending = true;
    private RelativeLayout progressLayout;
    /**
     * True until the preference flag stored under this class's simple name is set. The two
     * tutorial showcases set it, so the tutorials run only on the first visit.
     */
    private boolean firstVisit;
    private View tutorialDateContainer;
    /**
     * Stays null for one-to-one chats, because only setupGroupChat creates it. Keys are member
     * ids.
     */
    private LongSparseArray<GroupMember> groupMembers;
    /**
     * The first member-name update is delayed 3000 ms so the group-info hint stays readable for a
     * while. After that update runs the delay becomes 0, so later updates apply at once.
     */
    private int statusDelayMs = 3000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);

        // getFlag reads false until a showcase stores true under the same key, which makes
        // firstVisit true.
        firstVisit = !AppPreferences.getFlag(getApplicationContext(), ConversationActivity.class.getSimpleName());

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("CONTACT")) {
                contact = intent.getParcelableExtra("CONTACT");
            }
            if (intent.hasExtra("CONVERSATION")) {
                messages = intent.getParcelableArrayListExtra("CONVERSATION");
            }
        }

        // Every later step reads contact, so without one the screen closes and returns before any
        // view is touched.
        if (contact == null) {
            finish();
            return;
        }
        // Created before the views get listeners, so click and long-click handlers always find a
        // list.
        selectedMessages = new ArrayList<>();

        initViews();

        bindContact();

        // Groups bind the list from setupGroupChat once members load; one-to-one chats bind it at
        // once.
        if (contact.isGroup()) {
            setupGroupChat();
        } else {
            bindMessageList();
        }
        // Opening the chat resets the stored unread count through the repository, but only when it
        // is above zero, which avoids a needless write.
        if (contact.getUnreadCount() > 0) {
            setUnreadCount(0);
        }

        // On a first visit a "today" date divider is saved. It reaches the screen through the
        // conversation observer, and the tutorial then points at the placeholder container for it.
        if (firstVisit) {
            Message2 message2 = createMessage();
            message2.setData(getString(R.string.today).toUpperCase());
            message2.setTimestamp(new Date(System.currentTimeMillis()));
            message2.setSender(Message2.MessageDirection.DATE);
            saveMessage(message2);
            showDateDividerShowcase();
        }
        // Subscribes to global refresh events. onDestroy removes the observer, so the singleton
        // does not keep a reference to a finished activity.
        RefreshObservable.getInstance().addObserver(this);
    }

    private void initViews() {
        rootView = (RelativeLayout) findViewById(R.id.rootView);
        nameText = (CustomTextView) findViewById(R.id.tvName);
        statusText = (CustomTextView) findViewById(R.id.tvOnlineStatus);
        profilePic = (CircleImageView) findViewById(R.id.civProfilePic);
        messageList = (RecyclerView) findViewById(R.id.rvConversation);
        messageInput = (CustomEditText) findViewById(R.id.etMessage);
        sendIncomingButton = (ImageButton) findViewById(R.id.ibSendIncoming);
        sendOutgoingButton = (ImageButton) findViewById(R.id.ibSendOutGoing);
        dummySizeLayout = (SizeRelativeLayout) findViewById(R.id.rlDummySize);
        editToolBar = (RelativeLayout) findViewById(R.id.rlEditToolBar);
        selectedCountText = (CustomTextView) findViewById(R.id.tvMarkCount);
        wallpaperView = (ImageView) findViewById(R.id.ivWallpaper);
        progressLayout = (RelativeLayout) findViewById(R.id.rlProgress);
        attachButton = (ImageButton) findViewById(R.id.btAttach);
        mediaButton = (ImageButton) findViewById(R.id.btMedia);
        tutorialDateContainer = findViewById(R.id.rlDummyDateContainerForTutorial);


        // The value is three density units negated, plus one. With a density value of 2 this gives
        // -6 + 1 = -5, which is handed to the adapter's bottom-spacing decoration.
        int removeSpace = (-3 * AppUtils.getDensity(getApplicationContext())) + 1;
        ConversationAdapter.BottomSpacingDecoration decoration = new ConversationAdapter.BottomSpacingDecoration(removeSpace);
        messageList.addItemDecoration(decoration);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        messageList.setLayoutManager(layoutManager);

        // Switches the input row between text mode and voice mode. With text, the attach and
        // camera buttons hide and the main button shows the send icon. With empty text they come
        // back and the main button shows the mic, which is why onClick treats an empty-input tap
        // on it as "record audio".
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (!TextUtils.isEmpty(charSequence)) {
                    attachButton.setVisibility(View.GONE);
                    mediaButton.setVisibility(View.GONE);

                    // The button that sends text as a received message is shown only when
                    // NoAdsManager does not report ad-free; otherwise it stays hidden even with
                    // text present.
                    if (!NoAdsManager.getInstance().isAdFree(ConversationActivity.this.getApplicationContext())) {
                        sendIncomingButton.setVisibility(View.VISIBLE);
                        // The receive-message tutorial runs on the first character typed during a
                        // first visit. Clearing firstVisit here stops it from firing again on
                        // later keystrokes in this session.
                        if (firstVisit) {
                            firstVisit = false;
                            showReceiveShowcase(400L);
                        }
                    } else {
                        sendIncomingButton.setVisibility(View.GONE);
                    }
                    sendOutgoingButton.setImageResource(R.drawable.input_send);
                } else {
                    sendIncomingButton.setVisibility(View.GONE);
                    attachButton.setVisibility(View.VISIBLE);
                    mediaButton.setVisibility(View.VISIBLE);
                    sendOutgoingButton.setImageResource(R.drawable.ic_mic_white_24dp);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Every clickable control below goes to the single onClick, which dispatches on the view
        // id.
        sendOutgoingButton.setOnClickListener(this);
        sendIncomingButton.setOnClickListener(this);
        findViewById(R.id.emojiButton).setOnClickListener(this);
        findViewById(R.id.ibBack).setOnClickListener(this);
        findViewById(R.id.ibMore).setOnClickListener(this);
        profilePic.setOnClickListener(this);
        findViewById(R.id.ibEditBack).setOnClickListener(this);
        findViewById(R.id.ibEdit).setOnClickListener(this);
        findViewById(R.id.ibDelete).setOnClickListener(this);
        findViewById(R.id.rlProfilePicContainer).setOnClickListener(this);
        findViewById(R.id.rlNameInnerContainer).setOnClickListener(this);
        attachButton.setOnClickListener(this);
        mediaButton.setOnClickListener(this);
        findViewById(R.id.ibCall).setOnClickListener(this);
        findViewById(R.id.ibVideo).setOnClickListener(this);

        // The size can arrive before or after the adapter exists, so the null check guards the
        // early case and bindMessageList copies listWidth when the adapter is built.
        dummySizeLayout.setSizeChangedListener(new SizeRelativeLayout.SizeChangedListener() {
            @Override
            public void onSizeChanged(int width, int height) {
                listWidth = width;
                if (adapter != null) {
                    adapter.setListWidth(listWidth);
                }
            }
        });

        // The emoji popup is anchored to the root layout and types into messageInput; the emoji
        // button toggles it through EmojiHelper.
        emojiPopup = EmojiPopup.Builder.fromRootView(rootView).build(messageInput);
    }

    /**
     * Group chat setup (isGroup() true): hides call buttons and loads members
     * before the message list is bound.
     */
    private void setupGroupChat() {
        statusText.setText(R.string.tap_here_for_group_info);
        statusText.setVisibility(View.VISIBLE);
        findViewById(R.id.ibCall).setVisibility(View.GONE);
        findViewById(R.id.ibVideo).setVisibility(View.GONE);
        // The map is created before the observer is registered, so showGroupMembers always has a
        // map to fill.
        groupMembers = new LongSparseArray<>();
        // The observer is tied to this activity's lifecycle, and each emitted member list goes to
        // showGroupMembers.
        AppRepository.GroupMemberRepository.getGroupMembers(getApplicationContext(), contact.getId()).observe(this, new android.arch.lifecycle.Observer<List<GroupMember>>() {
            @Override
            public void onChanged(List<GroupMember> groupMembers) {
                showGroupMembers(groupMembers);
            }
        });
    }

    private void showGroupMembers(final List<GroupMember> members) {
        // The body is forced onto the UI thread because it changes views and then binds the list.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (members != null) {
                    StringBuilder namesBuilder = new StringBuilder();
                    // Every member goes into the map, but only the first ten names are joined into
                    // the header text.
                    int maxCount = 10;
                    for (GroupMember member : members) {
                        groupMembers.put(member.getId(), member);
                        if (maxCount > 0) {
                            namesBuilder.append(member.getName());
                            namesBuilder.append(", ");
                            maxCount--;
                        }
                    }
                    // Drops the trailing separator, so "Ann, Bob, " becomes "Ann, Bob". An empty
                    // builder gives an empty string, which hides the status line.
                    final String names = namesBuilder.length() > 0 ? namesBuilder.substring(0, namesBuilder.length() - 2) : "";
                    // The delay is the current statusDelayMs: 3000 ms the first time, then 0 once
                    // the runnable has set it.
                    statusText.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (statusText != null) {
                                    statusText.setText(names);
                                    if (!TextUtils.isEmpty(names)) {
                                        statusText.setVisibility(View.VISIBLE);
                                    } else {
                                        statusText.setVisibility(View.GONE);
                                    }
                                }
                                statusDelayMs = 0;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, statusDelayMs);
                }
                // Binding waits until members are stored so the adapter gets a filled map. It runs
                // on every emission, including a null list, in which case the map stays as it was.
                bindMessageList();
            }
        });
    }

    private void bindMessageList() {
        // When the intent had no conversation extra, an empty list is made so the adapter and the
        // in-place refills have an object to share.
        if (messages == null) {
            messages = new ArrayList<>();
        }
        // The adapter gets the same list and member map objects this activity changes later, so a
        // notify is enough to show updates.
        adapter = new ConversationAdapter(messages, contact, groupMembers, ConversationActivity.this, ConversationActivity.this);
        adapter.setListWidth(listWidth);
        messageList.setAdapter(adapter);

        // Each delivery replaces the list contents with the stored rows for this contact id. The
        // scroll to the end happens only when scrollPending was set before that delivery.
        AppRepository.getConversations(contact.getId(), getApplicationContext()).observe(this, new android.arch.lifecycle.Observer<List<Message2>>() {
            @Override
            public void onChanged(List<Message2> newMessages) {
                if (newMessages != null) {
                    messages.clear();
                    messages.addAll(newMessages);
                    refreshMessages(scrollPending);
                    scrollPending = false;
                }
                // The loading overlay is hidden after any delivery, even a null one, so the screen
                // never stays stuck behind it.
                progressLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        progressLayout.setVisibility(View.GONE);
                    }
                });

            }
        });
    }

    private void refreshMessages(final boolean scrollToEnd) {
        if (adapter != null && messageList != null) {
            // The refresh is posted so it runs on the UI thread after current work. Any exception
            // from the notify or the scroll is caught and printed rather than thrown.
            messageList.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        adapter.notifyDataSetChanged();
                        if (scrollToEnd) {
                            // Scrolls to the last index of the shared list, which is the newest
                            // message in the order the repository returned.
                            messageList.smoothScrollToPosition(messages.size() - 1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void showDateDividerShowcase() {
        try {
            // Highlights the placeholder date container and then stores the flag, so later visits
            // are no longer first visits.
            TutorialOverlay.getInstance().showTarget(this, tutorialDateContainer, getString(R.string.showcase_title_conversation_edit_date_divider), "", true, false, true, this);
            AppPreferences.setFlag(getApplicationContext(), ConversationActivity.class.getSimpleName(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showReceiveShowcase(long delay) {
        try {
            // The overlay is shown after the given delay. The flag below is stored at once, not
            // when the overlay actually appears.
            sendIncomingButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        TutorialOverlay.getInstance().showTarget(ConversationActivity.this, sendIncomingButton, getString(R.string.showcase_title_conversation_receive_message), "", true, false, false, ConversationActivity.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, delay);
            AppPreferences.setFlag(getApplicationContext(), ConversationActivity.class.getSimpleName(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindContact() {
        nameText.setText(contact.getName());
        String status = contact.localizedStatus(getApplicationContext());
        // The status line appears only when the presence state is not NONE and the localized text
        // is non-empty; otherwise it is cleared and hidden. Setting it selected affects only how
        // TextView renders it (for example marquee), not its content.
        if (contact.getState() != UserPresence.PresenceType.NONE && !TextUtils.isEmpty(status)) {
            statusText.setText(status);
            statusText.setVisibility(View.VISIBLE);
            statusText.setSelected(true);
        } else {
            statusText.setText("");
            statusText.setVisibility(View.GONE);
        }
        // The avatar URL is mapped to a cached local file. An empty URL or an empty local path
        // both fall back to the default picture.
        String photoUrl = contact.getAvatarUrl();
        if (!TextUtils.isEmpty(photoUrl)) {
            String localPath = MediaCache.getInstance().getFilePath(photoUrl, null, MediaCache.MediaType.PROFILE);
            if (!TextUtils.isEmpty(localPath)) {
                // NO_CACHE makes Picasso skip its memory cache lookup, so a photo replaced at the
                // same file path is read again from disk. The image is resized to 150 by 150
                // before display.
                Picasso.with(profilePic.getContext())
                        .load(new File(localPath))
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .resize(150, 150)
                        .placeholder(R.drawable.default_user)
                        .into(profilePic);
                // The border is removed only when a real photo is loaded; the default picture
                // keeps its border.
                profilePic.setBorderWidth(0);
            } else {
                profilePic.setImageResource(R.drawable.default_user);
            }
        } else {
            profilePic.setImageResource(R.drawable.default_user);
        }

        // The stock background is set first so something shows while a custom wallpaper loads or
        // when the default-wallpaper file is missing.
        wallpaperView.setImageResource(R.drawable.background);
        if (!TextUtils.isEmpty(contact.getWallpaper())) {
            MediaCache.displayImageResized(contact.getWallpaper(), String.valueOf(contact.getId()), MediaCache.MediaType.MEDIA, R.drawable.background, wallpaperView, false);
        } else {
            loadDefaultWallpaper();
        }
    }

    private void loadDefaultWallpaper() {
        try {
            // Without storage read permission no file is read and the stock background stays.
            boolean hasPermission = PermissionHelper.getInstance().hasReadStoragePermission(getApplicationContext());
            if (hasPermission) {
                String wallpaperPath = MediaCache.getInstance().getFilePath("wallpaper.png", null, MediaCache.MediaType.MEDIA);
                if (!TextUtils.isEmpty(wallpaperPath)) {
                    File wallpaperFile = new File(wallpaperPath);
                    // The file must exist and be longer than 50 bytes. A 0-byte or other tiny file
                    // is ignored and the stock background remains.
                    if (wallpaperFile.exists() && wallpaperFile.length() > 50) {
                        // Clearing the image first resets the view's stored URI; ImageView skips
                        // setImageURI when given the same URI it already holds, so this forces the
                        // file to be read again.
                        wallpaperView.setImageBitmap(null);
                        wallpaperView.setImageURI(Uri.parse(wallpaperPath));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // The keyboard is hidden for every control except the two send buttons, so the user can
        // keep typing after sending.
        if (view.getId() != R.id.ibSendOutGoing && view.getId() != R.id.ibSendIncoming) {
            AppUtils.hideKeyboard(this, view);
        }
        switch (view.getId()) {
            case R.id.ibBack:
            // A tap on the avatar itself closes the screen, while a tap on its container or the
            // name opens the contact editor.
            case R.id.civProfilePic:
                finish();
                break;
            case R.id.rlProfilePicContainer:
            case R.id.rlNameInnerContainer:
                openContactEditor(contact);
                break;
            case R.id.ibVideo:
                showUnlockDialog();
                break;
            case R.id.ibCall:
                startCall();
                break;
            case R.id.ibMore:
                showMoreMenu(view);
                break;
            case R.id.ibEditBack:
                clearSelection();
                break;
            case R.id.ibEdit:
                // A popup is built from the edit menu resource with icons forced visible. Its
                // callback returns false for items it does not handle.
                final MenuBuilder menuBuilder = new MenuBuilder(this);
                MenuInflater inflater = new MenuInflater(this);
                inflater.inflate(R.menu.edit_conversation_menu, menuBuilder);
                MenuPopupHelper menuPopup = new MenuPopupHelper(this, menuBuilder, view);
                menuPopup.setForceShowIcon(true);
                menuBuilder.setCallback(new MenuBuilder.Callback() {
                    @Override
                    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                        boolean result = true;
                        switch (item.getItemId()) {
                            case R.id.optEditTime:
                                Calendar calendar = Calendar.getInstance();
                                // The time picker starts at the timestamp of the most recently
                                // selected message, or at the current time when nothing is
                                // selected, and uses 24-hour mode.
                                if (selectedMessages.size() > 0) {
                                    calendar.setTime(selectedMessages.get(selectedMessages.size() - 1).getTimestamp());
                                }
                                new SafeTimePickerDialog(ConversationActivity.this, ConversationActivity.this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
                                break;
                            case R.id.optEditDeliveryStatus:
                                // Option 2 is the value onStatusSelected checks before applying a
                                // status to the selection.
                                ConversationStatusDialog.newInstance(2, ConversationActivity.this, true).show(getSupportFragmentManager(), ConversationStatusDialog.class.getSimpleName());
                                break;
                            default:
                                result = false;
                                break;
                        }
                        return result;
                    }

                    @Override
                    public void onMenuModeChange(MenuBuilder menu) {
                    }
                });

                menuPopup.show();
                break;
            case R.id.ibDelete:
                confirmDelete();
                break;
            case R.id.emojiButton:
                EmojiHelper.toggleEmojiPopup(this, emojiPopup, rootView, messageInput);
                break;
            case R.id.btAttach:
                openAttachmentPicker(true);
                break;
            case R.id.btMedia:
                openCamera(true);
                break;
            // Sends the typed text as a received message. Clearing the input then lets the text
            // watcher restore the mic state.
            case R.id.ibSendIncoming:
                if (!TextUtils.isEmpty(messageInput.getText())) {
                    sendText(messageInput.getText().toString(), false);
                    messageInput.setText("");
                }
                break;
            case R.id.ibSendOutGoing:
                if (!TextUtils.isEmpty(messageInput.getText())) {
                    sendText(messageInput.getText().toString(), true);
                    messageInput.setText("");
                } else {
                    showAudioDialog(null);
                }
                break;
            // Message rows carry their Message2 in the view tag. While a selection exists, a tap
            // toggles the row. With no selection, audio and music rows open the audio dialog and
            // all other kinds open the edit screen.
            case R.id.rlRoot:
                if (view.getTag() instanceof Message2) {
                    Message2 tag = (Message2) view.getTag();
                    boolean selected = toggleSelection(tag, false);
                    if (selected) {
                        adapter.notifyDataSetChanged();
                        updateSelectionBar();
                    } else {
                        if (tag.getKind() == Message2.MessageKind.AUDIO || tag.getKind() == Message2.MessageKind.MUSIC) {
                            showAudioDialog(tag);
                        } else {
                            openEditScreen(tag);
                        }
                    }
                }
                break;
            // Date divider rows follow the same rule, but a plain tap opens the date editor.
            case R.id.rlConversationDateRoot:
                if (view.getTag() instanceof Message2) {
                    Message2 tag = (Message2) view.getTag();
                    boolean selected = toggleSelection(tag, false);
                    if (selected) {
                        adapter.notifyDataSetChanged();
                        updateSelectionBar();
                    } else {
                        showDateEditor(tag);
                    }
                }
                break;
        }
    }

    private void showUnlockDialog() {
        // The prompt appears only while the no-ads unlock is off; once it is unlocked, the video
        // button does nothing here.
        if (!AdManager.getInstance().isNoAdsUnlocked()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.keep_us_motivated)
                    .setMessage(R.string.watch_a_video)
                    .setPositiveButton(R.string.watch, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            onUnlockConfirmed();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    })
                    .show();
        }
    }

    private void onUnlockConfirmed() {
        showSupportVideo();
        Analytics.logSupportVideo(ConversationActivity.class.getSimpleName(), Analytics.UserAction.CLICK);
    }

    private void showDateEditor(Message2 tag) {
        Date date = tag.getTimestamp();
        // A divider without a timestamp starts the dialog at the current time instead of failing.
        if (date == null) {
            date = new Date(System.currentTimeMillis());
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // The dialog returns its result through onEntityUpdated, which decides between insert and
        // update by the message id.
        DateSelectionDialog dialog = new DateSelectionDialog(ConversationActivity.this, calendar, tag, this);
        dialog.show();
    }

    private void showAudioDialog(Message2 tag) {
        GroupMember groupMember;
        try {
            // A member is looked up only for an existing message in a group. The lookup yields
            // null for unknown ids, and any exception also leaves it null.
            groupMember = tag != null && groupMembers != null ? groupMembers.get(tag.getGroupMemberId()) : null;
        } catch (Exception e) {
            groupMember = null;
            e.printStackTrace();
        }
        ConversationAudioDialog.newInstance(contact, tag, groupMember, 1, this).show(getSupportFragmentManager(), ConversationAudioDialog.class.getSimpleName());
    }

    private void startCall() {
        Bundle params = new Bundle();
        params.putParcelable("CONTACT", contact);
        ActivityNavigator.openCall(this, params);
    }

    private void openCamera(boolean requestPermission) {
        // Camera results come back under 6001. A permission request uses 5003, whose result calls
        // this again with requestPermission false, so a denial does not loop.
        if (PermissionHelper.getInstance().hasCameraAndStorage(getApplicationContext(), true)) {
            // The sub-directory bundle makes the captured file land in this contact's folder.
            ActivityNavigator.openCamera(this, buildSubDirBundle(), 6001);
        } else if (requestPermission) {
            PermissionHelper.getInstance().requestCameraPermission(this, "Permission Required", 5003);
        }
    }

    private void openAttachmentPicker(boolean requestPermission) {
        // Permission code 5002 calls this again with requestPermission false after the user
        // answers the prompt.
        if (PermissionHelper.getInstance().hasReadStoragePermission(getApplicationContext())) {
            ActivityNavigator.openMediaPicker(this, buildSubDirBundle());
        } else if (requestPermission) {
            PermissionHelper.getInstance().requestReadStoragePermission(this, "Permission Required", 5002);
        }
    }

    private void showMoreMenu(View view) {
        final MenuBuilder menuBuilder = new MenuBuilder(this);
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.conversation_options_menu, menuBuilder);
        MenuPopupHelper menuPopup = new MenuPopupHelper(this, menuBuilder, view);
        menuPopup.setForceShowIcon(true);
        menuBuilder.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                boolean result = true;
                switch (item.getItemId()) {
                    case R.id.optTakeSnapshot:
                        // Saves a screenshot and shows a toast. 5004 is the code under which the
                        // permission result retries the save.
                        takeScreenshot(true, 5004, true);
                        break;
                    case R.id.optShareScreen:
                        // The 5005 retry path shares the screenshot once permission is granted.
                        shareScreenshot(true, 5005);
                        break;
                    case R.id.optChangeWallpaper:
                        openWallpaperPicker(true);
                        break;
                    case R.id.optDefaultWallpaper:
                        resetWallpaper();
                        break;
                    case R.id.optSettings:
                        Intent intent = new Intent(ConversationActivity.this, SettingsActivity.class);
                        // A settings result of RESULT_OK (6007) rebinds the header so changed
                        // options take effect.
                        startActivityForResult(intent, 6007);
                        break;
                    case R.id.optAddDateDivider:
                        // The new divider is not saved here. The date dialog's callback inserts
                        // it, because a message not yet stored takes the insert branch.
                        Message2 message2 = createMessage();
                        message2.setTimestamp(new Date(System.currentTimeMillis()));
                        message2.setSender(Message2.MessageDirection.DATE);
                        showDateEditor(message2);
                        break;
                    case R.id.optSetUnreadCount:
                        showUnreadPicker();
                        break;
                    default:
                        result = false;
                        break;
                }
                return result;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {

            }
        });

        menuPopup.show();
    }

    private void showUnreadPicker() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle("Unread Count");
        // The items are the strings "0" to "99", so the tapped index is also the count stored.
        String[] countList = new String[100];
        for (int i = 0; i < countList.length; i++) {
            countList[i] = String.valueOf(i);
        }
        builder.setItems(countList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                setUnreadCount(which);
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    private void setUnreadCount(int count) {
        // The count is written to the contact object and then persisted through the repository.
        contact.setUnreadCount(count);
        AppRepository.updateContact(getApplicationContext(), contact);
    }

    private void shareScreenshot(boolean requestPermission, int requestCode) {
        // No toast is shown here. A null path, from a failed save or a missing permission, skips
        // sharing, and the 5005 permission result retries.
        String localPath = takeScreenshot(requestPermission, requestCode, false);
        if (!TextUtils.isEmpty(localPath)) {
            ShareActivity.start(this, localPath, Analytics.ScreenSource.CONVERSATION.getValue());
        }
    }

    /**
     * Returns the saved path, or null when saving failed or permission is missing; showToast
     * controls the toast.
     */
    private String takeScreenshot(boolean requestPermission, int requestCode, boolean showToast) {
        // Storage permission gates the save. Without it the request uses the caller's code, so the
        // permission result can repeat the same action.
        if (PermissionHelper.getInstance().hasReadStoragePermission(getApplicationContext())) {
            String savedFilePath = AppLinkUtils.saveScreenshot(this);
            if (!TextUtils.isEmpty(savedFilePath)) {
                if (showToast) {
                    Logger.showToast(getApplicationContext(), getString(R.string.screenshot_saved) + ": " + savedFilePath);
                }
                return savedFilePath;
            } else {
                if (showToast) {
                    Logger.showToast(getApplicationContext(), getString(R.string.screenshot_failed));
                }
            }
        } else if (requestPermission) {
            PermissionHelper.getInstance().requestReadStoragePermission(this, "Permission Required", requestCode);
        }
        return null;
    }

    private void openWallpaperPicker(boolean requestPermission) {
        if (PermissionHelper.getInstance().hasReadStoragePermission(getApplicationContext())) {
            // The IS_WALLPAPER flag in the bundle is what onActivityResult checks to treat the
            // picked image as a wallpaper instead of a message.
            ActivityNavigator.openMediaPicker(this, buildWallpaperBundle());
        } else if (requestPermission) {
            PermissionHelper.getInstance().requestReadStoragePermission(this, "Permission Required", 5006);
        }
    }

    private void resetWallpaper() {
        String localPath = contact.getWallpaper();
        if (!TextUtils.isEmpty(localPath)) {
            // A custom wallpaper file is deleted from the contact's folder, and the contact is
            // saved with no wallpaper, before the default is shown.
            MediaCache.getInstance().deleteFileIn(localPath, String.valueOf(contact.getId()), MediaCache.MediaType.MEDIA);
            contact.setWallpaper(null);
            AppRepository.updateContact(getApplicationContext(), contact);
        }
        wallpaperView.setImageResource(R.drawable.background);
        loadDefaultWallpaper();
    }

    private void confirmDelete() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.remove_conversation)
                .setMessage(R.string.are_you_sure)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        deleteSelected();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .show();
    }

    private Bundle buildSubDirBundle() {
        Bundle params = new Bundle();
        // The contact id as a string is the folder name, matching the MediaCache calls elsewhere
        // that pass String.valueOf(contact.getId()).
        params.putString("SUB_DIR", String.valueOf(contact.getId()));
        return params;
    }

    private Bundle buildWallpaperBundle() {
        Bundle bundle = buildSubDirBundle();
        bundle.putBoolean("IS_WALLPAPER", true);
        return bundle;
    }

    /**
     * Neighbours are passed so the editor can show context; the next one is left out for the last
     * position.
     */
    private void openEditScreen(Message2 tag) {
        // indexOf compares with equals. The previous neighbour is added only when position is
        // above 0.
        int position = messages.indexOf(tag);
        Intent intent = new Intent(this, EditConversationActivity.class);
        intent.putExtra("CONVERSATION", tag);
        if (position > 0) {
            intent.putExtra("PREV_CONVERSATION", messages.get(position - 1));
        }
        if (position < messages.size() - 1) {
            intent.putExtra("NEXT_CONVERSATION", messages.get(position + 1));
        }
        if (contact.isGroup()) {
            intent.putExtra("IS_GROUP", true);
            // A sender is attached only for incoming messages in a group, and only when the member
            // is found in the map.
            if (tag.getSender() == Message2.MessageDirection.INCOMING) {
                GroupMember groupMember;
                try {
                    groupMember = groupMembers.get(tag.getGroupMemberId());
                } catch (Exception e) {
                    groupMember = null;
                    e.printStackTrace();
                }
                if (groupMember != null) {
                    intent.putExtra("GROUP_MEMBER", groupMember);
                }
            }
        }
        startActivity(intent);
    }

    private void ensureDateDivider() {
        if (messages == null) {
            messages = new ArrayList<>();
        }
        // An empty conversation first gets a "today" divider. It is added to the local list as
        // well as saved, so markContinuation sees the divider as the last message and a first text
        // after it is not flagged as a continuation.
        if (messages.size() == 0) {
            Message2 message = createMessage();
            message.setData(getString(R.string.today).toUpperCase());
            message.setTimestamp(new Date(System.currentTimeMillis()));
            message.setSender(Message2.MessageDirection.DATE);
            messages.add(message);
            saveMessage(message);
        }
    }

    private void sendText(String text, boolean outgoing) {
        if (messages == null) {
            messages = new ArrayList<>();
        }
        // Set before saving so the delivery that brings this message back scrolls to it.
        scrollPending = true;
        ensureDateDivider();
        Message2 message = createMessage();
        message.setData(text);
        message.setStatus(Message2.MessageStatus.SEEN);
        message.setTimestamp(new Date(System.currentTimeMillis()));
        message.setSender(outgoing ? Message2.MessageDirection.OUTGOING : Message2.MessageDirection.INCOMING);
        // An incoming message in a group needs a sender. The member dialog returns through
        // onMemberPicked, which flags and saves the message, so nothing is saved here on that
        // path.
        if (!outgoing && contact.isGroup()) {
            GroupMembersDialog.newInstance(1, message, false, this).show(getSupportFragmentManager(), GroupMembersDialog.class.getSimpleName());
        } else {
            // -1 marks a message with no group member, for outgoing messages and for one-to-one
            // chats.
            message.setGroupMemberId(-1);
            markContinuation(message);
            saveMessage(message);
        }
    }

    // Flags a message that follows one from the same sender
    private void markContinuation(Message2 message2) {
        // Compares only with the last message in the local list, which is the last delivery plus
        // any divider just added. In a one-to-one chat, an outgoing message after an outgoing one
        // is flagged; one after a date divider is not, because the directions differ. In a group,
        // outgoing messages need only the same direction, while incoming ones also need the same
        // member id.
        if (messages.size() > 0) {
            Message2 lastMessage = messages.get(messages.size() - 1);
            if (contact.isGroup()) {
                if (message2.getSender() == lastMessage.getSender() && (message2.getSender() == Message2.MessageDirection.OUTGOING || message2.getGroupMemberId() == lastMessage.getGroupMemberId())) {
                    message2.setExtended(true);
                }
            } else {
                if (message2.getSender() == lastMessage.getSender()) {
                    message2.setExtended(true);
                }
            }
        }
    }

    private void saveMessage(Message2 message) {
        // Only persists the message; the screen updates when the conversation observer delivers
        // the stored list.
        AppRepository.saveConversation(getApplicationContext(), message);
    }

    public Message2 createMessage() {
        Message2 message = new Message2();
        // Every message created here belongs to the current contact, which is what places it in
        // this conversation's query.
        message.setRefContactId(contact.getId());
        return message;
    }

    @Override
    public boolean onLongClick(View view) {
        Message2 tag = (Message2) view.getTag();
        if (tag != null) {
            // force starts a selection even when nothing is selected yet; a long press on a
            // selected row deselects it instead.
            toggleSelection(tag, true);
            adapter.notifyDataSetChanged();
            // The toolbar is updated only when the count has just become 0 or 1, which is when it
            // must appear or disappear; toggleSelection has already updated the count text.
            if (selectedMessages.size() == 0 || selectedMessages.size() == 1) {
                updateSelectionBar();
            }
        }
        // Returning true consumes the event, so the click listener does not undo the selection.
        return true;
    }

    private void clearSelection() {
        // Each message's own flag is reset, because the adapter draws selection from the message
        // and not from this list.
        for (Message2 message2 : selectedMessages) {
            message2.setSelected(false);
        }
        selectedMessages.clear();
        updateSelectionBar();
        // Refreshes with the pending scroll state so the cleared highlights are redrawn.
        refreshMessages(scrollPending);
    }

    @Override
    public void onBackPressed() {
        // Back leaves selection mode first and closes the screen only when no toolbar is showing.
        if (editToolBar.getVisibility() == View.VISIBLE) {
            clearSelection();
        } else {
            super.onBackPressed();
        }
    }

    // Returns false when the tap is not handled as a selection change
    private boolean toggleSelection(Message2 tag, boolean force) {
        // Returns true when the tap deselected or selected a message. It returns false for a null
        // tag, or when nothing is selected and force is off, which lets a plain tap fall through
        // to open an editor.
        boolean result = true;
        if (tag != null) {
            if (tag.isSelected()) {
                tag.setSelected(false);
                selectedMessages.remove(tag);
            } else if (selectedMessages.size() > 0 || force) {
                tag.setSelected(true);
                selectedMessages.add(tag);
            } else {
                result = false;
            }
            // The count text is updated on every handled toggle, whether or not the toolbar is
            // visible.
            selectedCountText.setText(String.valueOf(selectedMessages.size()));
        } else {
            result = false;
        }
        return result;
    }

    private void updateSelectionBar() {
        if (selectedMessages.size() > 0) {
            selectedCountText.setText(String.valueOf(selectedMessages.size()));
            editToolBar.setVisibility(View.VISIBLE);
        } else {
            editToolBar.setVisibility(View.GONE);
        }
    }

    /**
     * Each selected message is removed from the local list first, so updateContinuationFlags
     * recomputes over only the remaining ones. Images and videos are collected so their files can
     * be deleted after the rows.
     */
    private void deleteSelected() {
        ArrayList<Message2> mediaMessages = new ArrayList<>();
        for (Message2 m : selectedMessages) {
            messages.remove(m);
            if (m.getKind() == Message2.MessageKind.IMAGE || m.getKind() == Message2.MessageKind.VIDEO) {
                mediaMessages.add(m);
            }
        }
        ArrayList<Message2> deletedMessages = new ArrayList<>();
        // A copy goes to the repository because selectedMessages is cleared a few steps below.
        deletedMessages.addAll(selectedMessages);
        AppRepository.deleteConversations(getApplicationContext(), deletedMessages);
        updateContinuationFlags();
        adapter.notifyDataSetChanged();
        selectedMessages.clear();
        updateSelectionBar();

        MediaCache.deleteMessagesMedia(mediaMessages, contact.getId());
    }

    // Recomputes the same-sender flags of the remaining messages and stores the changed ones
    private void updateContinuationFlags() {
        // An empty list has nothing to recompute, and the loop below starts from index 0.
        if (messages.size() == 0) {
            return;
        }
        // Only messages whose flag actually changes are collected, so the write below touches just
        // those rows.
        ArrayList<Message2> modifiedList = new ArrayList<>();
        Message2 previousMessage = messages.get(0);
        try {
            if (!contact.isGroup()) {
                // One-to-one rule: a message is a continuation exactly when the one before it has
                // the same direction. For DATE, OUT, OUT, IN, only the second OUT ends up flagged.
                for (int i = 1; i < messages.size(); i++) {
                    Message2 currentMessage = messages.get(i);
                    if (currentMessage.getSender() == previousMessage.getSender()) {
                        if (!currentMessage.isExtended()) {
                            currentMessage.setExtended(true);
                            modifiedList.add(currentMessage);
                        }
                    } else {
                        if (currentMessage.isExtended()) {
                            currentMessage.setExtended(false);
                            modifiedList.add(currentMessage);
                        }
                    }
                    previousMessage = currentMessage;
                }
            } else {
                // In groups, two outgoing messages in a row always form a continuation, while
                // incoming messages need the same direction and the same member found in the map.
                // Unknown members therefore break a run, and without a member map nothing changes.
                if (groupMembers != null) {
                    GroupMember previousMember = groupMembers.get(previousMessage.getGroupMemberId());
                    for (int i = 1; i < messages.size(); i++) {
                        Message2 currentMessage = messages.get(i);
                        // A null entry is skipped by carrying the previous message forward as the
                        // comparison point.
                        if (currentMessage == null) {
                            currentMessage = previousMessage;
                        } else {
                            GroupMember currentMember = groupMembers.get(currentMessage.getGroupMemberId());
                            if (currentMessage.getSender() == Message2.MessageDirection.OUTGOING && previousMessage.getSender() == Message2.MessageDirection.OUTGOING) {
                                if (!currentMessage.isExtended()) {
                                    currentMessage.setExtended(true);
                                    modifiedList.add(currentMessage);
                                }
                                previousMember = groupMembers.get(currentMessage.getGroupMemberId());
                            } else if (currentMessage.getSender() == previousMessage.getSender() &&
                                    previousMember != null && currentMember != null && currentMember.getId() == previousMember.getId()) {
                                if (!currentMessage.isExtended()) {
                                    currentMessage.setExtended(true);
                                    modifiedList.add(currentMessage);
                                }
                                previousMember = groupMembers.get(currentMessage.getGroupMemberId());
                            } else {
                                if (currentMessage.isExtended()) {
                                    currentMessage.setExtended(false);
                                    modifiedList.add(currentMessage);
                                }
                                previousMember = groupMembers.get(currentMessage.getGroupMemberId());
                            }
                        }
                        previousMessage = currentMessage;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Persists only the rows whose flags changed, and only when there is at least one.
        if (modifiedList.size() > 0) {
            AppRepository.updateConversations(getApplicationContext(), modifiedList);
        }
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        // The calendar starts at now, so each selected message gets today's date and the current
        // seconds, with the picked hour and minute.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        for (Message2 message : selectedMessages) {
            message.setTimestamp(calendar.getTime());
            message.setSelected(false);
        }
        // Copied before selectedMessages is cleared, so the repository keeps its own list.
        ArrayList<Message2> queuedMessages = new ArrayList<>();
        queuedMessages.addAll(selectedMessages);
        AppRepository.updateConversations(getApplicationContext(), queuedMessages);
        selectedMessages.clear();
        updateSelectionBar();
    }

    @Override
    public void onStatusSelected(int option, Message2.MessageStatus status) {
        // Option 2 is the value the edit menu passes when opening the status dialog; other options
        // are ignored here.
        if (option == 2) {
            for (Message2 message : selectedMessages) {
                message.setStatus(status);
                message.setSelected(false);
            }
            ArrayList<Message2> queuedMessages = new ArrayList<>();
            queuedMessages.addAll(selectedMessages);
            AppRepository.updateConversations(getApplicationContext(), queuedMessages);
            selectedMessages.clear();
            updateSelectionBar();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each code re-runs its action with requestPermission false, so the action proceeds if
        // permission was granted and stops silently if not.
        switch (requestCode) {
            case 5003:
                openCamera(false);
                break;
            case 5002:
                openAttachmentPicker(false);
                break;
            case 5004:
                takeScreenshot(false, 5004, true);
                break;
            case 5005:
                shareScreenshot(false, 5005);
                break;
            case 5006:
                openWallpaperPicker(false);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Camera (6001) and picker (6003) results are handled together. A result carrying
            // IS_WALLPAPER true sets the wallpaper; any other result becomes a media message.
            case 6003:
            case 6001:
                if (resultCode == RESULT_OK) {
                    if (data != null && data.getBooleanExtra("IS_WALLPAPER", false)) {
                        applyWallpaperResult(data);
                    } else {
                        handleMediaResult(data);
                    }
                }
                break;
            // The editor returns the updated contact. The header and adapter take the new contact
            // and scroll to the end now, and scrollPending is cleared so the next delivery does
            // not scroll again.
            case 6005:
                if (resultCode == RESULT_OK && data != null && data.hasExtra("CONTACT")) {
                    UserPresence newContact = data.getParcelableExtra("CONTACT");
                    if (newContact != null) {
                        this.contact = newContact;
                        bindContact();
                        if (adapter != null) {
                            adapter.updateContact(this.contact);
                            scrollPending = false;
                            refreshMessages(true);
                        }
                    }
                }
                break;
            // On RESULT_OK from settings only the header and wallpaper are rebound.
            case 6007:
                if (resultCode == RESULT_OK) {
                    bindContact();
                }
                break;
        }
    }

    private void handleMediaResult(Intent data) {
        String mediaName = data.getStringExtra("IMAGE_NAME");
        String text = data.getStringExtra("IMAGE_CAPTION");
        MediaPickerActivity.MediaType mediaType = (MediaPickerActivity.MediaType) data.getSerializableExtra("IMAGE_TYPE");
        // A message is sent only when both the file name and the media type are present; the
        // caption may be null.
        if (mediaName != null && mediaType != null) {
            sendMedia(mediaName, text, mediaType);
        }
    }

    private void applyWallpaperResult(Intent data) {
        String imageName = data.getStringExtra("IMAGE_NAME");
        if (imageName != null) {
            // The old custom wallpaper file is deleted before the new name is stored, so only one
            // wallpaper file per contact stays in use.
            if (!TextUtils.isEmpty(contact.getWallpaper())) {
                MediaCache.getInstance().deleteFileIn(contact.getWallpaper(), String.valueOf(contact.getId()), MediaCache.MediaType.MEDIA);
            }
            contact.setWallpaper(imageName);
            MediaCache.displayImageResized(imageName, String.valueOf(contact.getId()), MediaCache.MediaType.MEDIA, R.drawable.background, wallpaperView, false);
            AppRepository.updateContact(getApplicationContext(), contact);
        }
    }

    private void sendMedia(String mediaName, String text, MediaPickerActivity.MediaType mediaType) {
        // Media messages follow the same order as text: mark a pending scroll, ensure a leading
        // divider, build, then flag and save once a sender is known.
        scrollPending = true;

        ensureDateDivider();
        final Message2 message2 = createMessage();
        // The kind is derived from the picker's media type, and the picked file name is stored as
        // the image URL.
        message2.setKind(Message2.MessageKind.fromMediaType(mediaType));
        message2.setImageUrl(mediaName);
        message2.setData(text);
        message2.setStatus(Message2.MessageStatus.SEEN);
        message2.setTimestamp(new Date(System.currentTimeMillis()));

        // One-to-one chats ask whether the media came from the friend or from the user. The dialog
        // cannot be cancelled, so one of the two buttons always flags and saves the message.
        if (!contact.isGroup()) {
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(getString(R.string.from_who))
                    .setCancelable(false)
                    .setNegativeButton(getString(R.string.my_friend), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            message2.setSender(Message2.MessageDirection.INCOMING);
                            markContinuation(message2);
                            saveMessage(message2);
                        }
                    }).setPositiveButton(getString(R.string.me), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    message2.setSender(Message2.MessageDirection.OUTGOING);
                    markContinuation(message2);
                    saveMessage(message2);
                }
            }).create().show();
        } else {
            pickGroupSender(message2);
        }
    }

    private void pickGroupSender(final Message2 message) {
        // Option 1 with this message; the chosen sender comes back through onMemberPicked.
        GroupMembersDialog.newInstance(1, message, true, this).show(getSupportFragmentManager(), GroupMembersDialog.class.getSimpleName());
    }

    @Override
    public void onMemberPicked(int option, GroupMember groupMember, Message2 message) {
        if (groupMember != null) {
            // A member with id -1 stands for the user, so the message becomes outgoing. Any other
            // member makes it incoming and records that member's id. A null member saves nothing.
            if (groupMember.getId() == -1) {
                message.setSender(Message2.MessageDirection.OUTGOING);
            } else {
                message.setSender(Message2.MessageDirection.INCOMING);
                message.setGroupMemberId(groupMember.getId());
            }
            markContinuation(message);
            saveMessage(message);
        }
    }

    @Override
    public void onAudioSaved(int option, Message2 message) {
        if (message != null) {
            scrollPending = true;
            // The divider is ensured before the continuation check, so a first audio message after
            // it is compared with the divider.
            ensureDateDivider();
            // id 0 marks a new message still being added; otherwise an existing one was
            // edited and all flags are recomputed.
            if (message.getId() == 0) {
                markContinuation(message);
            } else {
                updateContinuationFlags();
            }
            saveMessage(message);
        }
    }

    @Override
    public void onEntityUpdated(Message2 tag) {
        if (tag != null) {
            // Same rule: id 0 means a new row to insert, otherwise the row is queued as
            // an update.
            if (tag.getId() == 0) {
                scrollPending = true;
                saveMessage(tag);
            } else {
                ArrayList<Message2> queuedList = new ArrayList<>();
                queuedList.add(tag);
                AppRepository.updateConversations(getApplicationContext(), queuedList);
            }
        }
    }

    private void openContactEditor(UserPresence contact) {
        Intent intent;
        // Both editors get the contact under the same key, and both report back under 6005, where
        // the returned contact is rebound.
        if (!contact.isGroup()) {
            intent = new Intent(this, AddContactActivity.class);
            intent.putExtra("CONTACT", contact);
        } else {
            intent = new Intent(this, AddGroupActivity.class);
            intent.putExtra("CONTACT", contact);
        }
        startActivityForResult(intent, 6005);
    }

    @Override
    protected void onDestroy() {
        // Removes this activity from the global observable before destruction, matching the
        // registration in onCreate.
        RefreshObservable.getInstance().deleteObserver(this);
        super.onDestroy();
    }

    @Override
    public void update(Observable observable, Object o) {
        if (observable instanceof RefreshObservable) {
            // Refresh events only redraw the current list and never scroll.
            refreshMessages(false);
        }
    }

    @Override
    public void onTargetClick(View targetView) {
        try {
            if (targetView == tutorialDateContainer) {
                // A tap on the highlighted placeholder clicks the first list row, but only when it
                // is a date row.
                RecyclerView.ViewHolder vh = messageList.findViewHolderForAdapterPosition(0);
                if (vh instanceof ConversationAdapter.DateViewHolder) {
                    vh.itemView.performClick();
                }
            } else if (targetView == sendIncomingButton) {
                // After the receive-message tutorial, focus goes back to the input so typing can
                // continue.
                messageInput.requestFocus();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTargetLongClick(View targetView) {

    }

    @Override
    public void onTargetCancel(View targetView) {
        try {
            // Cancelling the receive-message tutorial also returns focus to the input.
            if (targetView == sendIncomingButton) {
                messageInput.requestFocus();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onOuterCircleClick(View targetView) {
        try {
            // A tap outside the highlight is treated like a cancel for the receive-message
            // tutorial.
            if (targetView == sendIncomingButton) {
                messageInput.requestFocus();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
