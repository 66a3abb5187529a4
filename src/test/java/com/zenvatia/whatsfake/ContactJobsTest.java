/*
 * Exercises the contact and group screens through Robolectric while checking the Room database
 * directly. Helpers insert rows through raw SQL or the contact DAO and read results back as single
 * values, always off the main thread through inBackground. UI steps are clicks, popup menu picks
 * and dialog buttons, mostly followed by a short idle of the main looper's fake clock so posted
 * work runs. next rebuilds each started activity from its own intent. Background writes are
 * awaited with drainRepository or waitFor before the database is queried.
 */
package com.zenvatia.whatsfake;

import android.Manifest;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.theartofdev.edmodo.cropper.CropImageView;
import com.thebluealliance.spectrum.SpectrumDialog;
import com.thebluealliance.spectrum.internal.ColorItem;
import com.zenvatia.whatsfake.dialogs.AddGroupMemberDialog;
import com.zenvatia.whatsfake.fragments.ContactFragment;
import com.zenvatia.whatsfake.model.ContactInfo;
import com.zenvatia.whatsfake.room.dao2.AppDatabase;
import com.zenvatia.whatsfake.room.dao2.DatabaseManager;
import com.zenvatia.whatsfake.room.entity.Message2;
import com.zenvatia.whatsfake.room.entity.UserPresence;
import com.zenvatia.whatsfake.util.AppPreferences;
import com.zenvatia.whatsfake.util.MediaCache;
import com.zenvatia.whatsfake.utility_activities.ProfileImagePickerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Contacts and groups: create, edit, photo, delete, read state, group members, contact picker. */
public class ContactJobsTest extends AppTestCase {

    /**
     * This is the app's own database, so raw SQL here sees the same rows the screens write.
     */
    private AppDatabase db() {
        return DatabaseManager.getInstance(app).getDatabase();
    }

