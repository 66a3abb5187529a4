/*
 * Robolectric tests of the statuses feature end to end. Each test seeds the Room database with my
 * status, friends' statuses and their entries through the DAOs, then drives MainActivity,
 * StatusViewActivity, EditStatusActivity and the text, camera and photo editor activities by
 * clicks, and checks both the views and the stored rows. Robolectric only records an activity
 * start, so each started intent is read from the shadow and the next activity is built from it by
 * hand; results are passed back up the same way. Stored rows are read back by raw SQL, and private
 * view fields are read by reflection. The animated status viewer only advances when play steps the
 * main looper and redraws.
 */
package com.zenvatia.whatsfake;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvatia.whatsfake.fragments.StatusEntryFragment;
import com.zenvatia.whatsfake.room.dao2.AppDatabase;
import com.zenvatia.whatsfake.room.dao2.AppRepository;
import com.zenvatia.whatsfake.room.dao2.DatabaseManager;
import com.zenvatia.whatsfake.room.entity.ChatDraft;
import com.zenvatia.whatsfake.room.entity.SyncRecord;
import com.zenvatia.whatsfake.room.entity.UserPresence;
import com.zenvatia.whatsfake.util.MediaCache;
import com.zenvatia.whatsfake.util.StatusEntryStore;
import com.zenvatia.whatsfake.utility_activities.CameraActivity;
import com.zenvatia.whatsfake.utility_activities.PhotoEditorActivity;
import com.zenvatia.whatsfake.views.StatusProgressView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Statuses: the status tab, the viewer, the editor with its two pages, text and image statuses,
 * friends' statuses and deleting.
 */
public class StatusJobsTest extends AppTestCase {

    /**
     * Every helper and test reads and writes through this one database, reached through the
     * DatabaseManager singleton for the test application.
     */
    private AppDatabase db() {
        return DatabaseManager.getInstance(app).getDatabase();
    }

    /** My status row, as the splash screen makes it. */
    private long myStatus() throws Exception {
        // drainRepository runs before the read so that the row ensureMyStatus makes is there; the
        // id returned is the one later passed as refStatusId for my entries.
        AppRepository.ProfileRepository.ensureMyStatus(app);
        drainRepository();
        return inBackground(() -> db().statusDao().getMyStatusSync().getStatus().getId());
    }

    /**
     * Inserts a contact with the given name and then a status row tied to the contact's generated
     * id, stamped now; the status has no entries until entry adds them.
     */
    private long friendStatus(String name) throws Exception {
        UserPresence contact = new UserPresence();
        contact.setName(name);
        long contactId = inBackground(() -> db().contactDao().insertContact(contact));
        SyncRecord status = new SyncRecord();
        status.setContactId(contactId);
        status.setTime(new Date());
        return inBackground(() -> db().statusDao().insertStatus(status));
    }

    /**
     * Stores one TEXT entry under the status with the given body, background colour and seen flag.
     * The id the DAO returns is set back on the draft, so a test can change the draft and pass it
     * to updateEntry, as the first test does with viewCount.
     */
    private ChatDraft entry(long statusId, String body, int color, boolean seen) throws Exception {
        ChatDraft draft = new ChatDraft();
        draft.setParentId(statusId);
        draft.setKind(ChatDraft.DraftKind.TEXT);
        draft.setBody(body);
        draft.setBgColor(color);
        draft.setSeen(seen);
        draft.setCreatedAt(new Date());
        draft.setId(inBackground(() -> db().statusDao().insertEntry(draft)));
        return draft;
    }

