/*
 * Editor for a text status. The user types on a random background colour, can cycle stored fonts
 * and add emoji, and on send the text view is captured as a bitmap and saved through MediaCache.
 * The STATUS_ENTRY_ID extra gives the status entry; without it the activity finishes. Font entries
 * from StatusEntryStore are filtered in onCreate and again by cycleFont as files go missing.
 * Saving goes through a callback: saveBitmap receives this as the OnSavedListener, and onSaved
 * hands the stored path to saveStatusText, which inserts a TEXT ChatDraft and closes the screen.
 */
package com.zenvatia.whatsfake;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.zenvatia.whatsfake.helpers.PermissionHelper;
import com.zenvatia.whatsfake.room.dao2.AppRepository;
import com.zenvatia.whatsfake.room.entity.ChatDraft;
import com.zenvatia.whatsfake.util.AppUtils;
import com.zenvatia.whatsfake.util.EmojiHelper;
import com.zenvatia.whatsfake.util.Logger;
import com.zenvatia.whatsfake.util.MediaCache;
import com.zenvatia.whatsfake.util.StatusEntryStore;
import com.zenvatia.whatsfake.views.AutoResizeEditText;
import com.vanniktech.emoji.EmojiPopup;

import java.io.File;
import java.util.Date;
import java.util.List;

public class StatusTextActivity extends AppCompatActivity implements View.OnClickListener, MediaCache.BitmapSaveTask.OnSavedListener {

