/*
 * Shows an in-call screen with the caller's name, profile image and a running call timer, taken
 * from either a contact or a call-log entry. When the caller has a name and a positive contact id,
 * opening the screen stores a call entry in the repository. The timer starts after four seconds
 * and then ticks each second until the activity is destroyed. The volume and mic buttons only
 * change their own look, and end or minimize just closes the screen.
 */
package com.zenvatia.whatsfake;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvatia.whatsfake.model.StatusItem;
import com.zenvatia.whatsfake.room.dao2.AppRepository;
import com.zenvatia.whatsfake.room.entity.SyncCursor;
import com.zenvatia.whatsfake.room.entity.UserPresence;
import com.zenvatia.whatsfake.util.MediaCache;

import java.util.Calendar;
import java.util.Locale;

public class CallActivity extends AppCompatActivity implements View.OnClickListener {

    private RelativeLayout volumeContainer, minimizeContainer, micContainer;
    private CheckBox volumeCheckBox, micCheckBox;
    /**
     * Elapsed call time split into units; advanceTimer keeps seconds and minutes below 60.
     */
    private int seconds, minutes, hours;
    private TextView callTimeText, callerNameText;
    private ImageView profileImage;
    private String callerName, callerImageName;
    private long contactId;
    private Handler timerHandler;

    /**
     * Each tick shows the current time before advancing it, so the first tick shows 00:00 and the
     * next shows 00:01.
     */
    private Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            updateTimeText();
            advanceTimer();
            timerHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Example: 59 s at 59 min becomes 0 s at 60 min, and the second check then turns that into 0
     * min and one more hour.
     */
    private void advanceTimer() {
        seconds++;
        if (seconds >= 60) {
            minutes++;
            seconds = 0;
        }
        if (minutes >= 60) {
            hours++;
            minutes = 0;
        }
    }

    private void updateTimeText() {
        // Hours appear only once they are non-zero: 75 seconds shows "01:15", and 3661 seconds
        // shows "01:01:01".
        String time = "" + (hours > 0 ? String.format(Locale.getDefault(), "%02d:", hours) : "")
                + String.format(Locale.getDefault(), "%02d:", minutes)
                + String.format(Locale.getDefault(), "%02d", seconds);
        callTimeText.setText(time);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);
        UserPresence contact = null;
        StatusItem callLog = null;
        Intent data = getIntent();
        if (data != null) {
            // CONTACT takes precedence over CALL_LOG. With neither extra, the name stays null and
            // no call entry is written.
            if (data.hasExtra("CONTACT")) {
                contact = data.getParcelableExtra("CONTACT");
            } else if (data.hasExtra("CALL_LOG")) {
                callLog = data.getParcelableExtra("CALL_LOG");
            }
        }
        initViews();
        if (contact != null) {
            contactId = contact.getId();
            callerName = contact.getName();
            callerImageName = contact.getAvatarUrl();
        } else if (callLog != null) {
            // For a call log the contact id is used as the id, and the title and caption as name
            // and image.
            contactId = callLog.getContactId();
            callerName = callLog.getTitle();
            callerImageName = callLog.getProfilePic();
        }
        if (!TextUtils.isEmpty(callerName)) {
            callerNameText.setText(callerName);
            // Only a named caller with a positive id gets a call entry, so each opening of the
            // screen adds one.
            if (contactId > 0) {
                saveCallLog();
            }
        }
        MediaCache.displayImage(callerImageName, null, MediaCache.MediaType.PROFILE, 0, profileImage);
        timerHandler = new Handler();
        // The first tick runs four seconds after creation and then reposts itself.
        timerHandler.postDelayed(timerTask, 4000);
    }

    private void initViews() {
        volumeContainer = (RelativeLayout) findViewById(R.id.rlVolumeContainer);
        minimizeContainer = (RelativeLayout) findViewById(R.id.rlMinimizeContainer);
        micContainer = (RelativeLayout) findViewById(R.id.rlMicContainer);
        volumeCheckBox = (CheckBox) findViewById(R.id.cbCallVolume);
        micCheckBox = (CheckBox) findViewById(R.id.cbCallMic);
        callTimeText = (TextView) findViewById(R.id.tvCallTime);
        callerNameText = (TextView) findViewById(R.id.tvCallerName);
        profileImage = (ImageView) findViewById(R.id.ivProfileImage);

        volumeContainer.setOnClickListener(this);
        minimizeContainer.setOnClickListener(this);
        micContainer.setOnClickListener(this);
        findViewById(R.id.ibEndCall).setOnClickListener(this);
    }

    private void saveCallLog() {
        // Stores call status 1 with the current time for contactId.
        SyncCursor status = new SyncCursor();
        status.setDate(Calendar.getInstance().getTime());
        status.setCallStatus(1);
        status.setContactId(contactId);
        AppRepository.StatusRepository.insertCall(getApplicationContext(), status);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rlVolumeContainer:
                toggleOption(volumeContainer, volumeCheckBox);
                break;
            case R.id.rlMicContainer:
                toggleOption(micContainer, micCheckBox);
                break;
            case R.id.ibEndCall:
            case R.id.rlMinimizeContainer:
                finish();
                break;
        }
    }

    /**
     * The checkbox state and the container background change together, so the checked circle shows
     * exactly while the box is checked.
     */
    private void toggleOption(RelativeLayout buttonContainer, CheckBox checkBox) {
        if (checkBox.isChecked()) {
            checkBox.setChecked(false);
            buttonContainer.setBackgroundColor(Color.TRANSPARENT);
        } else {
            checkBox.setChecked(true);
            buttonContainer.setBackgroundResource(R.drawable.shape_circle_call_button_checked);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            if (timerHandler != null) {
                // Removing all callbacks stops timerTask, which would otherwise keep reposting
                // itself each second.
                timerHandler.removeCallbacksAndMessages(null);
                timerHandler = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