    /** The stored entries of a status, oldest first, as column values. */
    private List<ContentValues> entries(long statusId) throws Exception {
        // Raw SQL instead of a DAO lets assertions use the stored column names (data, bgColor,
        // fontPath, type, imageUrl, seen, viewCount). Ordering by statusEntryId gives insertion
        // order, so index 0 is the entry inserted first, and try-with-resources closes the cursor
        // even when a read throws.
        return inBackground(() -> {
            List<ContentValues> rows = new ArrayList<>();
            try (Cursor cursor = db().query("SELECT * FROM status_entry WHERE refStatusId = ? ORDER BY statusEntryId",
                    new Object[]{statusId})) {
                while (cursor.moveToNext()) {
                    ContentValues row = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, row);
                    rows.add(row);
                }
            }
            return rows;
        });
    }

    /** What a SplitBorderLayout draws: its totalSplits segments, the first seen of them grey. */
    private static int ring(View ring, String name) throws Exception {
        // getDeclaredField searches only the view's own runtime class, not its superclasses, so
        // the field has to be declared there; a missing field throws NoSuchFieldException and
        // fails the test.
        Field field = ring.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(ring);
    }

    /**
     * setup takes MainActivity through create, start and resume. The pager is moved to index 2,
     * the status page, and idling the main looper runs the work that switch posts before the
     * caller looks at the list.
     */
    private MainActivity statusTab() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.vpMainViewPager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void statusTabShowsRingsAndRecentThenViewedAndOpensMyStatusWithItsViewCount() throws Exception {
        // Fixtures: my status with one unseen entry whose viewCount is set to 7; Ann with one seen
        // and one unseen entry; Bob with only a seen entry.
        long mine = myStatus();
        ChatDraft my = entry(mine, "mine", 0, false);
        my.setViewCount(7);
        inBackground(() -> {
            db().statusDao().updateEntry(my);
            return null;
        });
        long ann = friendStatus("Ann");
        entry(ann, "one", 0, true);
        entry(ann, "two", 0, false);
        long bob = friendStatus("Bob");
        entry(bob, "old", 0, true);

        MainActivity main = statusTab();
        RecyclerView list = main.findViewById(R.id.rvStatusList);
        // Three children are expected: Ann's row, a header TextView, then Bob's row. Ann is first
        // because one of her two entries is unseen, while Bob's only entry is seen.
        waitFor(() -> list.getChildCount() == 3);

        View annRow = list.getChildAt(0);
        assertEquals("Ann", ((TextView) annRow.findViewById(R.id.tvName)).getText().toString());
        View annRing = annRow.findViewById(R.id.rlProfilePicContainer);
        // Ann's ring has 2 segments for her 2 entries, and 1 of them counts as seen.
        assertEquals(2, ring(annRing, "totalSplits"));
        assertEquals(1, ring(annRing, "seen"));
        assertTrue(list.getChildAt(1) instanceof TextView);
        assertEquals("Bob", ((TextView) list.getChildAt(2).findViewById(R.id.tvName)).getText().toString());
        assertEquals(1, ring(list.getChildAt(2).findViewById(R.id.rlProfilePicContainer), "seen"));

        // My ring is found on the activity, outside the list. One unseen entry gives 1 segment
        // with 0 seen, and since a status of mine exists the add button is hidden.
        View myRing = main.findViewById(R.id.rlProfilePicContainer);
        assertEquals(1, ring(myRing, "totalSplits"));
        assertEquals(0, ring(myRing, "seen"));
        assertEquals(View.GONE, main.findViewById(R.id.ivAddButton).getVisibility());

        main.findViewById(R.id.rlMainContainer).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        StatusViewActivity viewer = Robolectric.buildActivity(StatusViewActivity.class, intent).setup().get();
        View progress = viewer.findViewById(R.id.statusProgress);
        // The test waits until the progress view knows its single entry, then plays 300 ms so that
        // entry is shown. The seen count displays the stored viewCount of 7, and reply is hidden
        // on my own status.
        waitFor(() -> ((StatusProgressView) progress).getTotal() == 1);
        play(progress, 300);
        assertEquals(viewer.getString(R.string.my_status), ((TextView) viewer.findViewById(R.id.tvName)).getText().toString());
        assertEquals("7", ((TextView) viewer.findViewById(R.id.tvSeenCount)).getText().toString());
        assertEquals(View.GONE, viewer.findViewById(R.id.tvReply).getVisibility());
    }

    @Test
    public void viewingAStatusPlaysEachEntryAndStoresItSeen() throws Exception {
        // Ann gets a TEXT entry on background 0xFF112233 and then an IMAGE entry with a caption,
        // both unseen; no status of mine is made, so her row is the list's only child.
        long ann = friendStatus("Ann");
        entry(ann, "first", 0xFF112233, false);
        ChatDraft picture = new ChatDraft();
        picture.setParentId(ann);
        picture.setKind(ChatDraft.DraftKind.IMAGE);
        picture.setMediaPath("IMG_1.jpg");
        picture.setBody("a caption");
        picture.setCreatedAt(new Date());
        inBackground(() -> db().statusDao().insertEntry(picture));

        MainActivity main = statusTab();
        RecyclerView list = main.findViewById(R.id.rvStatusList);
        waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        StatusViewActivity viewer = Robolectric.buildActivity(StatusViewActivity.class, intent).setup().get();
        View progress = viewer.findViewById(R.id.statusProgress);
        TextView text = viewer.findViewById(R.id.tvStatus);
        waitFor(() -> ((StatusProgressView) progress).getTotal() == 2);

        // After 300 ms the first entry shows its text on its stored colour, under Ann's name, with
        // reply visible because the status is a friend's.
        play(progress, 300);
        assertEquals("first", text.getText().toString());
        assertEquals(0xFF112233, ((ColorDrawable) viewer.findViewById(R.id.rlRoot).getBackground()).getColor());
        assertEquals("Ann", ((TextView) viewer.findViewById(R.id.tvName)).getText().toString());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.tvReply).getVisibility());

        // pressing holds the entry
        View container = viewer.findViewById(R.id.rlImageTextContainer);
        // After release, the next entry is showing within 4000 ms more, 4300 ms from the start.
        // Holding for 6000 ms is longer than that, so the text still being visible shows that the
        // press held the first entry.
        container.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        play(progress, 6000);
        assertEquals(View.VISIBLE, text.getVisibility());
        container.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));

        // 4000 ms after release the image entry is on screen: its picture and caption show and the
        // text view is hidden. A further 4000 ms passes the last entry, and the viewer finishes.
        play(progress, 4000);
        assertEquals("a caption", ((TextView) viewer.findViewById(R.id.tvCaption)).getText().toString());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.ivStatus).getVisibility());
        assertEquals(View.GONE, text.getVisibility());
        play(progress, 4000);
        assertTrue(viewer.isFinishing());

        // drainRepository lets the seen flags the viewer wrote reach the table before every row of
        // Ann's is checked for seen = 1.
        drainRepository();
        for (ContentValues row : entries(ann)) {
            assertEquals(1, (int) row.getAsInteger("seen"));
        }
    }

    /** The status editor as the user opens it: the status tab's fabSupport. */
    private EditStatusActivity editor() throws Exception {
        // The status tab's fabSupport starts EditStatusActivity, which is built from the recorded
        // intent. The test then waits until the fragment the pager adapter gives for page 1 has a
        // status id, so the entries page has chosen a status before the editor is used.
        MainActivity main = statusTab();
        main.findViewById(R.id.fabSupport).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        EditStatusActivity editor = Robolectric.buildActivity(EditStatusActivity.class, intent).setup().get();
        StatusEntryFragment entries = (StatusEntryFragment) ((TabsPagerAdapter)
                ((ViewPager) editor.findViewById(R.id.vpStatusViewPager)).getAdapter()).getItem(1);
        waitFor(() -> entries.getStatusId() != null);
        return editor;
    }

    /**
     * Joins the text of the view with the given id in each laid-out child, each followed by ';'.
     * Rows "A" and "B" give "A;B;". Only children that exist as views are read, not every adapter
     * item.
     */
    private static String texts(RecyclerView list, int id) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.append(((TextView) list.getChildAt(i).findViewById(id)).getText()).append(';');
        }
        return texts.toString();
    }

    @Test
    public void editorListsStatusesAndShowsTheEntriesOfTheChosenOne() throws Exception {
        // Fixtures: my status with one entry, and Ann's status with entries a1 and a2.
        long mine = myStatus();
        entry(mine, "mine", 0, false);
        long ann = friendStatus("Ann");
        ChatDraft first = entry(ann, "a1", 0, false);
        entry(ann, "a2", 0, false);

        EditStatusActivity editor = editor();
        ViewPager pager = editor.findViewById(R.id.vpStatusViewPager);
        RecyclerView statuses = editor.findViewById(R.id.rvStatus);
        RecyclerView entries = editor.findViewById(R.id.rvStatusEntries);
        // Two status rows, mine and Ann's. The entries page starts on my status, so it shows its
        // single entry.
        waitFor(() -> statuses.getChildCount() == 2 && entries.getChildCount() == 1);
        assertEquals("My status;Ann (Status);", texts(statuses, R.id.tvDate));
        assertEquals("1 status added;2 status added;", texts(statuses, R.id.tvStatusCount));

        // each header opens the page that highlights it
        editor.findViewById(R.id.rlMyStatus).performClick();
        assertEquals(1, pager.getCurrentItem());
        int green = editor.getResources().getColor(R.color.main_green);
        assertEquals(green, ((ColorDrawable) editor.findViewById(R.id.rlMyStatus).getBackground()).getColor());
        editor.findViewById(R.id.rlMyFriendsStatus).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(green, ((ColorDrawable) editor.findViewById(R.id.rlMyFriendsStatus).getBackground()).getColor());

        // Clicking Ann's row switches to the entries page and loads her two entries there.
        statuses.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        waitFor(() -> entries.getChildCount() == 2);

        // Tapping a1's seen count opens a list dialog. Choosing the item at index 5 stores
        // viewCount 5 on a1, the first row by id, while a2 keeps 0; the list then reads "5;0;".
        entries.getChildAt(0).findViewById(R.id.tvSeenCount).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        drainRepository();
        assertEquals(5, (int) entries(ann).get(0).getAsInteger("viewCount"));
        waitFor(() -> "5;0;".equals(texts(entries, R.id.tvSeenCount)));
    }

    @Test
    public void pickingAContactAddsAStatusForThatFriend() throws Exception {
        // My status exists, and Cara is a contact with no status yet, so she is the one contact
        // the picker lists.
        myStatus();
        UserPresence cara = new UserPresence();
        cara.setName("Cara");
        long caraId = inBackground(() -> db().contactDao().insertContact(cara));

        EditStatusActivity editor = editor();
        RecyclerView statuses = editor.findViewById(R.id.rvStatus);
        // This is the editor's own fabSupport, not the tab's. It shows ContactListDialog as a
        // fragment, and idling the looper commits that fragment before it is looked up by tag.
        editor.findViewById(R.id.fabSupport).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("ContactListDialog");
        RecyclerView contacts = dialog.getDialog().findViewById(R.id.rvContact);
        waitFor(() -> contacts.getChildCount() == 1);
        contacts.getChildAt(0).performClick();

        // Picking Cara adds a second row, "Cara (Status)", whose stored status carries Cara's
        // contact id, and the dialog is gone afterwards.
        waitFor(() -> statuses.getChildCount() == 2);
        assertEquals("My status;Cara (Status);", texts(statuses, R.id.tvDate));
        assertEquals(caraId, (long) inBackground(() -> db().statusDao().getContactStatusSync(caraId)).getStatus().getContactId());
        assertTrue(editor.getSupportFragmentManager().findFragmentByTag("ContactListDialog") == null);
    }

    /** Page 1 of the editor, its menu opened and the button tapped; gives the intent the editor sent. */
    private Intent fromEntriesMenu(EditStatusActivity editor, int button) {
        // rlMyStatus shows page 1, where the fam menu lives. Its last child is clicked before the
        // given button, and idling the looper runs what the click posted before the started intent
        // is read.
        editor.findViewById(R.id.rlMyStatus).performClick();
        ViewGroup menu = editor.findViewById(R.id.fam);
        menu.getChildAt(menu.getChildCount() - 1).performClick();
        editor.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(editor).getNextStartedActivity();
    }

    @Test
    public void textStatusStoresTheTextOnItsColourWithItsPicture() throws Exception {
        // The storage permissions are granted up front because sending writes a picture file,
        // which is checked at the end.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        long mine = myStatus();
        EditStatusActivity editor = editor();
        Intent intent = fromEntriesMenu(editor, R.id.fabCreateTextStatus);
        // The editor passes my status id under STATUS_ENTRY_ID, so the new entry is stored under
        // my status.
        assertEquals(mine, intent.getLongExtra("STATUS_ENTRY_ID", -1));
        StatusTextActivity text = Robolectric.buildActivity(StatusTextActivity.class, intent).setup().get();

        // Sending while the text is empty only shows the status_cannot_be_empty toast, and the
        // activity stays open.
        text.findViewById(R.id.fabSend).performClick();
        assertEquals(text.getString(R.string.status_cannot_be_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(text.isFinishing());

        // The phone's fonts (its font configuration is not on this host): a tap applies the
        // current font and moves on; a font whose file is gone is dropped, and the taps go on.
        List<StatusEntryStore.StatusEntry> fonts = new ArrayList<>();
        // Two empty .ttf files in the cache dir stand for the fonts; only their existence matters
        // to the taps below.
        for (String name : new String[]{"sans", "serif"}) {
            StatusEntryStore.StatusEntry font = new StatusEntryStore.StatusEntry();
            font.fontName = name;
            font.filePath = new File(app.getCacheDir(), name + ".ttf").getPath();
            new FileOutputStream(font.filePath).close();
            fonts.add(font);
        }
        // The private list is replaced by reflection. Traced taps: the first applies sans; serif's
        // file is then deleted, so serif is dropped when it is reached. Sans is the font in use at
        // send, and its path must be stored as fontPath.
        Field fontEntries = StatusTextActivity.class.getDeclaredField("fontEntries");
        fontEntries.setAccessible(true);
        fontEntries.set(text, fonts);
        text.findViewById(R.id.ibChangeFont).performClick();
        new File(fonts.get(1).filePath).delete();
        text.findViewById(R.id.ibChangeFont).performClick();
        text.findViewById(R.id.ibChangeFont).performClick();

        ((TextView) text.findViewById(R.id.etStatusText)).setText("hello");
        // One colour tap changes the background, and the colour read back afterwards is the value
        // bgColor must hold.
        text.findViewById(R.id.ibChangeBGColor).performClick();
        int colour = ((ColorDrawable) text.findViewById(R.id.rlRoot).getBackground()).getColor();
        text.findViewById(R.id.fabSend).performClick();
        // Sending finishes the activity; drainRepository then lets the write reach the table
        // before it is read.
        waitFor(text::isFinishing);
        drainRepository();

        // Exactly one row: the text in data, the colour, the font path and the TEXT ordinal in
        // type. A non-empty picture file must also exist at the MediaCache path built from
        // imageUrl, my status id and the STATUS media type.
        List<ContentValues> stored = entries(mine);
        assertEquals(1, stored.size());
        assertEquals("hello", stored.get(0).getAsString("data"));
        assertEquals(colour, (int) stored.get(0).getAsInteger("bgColor"));
        assertEquals(fonts.get(0).filePath, stored.get(0).getAsString("fontPath"));
        assertEquals(ChatDraft.DraftKind.TEXT.ordinal(), (int) stored.get(0).getAsInteger("type"));
        assertTrue(new File(MediaCache.getInstance().getFilePath(stored.get(0).getAsString("imageUrl"),
                String.valueOf(mine), MediaCache.MediaType.STATUS)).length() > 0);
    }

    @Test
    public void imageStatusStoresThePhotoAndCaptionFromCameraAndEditor() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        long mine = myStatus();
        EditStatusActivity editor = editor();
        Intent toCamera = fromEntriesMenu(editor, R.id.fabCreateImageStatus);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, toCamera).setup().get();

        // the camera app writes the photo where it was asked to
        Intent capture = shadowOf(camera).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // A 40×30 JPEG is enough, since only a non-empty file is checked later. The result is
        // RESULT_OK with a null intent, so nothing about the photo comes back in the result
        // itself.
        try (FileOutputStream out = new FileOutputStream(new File(camera.getFilesDir(), "camera.jpg"))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);

        Intent toPhotoEditor = shadowOf(camera).getNextStartedActivity();
        PhotoEditorActivity photoEditor = Robolectric.buildActivity(PhotoEditorActivity.class, toPhotoEditor).setup().get();
        ((TextView) photoEditor.findViewById(R.id.etCaption)).setText("beach");
        photoEditor.findViewById(R.id.fabSend).performClick();
        // Two seconds of idling run the delayed work the send starts, and only then does the test
        // wait for the photo editor to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(photoEditor::isFinishing);
        // Results are relayed by hand back up the chain: from the photo editor to the camera,
        // which then finishes, and from the camera to the status editor. Each step uses the code
        // and intent the child activity set.
        shadowOf(camera).receiveResult(toPhotoEditor, shadowOf(photoEditor).getResultCode(), shadowOf(photoEditor).getResultIntent());
        assertTrue(camera.isFinishing());
        shadowOf(editor).receiveResult(toCamera, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        drainRepository();

        // One IMAGE row holding the caption "beach" in data, with a non-empty photo file at its
        // MediaCache path.
        List<ContentValues> stored = entries(mine);
        assertEquals(1, stored.size());
        assertEquals("beach", stored.get(0).getAsString("data"));
        assertEquals(ChatDraft.DraftKind.IMAGE.ordinal(), (int) stored.get(0).getAsInteger("type"));
        assertTrue(new File(MediaCache.getInstance().getFilePath(stored.get(0).getAsString("imageUrl"),
                String.valueOf(mine), MediaCache.MediaType.STATUS)).length() > 0);
    }

    /**
     * Clicks the positive button of the most recently shown AlertDialog; each delete step calls it
     * right after tapping ibDelete.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void deletingAStatusAnEntryOrAllAfterConfirming() throws Exception {
        // Fixtures: my status with m1 and m2, and Ann and Bob with one entry each, giving three
        // status rows.
        long mine = myStatus();
        entry(mine, "m1", 0, false);
        entry(mine, "m2", 0, false);
        long ann = friendStatus("Ann");
        entry(ann, "a1", 0, false);
        long bob = friendStatus("Bob");
        entry(bob, "b1", 0, false);

        EditStatusActivity editor = editor();
        RecyclerView statuses = editor.findViewById(R.id.rvStatus);
        RecyclerView entries = editor.findViewById(R.id.rvStatusEntries);
        waitFor(() -> statuses.getChildCount() == 3);

        // Ann's status, while it is the one shown: the entries page goes back to mine
        statuses.getChildAt(1).performClick();
        waitFor(() -> entries.getChildCount() == 1);
        editor.findViewById(R.id.rlMyFriendsStatus).performClick();
        statuses.getChildAt(1).findViewById(R.id.ibDelete).performClick();
        confirm();
        waitFor(() -> statuses.getChildCount() == 2 && entries.getChildCount() == 2);
        assertEquals("My status;Bob (Status);", texts(statuses, R.id.tvDate));
        assertEquals(0, entries(ann).size());

        // one entry of mine
        editor.findViewById(R.id.rlMyStatus).performClick();
        entries.getChildAt(0).findViewById(R.id.ibDelete).performClick();
        confirm();
        waitFor(() -> entries.getChildCount() == 1);
        assertEquals("m2", entries(mine).get(0).getAsString("data"));

        // all entries of the status shown, then all statuses
        editor.findViewById(R.id.ibDelete).performClick();
        confirm();
        waitFor(() -> entries.getChildCount() == 0);
        assertEquals(0, entries(mine).size());
        assertEquals(1, entries(bob).size());
        editor.findViewById(R.id.rlMyFriendsStatus).performClick();
        editor.findViewById(R.id.ibDelete).performClick();
        confirm();
        waitFor(() -> statuses.getChildCount() == 1);
        assertEquals(0, entries(bob).size());
        assertEquals(mine, (long) inBackground(() -> db().statusDao().getMyStatusSync()).getStatus().getId());
    }

    /**
     * Stands for the display, which Robolectric does not run: every 30 ms a view marked for
     * redraw is drawn.
     */
    private static void play(View view, long millis) {
        // The bitmap takes the view's current size, and Bitmap.createBitmap throws when the width
        // or height is 0, so the view must already be laid out. Time advances in 30 ms steps,
        // rounding up: 300 gives 10 steps and 100 gives 4 steps (120 ms). Drawing only a dirty
        // view lets invalidate-driven animation advance one frame per step.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        for (long time = 0; time < millis; time += 30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
            if (view.isDirty()) {
                view.draw(canvas);
            }
        }
    }
}