    private RelativeLayout rootLayout;
    private AutoResizeEditText statusEditText;
    private int backgroundColor;
    /**
     * -1 means no entry. The check in onCreate unboxes this Long, so it compares by value.
     */
    private Long entryId = -1L;
    private EmojiPopup emojiPopup;
    private List<StatusEntryStore.StatusEntry> fontEntries;
    /**
     * Position of the next font cycleFont applies; it is reset to 0 whenever it reaches the list
     * size.
     */
    private int fontIndex = 0;
    /**
     * Path of the font last applied, null until the first successful cycle; stored on the draft as
     * it stands.
     */
    private String fontPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status_text);
        try {
            if (!PermissionHelper.getInstance().hasWriteStoragePermission(getApplicationContext())) {
                // The request is made without waiting for the answer; the screen keeps loading
                // whether or not it is granted.
                PermissionHelper.getInstance().requestWriteStoragePermission(this, "", 1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Intent intent = getIntent();
        if (intent != null) {
            entryId = intent.getLongExtra("STATUS_ENTRY_ID", -1);
        }
        if (entryId == -1) {
            Logger.logError("Status ID not found");
            // finish() does not return, so the rest of onCreate, including initViews, still runs
            // before the activity closes.
            finish();
        }
        try {
            fontEntries = StatusEntryStore.getEntries();
            if (fontEntries != null && fontEntries.size() > 0) {
                // Runs backwards so removing an entry does not shift the entries not yet visited;
                // the list returned by getEntries is changed in place.
                for (int i = fontEntries.size() - 1; i >= 0; i--) {
                    StatusEntryStore.StatusEntry entry = fontEntries.get(i);
                    if (!isKnownFontEntry(entry)) {
                        fontEntries.remove(entry);
                    } else {
                        File fontFile = new File(entry.filePath);
                        if (!fontFile.exists()) {
                            fontEntries.remove(entry);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        initViews();
    }

    /**
     * Passes entries whose fontName contains any of the six lowercase substrings. The match is
     * case-sensitive, so "roboto-bold" passes and "Roboto" fails.
     */
    private boolean isKnownFontEntry(StatusEntryStore.StatusEntry entry) {
        if (entry == null || entry.fontName == null) {
            return false;
        }
        return entry.fontName.contains("casual")
                || entry.fontName.contains("cursive")
                || entry.fontName.contains("monospace")
                || entry.fontName.contains("roboto")
                || entry.fontName.contains("sans")
                || entry.fontName.contains("serif");
    }

    private void initViews() {

        rootLayout = (RelativeLayout) findViewById(R.id.rlRoot);
        statusEditText = (AutoResizeEditText) findViewById(R.id.etStatusText);

        findViewById(R.id.ibEmojiButton).setOnClickListener(this);
        findViewById(R.id.ibChangeFont).setOnClickListener(this);
        findViewById(R.id.ibChangeBGColor).setOnClickListener(this);
        findViewById(R.id.fabSend).setOnClickListener(this);

        // The same colour is painted on the text view as on the root, so the bitmap captured from
        // the text view carries the background.
        backgroundColor = AppUtils.randomColor();
        rootLayout.setBackgroundColor(backgroundColor);
        statusEditText.setBackgroundColor(backgroundColor);

        //Emoji Init
        emojiPopup = EmojiPopup.Builder
                .fromRootView(rootLayout)
                .build(statusEditText);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ibEmojiButton: {
                EmojiHelper.toggleEmojiPopup(this, emojiPopup, rootLayout, statusEditText);
                break;
            }
            case R.id.fabSend: {
                // Empty text shows a toast and saves nothing.
                if (!TextUtils.isEmpty(statusEditText.getText())) {
                    saveStatusImage();
                } else {
                    Logger.showToast(getApplicationContext(), getString(R.string.status_cannot_be_empty));
                }
                break;
            }
            case R.id.ibChangeFont: {
                cycleFont();
                break;
            }
            case R.id.ibChangeBGColor: {
                // A new random colour on each tap; the field keeps it for the draft's bgColor.
                backgroundColor = AppUtils.randomColor();
                rootLayout.setBackgroundColor(backgroundColor);
                statusEditText.setBackgroundColor(backgroundColor);
                break;
            }
        }
    }

    private void saveStatusImage() {
        try {
            // The cursor is hidden and the drawing cache enabled so the capture shows only the
            // text. Both are restored in saveStatusText once the save calls back, or below when
            // the save cannot start.
            statusEditText.setCursorVisible(false);
            statusEditText.setDrawingCacheEnabled(true);
            // When the drawing cache is null, scaling is skipped and saveBitmap receives null.
            Bitmap bitmap = statusEditText.getDrawingCache();
            if (bitmap != null) {
                bitmap = MediaCache.scaleBitmap(bitmap, 300);
            }
            // The file is named after the entry id, so entry 42 is saved as "42" under the STATUS
            // type, and a later save for the same entry reuses that name.
            MediaCache.getInstance().saveBitmap(bitmap, String.valueOf(entryId), MediaCache.MediaType.STATUS, this);

        } catch (Exception ex) {
            ex.printStackTrace();
            statusEditText.setDrawingCacheEnabled(false);
            statusEditText.setCursorVisible(true);
        }
    }

    /**
     * Reads the text, colour and font at callback time, not when send was tapped. It then restores
     * the cursor and drawing cache, inserts the draft linked to the entry through parentId, and
     * closes the screen.
     */
    private void saveStatusText(String mediaPath) {
        ChatDraft draft = new ChatDraft();
        draft.setBody(statusEditText.getText().toString());
        draft.setBgColor(backgroundColor);
        draft.setCreatedAt(new Date());
        draft.setKind(ChatDraft.DraftKind.TEXT);
        draft.setMediaPath(mediaPath);
        draft.setParentId(entryId);
        draft.setFontPath(fontPath);
        statusEditText.setDrawingCacheEnabled(false);
        statusEditText.setCursorVisible(true);
        AppRepository.ProfileRepository.insertDraft(getApplicationContext(), draft);
        finish();
    }

    /**
     * Applies the current entry and advances, wrapping to 0: with 3 entries, taps use 0, 1, 2, 0.
     * fontPath changes only when the file loads. A missing file is removed instead, and nothing
     * changes on that tap; when it was the last entry, the next tap wraps to 0.
     */
    private void cycleFont() {
        if (fontEntries != null && fontEntries.size() > 0) {
            StatusEntryStore.StatusEntry entry = fontEntries.get(fontIndex);
            File fontFile = new File(entry.filePath);
            if (fontFile.exists()) {
                Typeface typeface = Typeface.createFromFile(fontFile);
                statusEditText.setTypeface(typeface);
                fontIndex++;
                if (fontIndex == fontEntries.size()) {
                    fontIndex = 0;
                }
                fontPath = entry.filePath;
            } else {
                // The index stays the same, so it now points at the entry after the removed one:
                // with A, B, C, index 1 and B missing, the list becomes A, C and the next tap
                // applies C.
                fontEntries.remove(entry);
                if (fontIndex == fontEntries.size()) {
                    fontIndex = 0;
                }
            }
        }
    }

    @Override
    public void onSaved(String pathFile) {
        saveStatusText(pathFile);
    }
}
