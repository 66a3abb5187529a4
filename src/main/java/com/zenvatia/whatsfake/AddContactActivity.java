/*
 * Lets the user create a new contact, or edit the UserPresence passed in the "CONTACT" extra, by
 * setting a name, a profile image and a presence state (hidden, online, typing, a last-seen time
 * or custom text). onCreate binds the views and listeners, fills the fields from the contact or
 * from defaults, and on first use starts a tutorial overlay that points first at the picture and
 * later at the save button. Saving sends the contact to AppRepository for insert or update and
 * returns it in the result intent. The imageName and previousImageName fields track which picked
 * image files are still needed, so files that are replaced, cleared or abandoned get deleted.
 */
package com.zenvatia.whatsfake;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zenvatia.whatsfake.dialogs.SafeTimePickerDialog;
import com.zenvatia.whatsfake.helpers.Analytics;
import com.zenvatia.whatsfake.helpers.PermissionHelper;
import com.zenvatia.whatsfake.helpers.TutorialOverlay;
import com.zenvatia.whatsfake.room.dao2.AppRepository;
import com.zenvatia.whatsfake.room.entity.UserPresence;
import com.zenvatia.whatsfake.util.ActivityNavigator;
import com.zenvatia.whatsfake.util.AppPreferences;
import com.zenvatia.whatsfake.util.AppUtils;
import com.zenvatia.whatsfake.util.EmojiHelper;
import com.zenvatia.whatsfake.util.Logger;
import com.zenvatia.whatsfake.util.MediaCache;
import com.zenvatia.whatsfake.views.CircleImageView;
import com.zenvatia.whatsfake.views.CustomEditText;
import com.zenvatia.whatsfake.views.CustomTextView;
import com.vanniktech.emoji.EmojiPopup;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class AddContactActivity extends BaseAdActivity implements
        TimePickerDialog.OnTimeSetListener, View.OnClickListener, RadioGroup.OnCheckedChangeListener,
        TutorialOverlay.OverlayListener {

    private CircleImageView profilePic;
    private CustomEditText nameInput;
    private CustomTextView timeText;
    private CustomEditText customInput;
    private TextView saveButton;
    private TextView titleText;
    private RadioButton hideLastSeenButton;
    private RadioGroup lastSeenGroup;
    private RadioButton onlineButton;
    private RadioButton typingButton;
    private RadioButton timeButton;
    private RadioButton customButton;
    private RelativeLayout timeContainer;
    private RelativeLayout customContainer;

    /**
     * Only hour and minute in 24-hour form, used both to parse a stored last-seen status and to
     * format picker results, so a status such as "14:05" round-trips unchanged.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * The inverse of the stored flag for this class; it stays true until a successful save or the
     * first back press.
     */
    private boolean showTutorial;
    /**
     * Image file currently shown and written to the contact on save; null means the default
     * avatar.
     */
    private String imageName;

    /**
     * Only its hour and minute reach the screen; the saved status comes from timeText, not from
     * this calendar.
     */
    private Calendar time;
    private UserPresence contact;

    private EmojiPopup emojiPopup;
    private ViewGroup rootView;
    private ImageButton emojiButton;
    /**
     * File picked earlier in this session; it is deleted when a newer pick replaces it or the
     * image is cleared.
     */
    private String previousImageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTutorial = !AppPreferences.getFlag(getApplicationContext(), AddContactActivity.class.getSimpleName());

        setContentView(R.layout.activity_add_contact);
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("CONTACT")) {
            contact = intent.getParcelableExtra("CONTACT");
        }

        bindViews();
        if (contact != null) {
            fillContactFields();
        } else {
            nameInput.append("User");
        }

        // Still null unless a last-seen status was handled in fillContactFields. After a failed
        // parse, time is already set there, so this block is skipped and the 09:00 text set there
        // stays.
        if(time == null) {
            time = Calendar.getInstance();
            time.set(Calendar.HOUR_OF_DAY, 9);
            time.set(Calendar.MINUTE, 0);
            timeText.setText("09:00");
        }

        if (showTutorial) {
            showProfilePicShowcase();
        }
    }

    private void bindViews() {
        nameInput = (CustomEditText) findViewById(R.id.etName);
        customInput = (CustomEditText) findViewById(R.id.etCustom);
        timeText = (CustomTextView) findViewById(R.id.tvTime);
        saveButton = (TextView) findViewById(R.id.tvSave);
        titleText = (TextView) findViewById(R.id.tvCreateUser);
        profilePic = (CircleImageView) findViewById(R.id.civProfilePic);
        hideLastSeenButton = (RadioButton) findViewById(R.id.rbHideLastSeen);
        lastSeenGroup = (RadioGroup) findViewById(R.id.rgLastSeen);
        onlineButton = (RadioButton) findViewById(R.id.rbOnline);
        typingButton = (RadioButton) findViewById(R.id.rbTyping);
        timeButton = (RadioButton) findViewById(R.id.rbTime);
        customButton = (RadioButton) findViewById(R.id.rbCustom);
        timeContainer = (RelativeLayout) findViewById(R.id.rlTimeContainer);
        customContainer = (RelativeLayout) findViewById(R.id.rlCustomContainer);

        rootView = (ViewGroup) findViewById(R.id.rootView);
        emojiButton = (ImageButton) findViewById(R.id.ibEmojiButton);
        findViewById(R.id.tvAddImage).setOnClickListener(this);
        findViewById(R.id.tvClearImage).setOnClickListener(this);
        findViewById(R.id.ibBack).setOnClickListener(this);
        findViewById(R.id.btEditTime).setOnClickListener(this);

        saveButton.setOnClickListener(this);
        emojiButton.setOnClickListener(this);
        profilePic.setOnClickListener(this);
        lastSeenGroup.setOnCheckedChangeListener(this);

        // Built only after nameInput and rootView are found, since the popup attaches to that root
        // and types into that field.
        emojiPopup = EmojiPopup.Builder.fromRootView(rootView).build(nameInput);
    }

    private void showProfilePicShowcase() {
        try {
            // Deferred to the view's message queue so the overlay runs after onCreate has finished
            // setting up the screen.
            profilePic.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (profilePic != null) {
                            // Passing this activity as listener routes taps on the highlighted
                            // picture to onTargetClick.
                            TutorialOverlay.getInstance().showTarget(AddContactActivity.this, profilePic, getString(R.string.add_image), "", true, false, false, AddContactActivity.this);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showSaveShowcase(long delayMillis){
        try {
            saveButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (saveButton != null) {
                            TutorialOverlay.getInstance().showTarget(AddContactActivity.this, saveButton, getString(R.string.showcase_title_save_conversation), "", true, true, false, AddContactActivity.this);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }, delayMillis);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Needs contact to be non-null and bindViews to have run.
     */
    private void fillContactFields(){
        titleText.setText(getString(R.string.edit_contact));
        if (!TextUtils.isEmpty(contact.getName())) {
            nameInput.append(contact.getName());
        } else {
            nameInput.append("User");
        }
        // Only imageName takes the stored avatar, not previousImageName, so clearing the picture
        // never deletes the stored file; that happens only in saveContact.
        imageName = contact.getAvatarUrl();
        MediaCache.displayImageResized(imageName, null,
                MediaCache.MediaType.PROFILE, R.drawable.default_user, profilePic, true);

        if (contact.getState() == UserPresence.PresenceType.LAST_SEEN) {
            time = Calendar.getInstance();
            try {
                // A status such as "14:05" gives 14:05; text that does not match HH:mm throws
                // ParseException and falls back to the 09:00 text.
                time.setTime(timeFormat.parse(contact.getStatusText()));
                timeText.setText(timeFormat.format(time.getTime()));
            } catch (ParseException e) {
                e.printStackTrace();
                timeText.setText("09:00");
            }
        } else if (contact.getState() == UserPresence.PresenceType.CUSTOM) {
            customInput.setText(contact.getStatusText());
        }

        // Select radio button depending on state
        switch(contact.getState()) {
            case NONE:
                hideLastSeenButton.setChecked(true);
                break;
            case ONLINE:
                onlineButton.setChecked(true);
                break;
            case TYPING:
                typingButton.setChecked(true);
                break;
            case LAST_SEEN:
                timeButton.setChecked(true);
                break;
            case CUSTOM:
                customButton.setChecked(true);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Runs for every click before the action, so the keyboard never stays over a dialog or
        // picker.
        AppUtils.hideKeyboard(this, v);

        switch (v.getId()) {
            case R.id.ibBack:
                onBackPressed();
                break;
            case R.id.tvSave:
                if (saveContact()) {
                    if (showTutorial) {
                        // Recorded only when the save succeeds; an empty name leaves the tutorial
                        // running.
                        AppPreferences.setFlag(getApplicationContext(), AddContactActivity.class.getSimpleName(), true);
                        Analytics.logFirstContact(false);
                    }
                    finish();
                }
                break;
            case R.id.civProfilePic:
            case R.id.tvAddImage:
                // True lets a missing permission trigger a request; the answer comes back through
                // onRequestPermissionsResult with code 5001.
                checkImagePermission(true);
                break;
            case R.id.tvClearImage:
                // A file picked in this session is dropped with it; the stored avatar stays until
                // save.
                if (previousImageName != null) {
                    MediaCache.getInstance().deleteFileInType(previousImageName, MediaCache.MediaType.PROFILE);
                    previousImageName = null;
                }
                imageName = null;
                profilePic.setImageBitmap(null);
                profilePic.setImageResource(R.drawable.default_user);
                break;
            case R.id.ibEmojiButton:
                EmojiHelper.toggleEmojiPopup(this, emojiPopup, rootView, nameInput);
                break;
            case R.id.btEditTime:
                // Opens at the hour and minute currently held in time, in 24-hour mode; the choice
                // arrives in onTimeSet.
                TimePickerDialog timeDialog = new SafeTimePickerDialog(this, this,
                        time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), true);
                timeDialog.show();
                break;
        }
    }

    private void checkImagePermission(boolean request) {
        // Code 6004 is matched in onActivityResult to take the picked file name.
        if (PermissionHelper.getInstance().hasCameraAndStorage(getApplicationContext(), false)) {
            ActivityNavigator.openProfileImagePicker(this, 6004);
        } else if (request) {
            // Passing false from the permission callback re-checks the permission without asking
            // again, so a refusal cannot loop into a new request.
            PermissionHelper.getInstance().requestReadStoragePermission(this, "Permission Required",
                    5001);
        }
    }

    private boolean saveContact(){
        boolean success = false;
        // An empty name is the only case that returns false; the toast explains it and the
        // activity stays open.
        if(TextUtils.isEmpty(nameInput.getText())){
            Logger.showToast(getApplicationContext(), getString(R.string.username_required));
        } else {
            UserPresence savedContact;
            String oldImageName = null;
            if(contact != null){
                // Editing changes the passed-in instance itself, which is then updated and
                // returned.
                savedContact = contact;
                oldImageName = contact.getAvatarUrl();
            } else {
                savedContact = new UserPresence();
            }
            savedContact.setName(nameInput.getText().toString());

            UserPresence.PresenceType state = getCheckedState();
            if (state == UserPresence.PresenceType.LAST_SEEN) {
                // For hidden, online and typing states the earlier status text is left untouched.
                savedContact.setStatusText(timeText.getText().toString());
            } else if (state == UserPresence.PresenceType.CUSTOM) {
                savedContact.setStatusText(customInput.getText().toString());
            }
            savedContact.setState(state);

            savedContact.setAvatarUrl(imageName);

            if(contact == null) {
                AppRepository.insertContact(getApplicationContext(), savedContact);
            } else {
                AppRepository.updateContact(getApplicationContext(), savedContact);
            }

            // The old avatar is deleted only after the write and only if it changed; with old
            // "a.jpg" and imageName null (cleared), equals fails and "a.jpg" is deleted.
            if (oldImageName != null && !oldImageName.equals(imageName)) {
                MediaCache.getInstance().deleteFileInType(oldImageName, MediaCache.MediaType.PROFILE);
            }

            // The caller gets the saved contact back under the same "CONTACT" key used for input.
            Intent resultIntent = new Intent()
                    .putExtra("CONTACT", savedContact);
            setResult(Activity.RESULT_OK, resultIntent);
            success = true;
        }
        return success;
    }

    private UserPresence.PresenceType getCheckedState(){
        // Starts at NONE, so the hide button, or no checked button, maps to NONE; the first
        // checked button in this order wins.
        UserPresence.PresenceType currentState = UserPresence.PresenceType.NONE;
        if(onlineButton.isChecked()){
            currentState = UserPresence.PresenceType.ONLINE;
        } else if(typingButton.isChecked()){
            currentState = UserPresence.PresenceType.TYPING;
        } else if(timeButton.isChecked()){
            currentState = UserPresence.PresenceType.LAST_SEEN;
        } else if(customButton.isChecked()){
            currentState = UserPresence.PresenceType.CUSTOM;
        }
        return currentState;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The grant results are not read; checkImagePermission re-checks the permission and opens
        // the picker only if it is now held.
        switch(requestCode) {
            case 5001:
                checkImagePermission(false);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves the current image and files untouched.
        if(requestCode == 6004 && resultCode == Activity.RESULT_OK) {
            String newImageName = null;
            // Without an "IMAGE_NAME" extra the name stays null, so the default avatar shows and
            // the image is cleared.
            if(data != null && data.hasExtra("IMAGE_NAME")) {
                newImageName = data.getStringExtra("IMAGE_NAME");
            }
            MediaCache.displayImageResized(newImageName, null,
                    MediaCache.MediaType.PROFILE, R.drawable.default_user, profilePic, true);
            imageName = newImageName;
            // Only the earlier pick from this session is deleted here; the stored avatar stays
            // until saveContact.
            if(previousImageName != null) {
                MediaCache.getInstance().deleteFileInType(previousImageName, MediaCache.MediaType.PROFILE);
            }
            previousImageName = newImageName;
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // While the tutorial runs, the first back press does not leave. It points at the save
            // button and records the flag so later launches skip the tutorial; the next one leaves.
            if (showTutorial) {
                showSaveShowcase(0);
                if (showTutorial) {
                    AppPreferences.setFlag(getApplicationContext(), AddContactActivity.class.getSimpleName(), true);
                    showTutorial = false;
                }
                return;
            }
            // Delete file instantly if it is not becoming the new image. Otherwise, only on contact update
            if(imageName != null && (contact == null || contact.getAvatarUrl() == null
                    || !contact.getAvatarUrl().equals(imageName))) {
                MediaCache.getInstance().deleteFileInType(imageName, MediaCache.MediaType.PROFILE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Errors above are only printed, so back navigation still proceeds whenever the tutorial
        // did not return early.
        super.onBackPressed();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        updateVisibility(checkedId);
        if(showTutorial) {
            // During the tutorial, any state change points the user on to the save button.
            showSaveShowcase(0);
        }
    }

    private void updateVisibility(int checkedId) {
        // Both containers are hidden first, so the states with no extra input (hide, online,
        // typing) leave both hidden.
        customContainer.setVisibility(View.GONE);
        timeContainer.setVisibility(View.GONE);

        switch(checkedId) {
            case R.id.rbTime:
                timeContainer.setVisibility(View.VISIBLE);
                break;
            case R.id.rbCustom:
                customContainer.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Picking 7 and 5 gives the text "07:05", which is what saveContact stores as the
        // last-seen status.
        time.set(Calendar.HOUR_OF_DAY, hourOfDay);
        time.set(Calendar.MINUTE, minute);
        timeText.setText(timeFormat.format(time.getTime()));
    }

    @Override
    public void onTargetClick(View eventView) {
        try {
            // A tap on the highlighted target is passed on as a normal click, so the tutorial
            // opens the image picker or saves as the real view would.
            if (eventView == profilePic) {
                profilePic.performClick();
            } else if (eventView == saveButton) {
                saveButton.performClick();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Other overlay events need no action on this screen.
     */
    @Override
    public void onOuterCircleClick(View eventView) {
    }

    @Override
    public void onTargetLongClick(View eventView) {
    }

    @Override
    public void onTargetCancel(View eventView) {
    }

}
