/*
 * Full-screen viewer that plays the entries of one status session in sequence. onCreate reads
 * three intent extras: the status id, the number of entries already viewed, and whether the status
 * is the user's own. It then observes the session from AppRepository once. showStatus fills the
 * header and starts StatusProgressView, which drives playback by calling onProgress with a 1-based
 * position; each position renders one ChatDraft and stores it as seen. Touching the content pauses
 * the progress, a short tap restarts the current entry, and pause and resume stop and start
 * playback with the activity.
 */
package com.zenvatia.whatsfake;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvatia.whatsfake.helpers.PermissionHelper;
import com.zenvatia.whatsfake.model.ChatSession;
import com.zenvatia.whatsfake.room.dao2.AppRepository;
import com.zenvatia.whatsfake.room.entity.ChatDraft;
import com.zenvatia.whatsfake.util.AppUtils;
import com.zenvatia.whatsfake.util.MediaCache;
import com.zenvatia.whatsfake.views.AutoResizeTextView;
import com.zenvatia.whatsfake.views.StatusProgressView;

import java.io.File;
import java.util.List;

public class StatusViewActivity extends AppCompatActivity
        implements View.OnClickListener,
        View.OnTouchListener,
        AutoResizeTextView.TextSizeListener,
        StatusProgressView.ProgressListener {
    private StatusProgressView progressView;
    private ImageView profilePic;

    private RelativeLayout rootLayout;
    private RelativeLayout bottomButtonBg;
    private AutoResizeTextView statusText;
    private ImageView statusImage;
    private TextView nameText;
    private TextView statusDateText;

    private TextView captionText;
    private TextView seenCountText;
    private TextView replyText;

    /**
     * Set by the first LiveData value and null until then, which is why onResume and onProgress
     * check it before using entries.
     */
    private ChatSession statusGroup;
    /**
     * File name looked up in the PROFILE media cache for the user's own picture.
     */
    private String myProfilePicName = "my_profile_pic.png";
    /**
     * -1 means no status id; an explicit -1 extra closes the screen.
     */
    private Long statusId = -1l;
    /**
     * Number of entries already seen, used as the starting progress; it stays -1 when the extra is
     * absent.
     */
    private int viewedCount = -1;
    private boolean isMyStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {
            // The layout flags are added before super.onCreate and setContentView so the content
            // can extend under the system bars.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status_view);

        try {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            // With AppCompat, getActionBar may return null, so this call can throw; catching
            // Throwable means a failure only leaves the bars as they are.
            getActionBar().hide();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("STATUS_ID")) {
                statusId = intent.getLongExtra("STATUS_ID", statusId);
                if (statusId == -1) {
                    // finish() does not return from onCreate, so view setup and loading below
                    // still run while the activity closes.
                    finish();
                }
            }
            if (intent.hasExtra("STATUS_VIEWED_COUNT")) {
                viewedCount = intent.getIntExtra("STATUS_VIEWED_COUNT", viewedCount);
            }

            if (intent.hasExtra("IS_MY_STATUS")) {
                isMyStatus = intent.getBooleanExtra("IS_MY_STATUS", isMyStatus);
            }
        }

        initViews();

        loadStatus();
    }

    private void initViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.rlRoot);
        bottomButtonBg = (RelativeLayout) findViewById(R.id.rlBottomButtonBG);
        statusText = (AutoResizeTextView) findViewById(R.id.tvStatus);
        profilePic = (ImageView) findViewById(R.id.civProfilePic);
        statusImage = (ImageView) findViewById(R.id.ivStatus);
        progressView = (StatusProgressView) findViewById(R.id.statusProgress);
        captionText = (TextView) findViewById(R.id.tvCaption);
        seenCountText = (TextView) findViewById(R.id.tvSeenCount);
        replyText = (TextView) findViewById(R.id.tvReply);
        nameText = (TextView) findViewById(R.id.tvName);
        statusDateText = (TextView) findViewById(R.id.tvStatusDate);

        progressView.setProgressListener(this);
        findViewById(R.id.rlProfilePicContainer).setOnClickListener(this);
        findViewById(R.id.ibBack).setOnClickListener(this);
        findViewById(R.id.rlImageTextContainer).setOnTouchListener(this);
        statusText.setTextSizeListener(this);
    }

    private void loadStatus() {
        LiveData<ChatSession> liveData = AppRepository.ProfileRepository
                .getStatus(getApplicationContext(), statusId);
        observeStatus(liveData);
    }

    /**
     * The observer removes itself on the first value, so later database changes, including the
     * seen flags written in showItem, do not re-render or restart playback.
     */
    private void observeStatus(final LiveData<ChatSession> liveData) {
        liveData.observe(this, new Observer<ChatSession>() {
            @Override
            public void onChanged(ChatSession session) {
                liveData.removeObserver(this);
                statusGroup = session;
                showStatus();
            }
        });
    }

    private void showStatus() {
        // A missing or empty session closes the viewer instead of showing an empty progress bar.
        if (statusGroup != null && statusGroup.getEntries() != null && statusGroup.getEntries().size() > 0) {
            List<ChatDraft> list = statusGroup.getEntries();
            progressView.setTotal(list.size());
            // Starts from the viewed count unless every entry was seen. For example, 5 entries
            // with 2 viewed call setCurrent(2), while 5 of 5 keep the progress view's own start. A
            // missing extra leaves -1, which also passes the check and is passed on unchanged.
            if (viewedCount >= -1 && viewedCount != statusGroup.getEntries().size()) {
                progressView.setCurrent(viewedCount);
            }
            progressView.start();


            if (isMyStatus) {
                nameText.setText(getString(R.string.my_status));
                // The user's own picture is read from storage only with read permission; otherwise
                // the layout's default image stays.
                if (PermissionHelper.getInstance().hasReadStoragePermission(this)) {
                    String path = MediaCache.getInstance().getFilePath(myProfilePicName, null, MediaCache.MediaType.PROFILE);
                    if (!TextUtils.isEmpty(path)) {
                        File file = new File(path);
                        // Files of 50 bytes or less are skipped, and the picture is decoded
                        // down-sampled for a 150 by 150 target.
                        if (file != null && file.exists() && file.length() > 50) {
                            profilePic.setImageBitmap(MediaCache.decodeSampledFile(path, 150, 150));
                        }
                    }
                }
            } else {
                nameText.setText(statusGroup.getContactName());
                String profilePicPath = statusGroup.getContactImage();
                if (!TextUtils.isEmpty(profilePicPath)) {
                    // Contacts without an image path get the default user drawable, which
                    // displayImageResized also receives as its fallback resource.
                    MediaCache.displayImageResized(profilePicPath, null, MediaCache.MediaType.PROFILE, R.drawable.default_user, profilePic, true);
                } else {
                    profilePic.setImageResource(R.drawable.default_user);
                }
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before the session has loaded, showStatus starts the progress itself, so this only
        // restarts it after a pause.
        if (statusGroup != null) {
            progressView.start();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Stopping here keeps playback from advancing while the screen is hidden.
        progressView.stop();
    }


    @Override
    public void onProgress(final int progress, int total) {
        // Progress goes past the total when the last entry finishes. For 3 entries, positions 1 to
        // 3 show items 0 to 2, and position 4 closes the viewer.
        if (progress > total) {
            finish();
        } else {
            // The size listener is attached again for every entry because onTextSizeChanged
            // detaches it after its first call.
            statusText.setTextSizeListener(this);
            if (statusGroup != null) {
                showItem(progress);
            }
        }
    }

    private void showItem(int progress) {
        List<ChatDraft> list = statusGroup.getEntries();
        // Positions are 1-based; 0, negative positions and positions beyond the list are ignored.
        if (list != null && list.size() > progress - 1 && progress > 0) {
            ChatDraft item = list.get(progress - 1);
            if (item != null) {


                // The today label is kept if formatting the creation time throws.
                String showDate = getString(R.string.today);
                try {
                    showDate = AppUtils.formatDateLabel(getApplicationContext(), item.getCreatedAt(), false) + ", " + AppUtils.formatTime(getApplicationContext(), item.getCreatedAt());

                } catch (Exception e) {
                    e.printStackTrace();
                }
                statusDateText.setText(showDate);

                // Each shown entry is flagged as seen and written back at once, so leaving
                // mid-session keeps what was already viewed.
                item.setSeen(true);

                AppRepository.ProfileRepository.updateDraft(getApplicationContext(),
                        item);


                // Only the owner sees the view count; other people's statuses show the reply hint
                // instead.
                if (isMyStatus) {
                    setSeenCount(String.valueOf(item.getViewCount()));
                } else {
                    setSeenCount(null);
                }

                // Image entries hide the text view and use a black background with a caption
                // overlay behind the bottom buttons.
                if (item.getKind() == ChatDraft.DraftKind.IMAGE) {
                    String imagePath = item.getMediaPath();
                    if (!TextUtils.isEmpty(imagePath)) {
                        MediaCache.displayImage(imagePath, String.valueOf(statusId),
                                MediaCache.MediaType.STATUS, 0, statusImage);
                    }
                    setCaption(item.getBody());
                    statusImage.setVisibility(View.VISIBLE);
                    statusText.setVisibility(View.GONE);
                    rootLayout.setBackgroundColor(Color.BLACK);
                    bottomButtonBg.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.status_view_caption_overlay));
                } else {

                    // For text items a missing or
                    // unreadable file falls back to sans serif.
                    String selectedFontPath = item.getFontPath();
                    try {
                        if (!TextUtils.isEmpty(selectedFontPath)) {
                            File fontfile = new File(selectedFontPath);
                            if (fontfile != null && fontfile.exists()) {
                                statusText.setTypeface(Typeface.createFromFile(fontfile));
                            } else {
                                statusText.setTypeface(Typeface.SANS_SERIF);
                            }
                        } else {
                            statusText.setTypeface(Typeface.SANS_SERIF);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    statusText.setText(item.getBody());
                    statusImage.setVisibility(View.GONE);
                    statusText.setVisibility(View.VISIBLE);
                    bottomButtonBg.setBackgroundColor(Color.TRANSPARENT);
                    // A colour of 0, which is also fully transparent, counts as unset and gives
                    // black.
                    if (item.getBgColor() != 0) {
                        try {
                            rootLayout.setBackgroundColor(item.getBgColor());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        rootLayout.setBackgroundColor(Color.BLACK);
                    }
                    // Text entries have no caption; this clears any caption left over from an
                    // earlier image entry.
                    setCaption(null);
                }
            }
        }
    }

    private void setCaption(String text) {
        if (!TextUtils.isEmpty(text)) {
            captionText.setText(text);
            captionText.setVisibility(View.VISIBLE);
        } else {
            captionText.setText("");
            captionText.setVisibility(View.GONE);
        }
    }

    /**
     * The seen count and the reply text never show together: a non-empty count hides the reply
     * text, and an empty or null count shows it.
     */
    private void setSeenCount(String text) {
        if (!TextUtils.isEmpty(text)) {
            seenCountText.setText(text);
            seenCountText.setVisibility(View.VISIBLE);
            replyText.setVisibility(View.GONE);
        } else {
            seenCountText.setText("");
            replyText.setVisibility(View.VISIBLE);
            seenCountText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // Both the profile area and the back button close the viewer.
        switch (view.getId()) {
            case R.id.rlProfilePicContainer:
            case R.id.ibBack:
                finish();
                break;
        }
    }


    /**
     * Time of the last ACTION_DOWN on the content, compared on ACTION_UP to detect a short tap.
     */
    private long touchDownTime = 0;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            // Holding a finger on the content pauses playback until it is lifted.
            case MotionEvent.ACTION_DOWN:
                progressView.stop();
                touchDownTime = System.currentTimeMillis();
                break;

            case MotionEvent.ACTION_UP:
                progressView.start();
                // a short tap restarts the current item
                if (touchDownTime + 200 > System.currentTimeMillis()) {
                    progressView.setCurrent(progressView.getCurrent());
                }
                break;
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }

    @Override
    public void onTextSizeChanged(int newSize) {
        if (newSize > 0) {
            try {
                // The listener is detached first so this adjustment runs once per entry;
                // onProgress attaches it again for the next entry.
                statusText.setTextSizeListener(null);
                statusText.setEmojiSize(newSize);
                String text = statusText.getText().toString();
                // Setting the same text again after setEmojiSize makes the view render it with the
                // new emoji size.
                statusText.setText(text);
                statusText.requestLayout();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