    /** The first column of the first row the query gives. */
    private long count(String sql, Object... args) {
        // The query runs on a background thread because Room refuses queries on the main thread.
        // Checked exceptions are wrapped as RuntimeException so count can be used inside waitFor
        // lambdas. The query must return a row; with none, moveToFirst fails and getLong has
        // nothing to read.
        try {
            return inBackground(() -> {
                try (Cursor c = db().query(sql, args)) {
                    c.moveToFirst();
                    return c.getLong(0);
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void exec(String sql, Object... args) throws Exception {
        inBackground(() -> {
            // Goes through the open helper's writable SQLite database, past the DAOs, to set up
            // tables directly; args bind to the ? placeholders in order.
            db().getOpenHelper().getWritableDatabase().execSQL(sql, args);
            return null;
        });
    }

    private long insertContact(String name, boolean group) throws Exception {
        UserPresence contact = new UserPresence();
        contact.setName(name);
        contact.setGroup(group);
        // An ONLINE state is what the edit test later expects to see as the checked online radio
        // button.
        contact.setState(UserPresence.PresenceType.ONLINE);
        // The DAO's insert returns the new row's id, which the tests use as refContactId in raw
        // SQL.
        return inBackground(() -> db().contactDao().insertContact(contact));
    }

    private void insertMessage(long contactId, long memberId) throws Exception {
        // Stores one message "hi" for the contact. memberId is -1 for a plain chat, or a group
        // member's id. deliveryStatus starts at 1, the value the read-state test expects again
        // after marking unread; marking read turns it into 2.
        exec("INSERT INTO conversation(data, type, messageDirection, deliveryStatus, time, isExtended, refContactId,"
                + " groupMemberId, isDownloaded) VALUES ('hi', 0, 1, 1, 0, 0, ?, ?, 0)", contactId, memberId);
    }

    private static void idle(long millis) {
        // Advances the fake clock, running every main-looper message due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Main as the splash leaves it: the database already open (ensureMyStatus). */
    private MainActivity startMain() {
        // Any query opens the database; the count itself is not used.
        count("SELECT COUNT(*) FROM contact");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The started activity, checked to be of the given class, built with the app's own intent. */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A start of another class fails here, before anything is built.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The chat list row showing the name, or null once there is none. */
    private static View chatRow(MainActivity main, String name) {
        // Searches only the contact list fragment's RecyclerView; if no such fragment is attached,
        // the result is null as well.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ContactFragment) {
                return rowNamed((RecyclerView) f.getView().findViewById(R.id.rvContact), R.id.tvName, name);
            }
        }
        return null;
    }

    private static View rowNamed(RecyclerView list, int textId, String name) {
        // Idles 50 ms first so pending list updates are bound. Only attached children are scanned,
        // so a row that is not laid out is not found.
        idle(50);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            // contentEquals compares against the view's CharSequence directly; rows without a view
            // of that id are skipped.
            if (text != null && name.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static View member(RecyclerView list, String name) {
        return rowNamed(list, R.id.tvMemberName, name);
    }

    /** Clicks the item with the id in the popup menu shown last. */
    private static void clickPopupItem(int id) {
        idle(50);
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        // Unlike the helper in CallJobsTest, this one does not stop at a match: every item with
        // the id is clicked, and a missing id clicks nothing rather than failing. Each item's
        // position is also passed as its id.
        ListView list = find(windows.get(windows.size() - 1), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == id) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        idle(50);
    }

    private static void click(Activity activity, int id) {
        // The idle afterwards lets the click's posted work, such as a started dialog, run before
        // the next step.
        activity.findViewById(id).performClick();
        idle(50);
    }

    private static void setText(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static DialogFragment dialog(AppCompatActivity activity, Class<?> type) {
        idle(50);
        // Dialog fragments are found by a tag equal to their class's simple name; without such a
        // fragment the result is null.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(type.getSimpleName());
    }

    private static void openFab(MainActivity main, int fab) {
        ViewGroup menu = main.findViewById(R.id.fam);
        // The last child of the floating action menu is clicked as its opener, and then the fab
        // with the given id is clicked.
        menu.getChildAt(menu.getChildCount() - 1).performClick();
        click(main, fab);
    }

    @Test
    public void createContactFromMenuStoresPresenceAndListsIt() throws Exception {
        MainActivity main = startMain();
        openFab(main, R.id.fabCreateAccount);
        AddContactActivity add = next(main, AddContactActivity.class);
        setText(add, R.id.etName, "Anna");
        // Choosing the time option makes the status a last-seen time; picking 7:05 in the dialog
        // is expected to be stored as "07:05" with the LAST_SEEN state.
        click(add, R.id.rbTime);
        click(add, R.id.btEditTime);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 5);
        picker.getButton(BUTTON_POSITIVE).performClick();
        click(add, R.id.tvSave);
        assertTrue(add.isFinishing());

        // Once the row shows in the chat list the save has finished, so the DAO's first contact is
        // the one just created.
        waitFor(() -> chatRow(main, "Anna") != null);
        UserPresence stored = inBackground(() -> db().contactDao().getAllContacts()).get(0);
        assertEquals(UserPresence.PresenceType.LAST_SEEN, stored.getState());
        assertEquals("07:05", stored.getStatusText());
        assertFalse(stored.isGroup());
    }

    @Test
    public void emptyContactGroupAndMemberNamesAreRefused() throws Exception {
        AddContactActivity add = Robolectric.buildActivity(AddContactActivity.class).setup().get();
        setText(add, R.id.etName, "");
        click(add, R.id.tvSave);
        // An empty contact name gives a toast and keeps the screen open.
        assertEquals(add.getString(R.string.username_required), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        AddGroupActivity group = Robolectric.buildActivity(AddGroupActivity.class).setup().get();
        click(group, R.id.tvAddMembers);
        DialogFragment member = dialog(group, AddGroupMemberDialog.class);
        // Pressing OK with an empty member name shows a toast and leaves the member dialog
        // showing.
        member.getView().findViewById(R.id.tvOk).performClick();
        assertEquals(group.getString(R.string.enter_member_name), ShadowToast.getTextOfLatestToast());
        assertTrue(member.getDialog().isShowing());
        setText(group, R.id.etName, "");
        click(group, R.id.tvSave);
        // The group screen's message is compared as literal text, not as a resource string.
        assertEquals("Enter a name", ShadowToast.getTextOfLatestToast());
        assertFalse(group.isFinishing());

        // Waiting for queued repository work first ensures no pending save could still add a row
        // before counting.
        drainRepository();
        assertEquals(0, count("SELECT COUNT(*) FROM contact"));
    }

    @Test
    public void editContactFromLongPressSavesAndChatHeaderFollows() throws Exception {
        insertContact("Anna", false);
        MainActivity main = startMain();
        waitFor(() -> chatRow(main, "Anna") != null);
        // A long click on the row opens its popup menu, from which editing is picked.
        chatRow(main, "Anna").performLongClick();
        clickPopupItem(R.id.optEditContact);
        AddContactActivity edit = next(main, AddContactActivity.class);
        assertEquals("Anna", ((EditText) edit.findViewById(R.id.etName)).getText().toString());
        // The edit screen opens prefilled from the stored contact, including its ONLINE state.
        assertTrue(((RadioButton) edit.findViewById(R.id.rbOnline)).isChecked());
        setText(edit, R.id.etName, "Anne");
        // Choosing the custom option lets free text become the status, which the chat header then
        // shows.
        click(edit, R.id.rbCustom);
        setText(edit, R.id.etCustom, "at work");
        click(edit, R.id.tvSave);

        waitFor(() -> chatRow(main, "Anne") != null);
        chatRow(main, "Anne").performClick();
        ConversationActivity chat = next(main, ConversationActivity.class);
        assertEquals("Anne", ((TextView) chat.findViewById(R.id.tvName)).getText().toString());
        assertEquals("at work", ((TextView) chat.findViewById(R.id.tvOnlineStatus)).getText().toString());
        // The stored row must carry both the new name and the custom status text.
        assertEquals(1, count("SELECT COUNT(*) FROM contact WHERE name = 'Anne' AND customStatus = 'at work'"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void profilePhotoFromGalleryIsRotatedFlippedSavedAndStored() throws Exception {
        // Both storage permissions are granted before the pick starts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery.app";
        gallery.activityInfo.name = "gallery.app.Pick";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), gallery);
        AddContactActivity add = Robolectric.buildActivity(AddContactActivity.class).setup().get();
        click(add, R.id.tvAddImage);
        // The add screen starts the picker for a result; its intent is kept so that result can be
        // delivered back later.
        Intent pickIntent = shadowOf(add).getNextStartedActivityForResult().intent;
        ProfileImagePickerActivity picker = Robolectric.buildActivity(ProfileImagePickerActivity.class, pickIntent)
                .setup().get();

        // a 200x100 picture: top-left red, bottom-left green, right half blue
        Bitmap shot = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 100; y++) {
                // Example: pixel (150, 20) is blue, (20, 20) is red and (20, 70) is green.
                shot.setPixel(x, y, x >= 100 ? Color.BLUE : y < 50 ? Color.RED : Color.GREEN);
            }
        }
        File picked = new File(picker.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers RESULT_OK, with a file URI of the PNG, as the reply to the request the picker
        // started.
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        CropImageView crop = picker.findViewById(R.id.cropImageView);
        // The crop view loads the image asynchronously, and getCroppedImage stays null until it
        // has.
        waitFor(() -> crop.getCroppedImage() != null);
        click(picker, R.id.ibRotateRight);
        click(picker, R.id.ibFlip);
        click(picker, R.id.tvSave);
        waitFor(picker::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        String name = shadowOf(picker).getResultIntent().getStringExtra("IMAGE_NAME");
        Bitmap saved;
        try (FileInputStream in = new FileInputStream(MediaCache.getInstance().getFilePath(name, null,
                MediaCache.MediaType.PROFILE))) {
            saved = BitmapFactory.decodeStream(in);
        }
        // turned right, then mirrored; the middle square is kept
        assertEquals(100, saved.getWidth());
        assertEquals(Color.RED, saved.getPixel(10, 10));
        assertEquals(Color.GREEN, saved.getPixel(90, 10));
        assertEquals(Color.BLUE, saved.getPixel(50, 90));

        // Forwarding the picker's result makes the add screen's save store the returned image name
        // as profilePic.
        shadowOf(add).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        click(add, R.id.tvSave);
        waitFor(() -> count("SELECT COUNT(*) FROM contact WHERE profilePic = ?", name) == 1);
    }

    @Test
    public void deleteContactRemovesRowMessagesCallsStatusAndMedia() throws Exception {
        // A status row with a NULL refContactId is stored first; it must be the one status row
        // left after the delete.
        exec("INSERT INTO status(time, refContactId) VALUES (0, NULL)");
        long id = insertContact("Anna", false);
        exec("INSERT INTO status(time, refContactId) VALUES (0, ?)", id);
        // count doubles as a fetch of the new status row's id, taken from the first column.
        long statusId = count("SELECT statusId FROM status WHERE refContactId = ?", id);
        exec("INSERT INTO status_entry(refStatusId, viewCount, bgColor, seen) VALUES (?, 0, 0, 0)", statusId);
        exec("INSERT INTO call(callDate, refContactId, callStatus) VALUES (0, ?, 1)", id);
        insertMessage(id, -1);
        MediaCache cache = MediaCache.getInstance();
        // Chat media sit in a folder named by the contact id and status media in one named by the
        // status id; both must go. The file under folder "1" must survive.
        File chatMedia = touch(cache.getFilePath("m.png", String.valueOf(id), MediaCache.MediaType.MEDIA));
        File statusMedia = touch(cache.getFilePath("s.png", String.valueOf(statusId), MediaCache.MediaType.STATUS));
        File myStatusMedia = touch(cache.getFilePath("mine.png", "1", MediaCache.MediaType.STATUS));

        MainActivity main = startMain();
        waitFor(() -> chatRow(main, "Anna") != null);
        chatRow(main, "Anna").performLongClick();
        clickPopupItem(R.id.optRemoveContact);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();

        waitFor(() -> chatRow(main, "Anna") == null);
        drainRepository();
        assertEquals(0, count("SELECT COUNT(*) FROM contact"));
        // Summing the three counts lets one assertion cover the contact's messages, calls and
        // status entries.
        assertEquals(0, count("SELECT COUNT(*) FROM conversation") + count("SELECT COUNT(*) FROM call")
                + count("SELECT COUNT(*) FROM status_entry"));
        assertEquals(1, count("SELECT COUNT(*) FROM status"));
        assertFalse(chatMedia.exists());
        assertFalse(statusMedia.exists());
        assertTrue(myStatusMedia.exists());
    }

    private static File touch(String path) throws Exception {
        File file = new File(path);
        // createNewFile gives false if the file already exists, so each file is shown to be new.
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void markChatReadAndUnreadByLongPressWithoutOpeningIt() throws Exception {
        long id = insertContact("Anna", false);
        insertMessage(id, -1);
        MainActivity main = startMain();
        waitFor(() -> chatRow(main, "Anna") != null);
        View row = chatRow(main, "Anna");
        // a held touch shows the menu and does not open the chat on release
        long now = SystemClock.uptimeMillis();
        // The touch goes down at (5, 5) and is held for 1 s of fake clock before ACTION_UP, whose
        // event time is now + 1000.
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idle(1000);
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, 5, 5, 0));
        idle(100);
        assertNull(shadowOf(main).getNextStartedActivity());

        clickPopupItem(R.id.optMarkAsRead);
        // The row's tag is its ContactInfo, and its message status changes at once, before the
        // stored row is checked.
        assertEquals(Message2.MessageStatus.SEEN, ((ContactInfo) chatRow(main, "Anna").getTag()).getMessageStatus());
        drainRepository();
        // The stored message's deliveryStatus moves from 1 to 2; marking unread below sets it back
        // to 1.
        assertEquals(2, count("SELECT deliveryStatus FROM conversation"));

        chatRow(main, "Anna").performLongClick();
        clickPopupItem(R.id.optMarkAsUnRead);
        assertEquals(Message2.MessageStatus.DELIVERED, ((ContactInfo) chatRow(main, "Anna").getTag()).getMessageStatus());
        drainRepository();
        assertEquals(1, count("SELECT deliveryStatus FROM conversation"));
    }

    /**
     * Opens the member dialog, types the name and optionally picks a colour in the spectrum
     * dialog, then presses OK. Each step idles 50 ms so the next dialog is attached.
     */
    private static void addMember(AddGroupActivity group, String name, boolean pickColour) {
        click(group, R.id.tvAddMembers);
        DialogFragment member = dialog(group, AddGroupMemberDialog.class);
        EditText input = member.getView().findViewById(R.id.etMemberName);
        input.setText(name);
        if (pickColour) {
            member.getView().findViewById(R.id.rlColorContainer).performClick();
            DialogFragment spectrum = dialog(group, SpectrumDialog.class);
            // find returns the first ColorItem in the dialog's view tree, which the group test
            // expects to be picker_colors[0].
            find(spectrum.getDialog().getWindow().getDecorView(), ColorItem.class).performClick();
            idle(50);
            ((AlertDialog) spectrum.getDialog()).getButton(BUTTON_POSITIVE).performClick();
            idle(50);
        }
        member.getView().findViewById(R.id.tvOk).performClick();
        idle(50);
    }

    @Test
    public void makeGroupFromMenuStoresGroupAndMembers() throws Exception {
        MainActivity main = startMain();
        openFab(main, R.id.fabCreateGroup);
        AddGroupActivity group = next(main, AddGroupActivity.class);
        setText(group, R.id.etName, "Team");
        addMember(group, "Bob", true);
        addMember(group, "Cid", false);
        click(group, R.id.tvSave);
        assertTrue(group.isFinishing());

        waitFor(() -> chatRow(main, "Team") != null);
        long id = count("SELECT contactId FROM contact WHERE name = 'Team' AND isGroup = 1");
        assertEquals(2, count("SELECT COUNT(*) FROM group_member WHERE refContactId = ?", id));
        // Bob, who picked a colour, stores the first picker colour.
        assertEquals(app.getResources().getIntArray(R.array.picker_colors)[0],
                count("SELECT color FROM group_member WHERE name = 'Bob'"));
        // Cid, who picked none, stores 0xffff0000; the int cast compares it as the signed int the
        // column holds.
        assertEquals(0xffff0000, (int) count("SELECT color FROM group_member WHERE name = 'Cid'"));
    }

    @Test
    public void editGroupChangesOneMemberAndDeletesAnotherWithItsMessages() throws Exception {
        long id = insertContact("Team", true);
        // Two members with colours 1 and 2 are inserted in one statement, both bound to the same
        // group id.
        exec("INSERT INTO group_member(refContactId, name, color) VALUES (?, 'Bob', 1), (?, 'Cid', 2)", id, id);
        long cid = count("SELECT groupMemberId FROM group_member WHERE name = 'Cid'");
        long bob = count("SELECT groupMemberId FROM group_member WHERE name = 'Bob'");
        // One message per member lets the test tell which member's messages the delete removes.
        insertMessage(id, bob);
        insertMessage(id, cid);
        MainActivity main = startMain();
        waitFor(() -> chatRow(main, "Team") != null);
        chatRow(main, "Team").performLongClick();
        clickPopupItem(R.id.optEditContact);
        AddGroupActivity group = next(main, AddGroupActivity.class);
        RecyclerView members = group.findViewById(R.id.rvGroupMembers);
        // The members list is filled in the background, so the test waits until both rows are
        // bound.
        waitFor(() -> member(members, "Bob") != null && member(members, "Cid") != null);

        member(members, "Bob").findViewById(R.id.ibEditMember).performClick();
        DialogFragment edit = dialog(group, AddGroupMemberDialog.class);
        EditText name = edit.getView().findViewById(R.id.etMemberName);
        assertEquals("Bob", name.getText().toString());
        name.setText("Rob");
        edit.getView().findViewById(R.id.tvOk).performClick();
        // Deleting a member asks for confirmation, and the positive button then removes the
        // member's row.
        member(members, "Cid").findViewById(R.id.ibDeleteMember).performClick();
        idle(50);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
        waitFor(() -> member(members, "Cid") == null);
        // Save triggers the writes; drainRepository below waits for the queued repository work
        // before counting.
        click(group, R.id.tvSave);

        drainRepository();
        assertEquals(1, count("SELECT COUNT(*) FROM group_member WHERE refContactId = ? AND name = 'Rob'", id));
        assertEquals(1, count("SELECT COUNT(*) FROM group_member"));
        // Bob's message survives under his unchanged member id although he was renamed; Cid's
        // message went with him.
        assertEquals(1, count("SELECT COUNT(*) FROM conversation WHERE groupMemberId = ?", bob));
        assertEquals(0, count("SELECT COUNT(*) FROM conversation WHERE groupMemberId = ?", cid));
    }

    @Test
    public void contactPickerListsPeopleAddsOneAndOpensCall() throws Exception {
        insertContact("Anna", false);
        insertContact("Team", true);
        MainActivity main = startMain();
        ((android.support.v4.view.ViewPager) main.findViewById(R.id.vpMainViewPager)).setCurrentItem(3);
        // On the calls tab this fab opens the contact picker.
        click(main, R.id.fabSupport);
        ContactListActivity picker = next(main, ContactListActivity.class);
        RecyclerView list = picker.findViewById(R.id.rvContact);
        waitFor(() -> rowNamed(list, R.id.tvName, "Anna") != null);
        // The group is absent even after Anna's row has appeared.
        assertNull(rowNamed(list, R.id.tvName, "Team"));

        click(picker, R.id.tvAddContact);
        // Adding a contact starts AddContactActivity for a result; it is built here and its result
        // is forwarded back by hand.
        Intent addIntent = shadowOf(picker).getNextStartedActivityForResult().intent;
        AddContactActivity add = Robolectric.buildActivity(AddContactActivity.class, addIntent).setup().get();
        setText(add, R.id.etName, "Zoe");
        click(add, R.id.tvSave);
        drainRepository();
        // Delivering the add screen's result code and intent to the picker makes the new contact
        // appear in its list.
        shadowOf(picker).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        waitFor(() -> rowNamed(list, R.id.tvName, "Zoe") != null);

        rowNamed(list, R.id.tvName, "Zoe").performClick();
        Intent call = shadowOf(picker).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        // The call intent carries the picked contact as the parcelable CONTACT extra.
        assertEquals("Zoe", ((UserPresence) call.getParcelableExtra("CONTACT")).getName());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void tutorialBackPressStoresFlagThenLeaves() throws Exception {
        AddContactActivity add = Robolectric.buildActivity(AddContactActivity.class).setup().get();
        // The first back press stores the tutorial flag under the class's simple name and stays;
        // the second back press finishes.
        add.onBackPressed();
        assertFalse(add.isFinishing());
        assertTrue(AppPreferences.getFlag(app, AddContactActivity.class.getSimpleName()));
        add.onBackPressed();
        assertTrue(add.isFinishing());

        // The group screen's back button also sets the flag under AddContactActivity's name, so
        // the flag is cleared first to observe it being set again.
        AppPreferences.setFlag(app, AddContactActivity.class.getSimpleName(), false);
        AddGroupActivity group = Robolectric.buildActivity(AddGroupActivity.class).setup().get();
        click(group, R.id.ibBack);
        assertFalse(group.isFinishing());
        assertTrue(AppPreferences.getFlag(app, AddContactActivity.class.getSimpleName()));
        click(group, R.id.ibBack);
        assertTrue(group.isFinishing());
    }
}
