/*
 * Drives the call screens end to end through Robolectric. Contacts are stored through
 * DataLayerTest, screens are opened by clicks, and each started intent is rebuilt as a real
 * activity by next. Assertions read the call screen's views, the calls tab's RecyclerView and the
 * call log observed from the repository's LiveData. The main looper's fake clock is advanced
 * explicitly for the call timer and long presses. waitFor covers work that ends on other threads,
 * such as repository writes and Picasso's image loading.
 */
package com.zenvatia.whatsfake;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvatia.whatsfake.model.StatusItem;
import com.zenvatia.whatsfake.room.dao2.AppRepository;
import com.zenvatia.whatsfake.room.entity.SyncCursor;
import com.zenvatia.whatsfake.room.entity.UserPresence;
import com.zenvatia.whatsfake.util.MediaCache;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Calls (jobs J31-J33): the prank call screen from a chat and from the calls tab, and the call log.
 */
public class CallJobsTest extends AppTestCase {

    /**
     * Writes an 8x8 PNG into the profile media folder, named after the contact plus ".png", so
     * that a picture file for the contact exists. It then stores the contact as a non-group
     * through DataLayerTest and returns the saved entity.
     */
    private UserPresence contactWithPicture(String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(
                MediaCache.getInstance().getFilePath(name + ".png", null, MediaCache.MediaType.PROFILE))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return DataLayerTest.saveContact(app, name, false, null);
    }

    private static boolean showsPicture(ImageView view) {
        // Compares the drawable's class name, so only a drawable set by Picasso counts; any other
        // drawable, or none, gives false.
        return view.getDrawable() != null && view.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * getNextStartedActivity consumes the recorded intent, so each call sees the next start. The
     * same intent is passed to the built activity so its extras, such as CONTACT, reach it; a
     * start of another class fails the assertEquals.
     */
    private <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    private List<StatusItem> callLog(int size) throws Exception {
        // observe waits until the LiveData of logged calls holds exactly size items and hands back
        // that list; callLog(0) therefore checks that the log became empty.
        return DataLayerTest.observe(AppRepository.StatusRepository.getCalls(app), l -> l.size() == size);
    }

    private MainActivity mainOnCallsTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.vpMainViewPager)).setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Picks an item of the popup menu the screen has shown, as a tap on it does. */
    private static void pickMenuItem(int itemId) {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        // The newest window is taken to be the popup just shown, and its ListView holds the menu's
        // items.
        ListView list = find(windows.get(windows.size() - 1), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                // The first item with the id is clicked and the helper returns; if no item has the
                // id, the loop ends and an AssertionError is thrown.
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("menu item not shown");
    }

    @Test
    public void prankCallFromAChatShowsTheCallerRunsTheTimerAndIsLogged() throws Exception {
        UserPresence anna = contactWithPicture("Anna");
        ConversationActivity chat = Robolectric.buildActivity(ConversationActivity.class,
                new Intent(app, ConversationActivity.class).putExtra("CONTACT", anna)).setup().get();
        chat.findViewById(R.id.ibCall).performClick();
        CallActivity call = next(chat, CallActivity.class);

        assertEquals("Anna", text(call.getWindow().getDecorView(), R.id.tvCallerName));
        // The timer shows 00:00 after 4 s, then counts each second (Robolectric's ticks drift by a
        // few ms each); hours appear from the first hour.
        View screen = call.getWindow().getDecorView();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("00:00", text(screen, R.id.tvCallTime));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        // By now 4 + 65 = 69 s have passed, about 65 s of counting, so the timer reads near 01:05;
        // the pattern accepts 01:00 to 01:09 to allow for drift.
        assertTrue(text(screen, R.id.tvCallTime).matches("01:0\\d"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3600));
        // After another 3600 s, about 3665 s have been counted, roughly 1:01:05; the pattern
        // accepts 01:00:xx or 01:01:xx.
        assertTrue(text(screen, R.id.tvCallTime).matches("01:0[01]:\\d\\d"));
        // Picasso hands its results over after a delay, so the picture shows once time has passed.
        waitFor(() -> showsPicture(call.findViewById(R.id.ivProfileImage)));

        CheckBox speaker = call.findViewById(R.id.cbCallVolume);
        CheckBox mute = call.findViewById(R.id.cbCallMic);
        // The checkboxes are toggled by clicking their containers; a second click on the volume
        // container turns the speaker off again.
        call.findViewById(R.id.rlVolumeContainer).performClick();
        call.findViewById(R.id.rlMicContainer).performClick();
        assertTrue(speaker.isChecked() && mute.isChecked());
        call.findViewById(R.id.rlVolumeContainer).performClick();
        assertFalse(speaker.isChecked());
        call.findViewById(R.id.ibEndCall).performClick();
        assertTrue(call.isFinishing());

        // Ending the call must have logged exactly one call, carrying the contact's name and id.
        StatusItem logged = callLog(1).get(0);
        assertEquals("Anna", logged.getTitle());
        assertEquals(anna.getId(), logged.getContactId());
    }

    @Test
    public void newCallFromTheCallsTabPicksAContactThenCalls() throws Exception {
        contactWithPicture("Anna");
        // A group is stored as well, so the picker's leaving out of groups can be checked.
        DataLayerTest.saveContact(app, "Friends", true, null);
        MainActivity main = mainOnCallsTab();
        // On the calls tab this fab opens the contact picker.
        main.findViewById(R.id.fabSupport).performClick();
        ContactListActivity picker = next(main, ContactListActivity.class);

        // Groups cannot be called: only the contact is offered.
        RecyclerView contacts = picker.findViewById(R.id.rvContact);
        // The picker's list is filled from a background load, so the test waits for its single
        // row.
        waitFor(() -> contacts.getChildCount() == 1);
        assertEquals("Anna", text(contacts.getChildAt(0), R.id.tvName));
        contacts.getChildAt(0).performClick();
        // Picking a contact both finishes the picker and starts the call, and the call is already
        // in the log.
        assertTrue(picker.isFinishing());
        CallActivity call = next(picker, CallActivity.class);
        assertEquals("Anna", text(call.getWindow().getDecorView(), R.id.tvCallerName));
        assertEquals("Anna", callLog(1).get(0).getTitle());
    }

    @Test
    public void callLogShowsNewestFirstCallsAgainRemovesAndClears() throws Exception {
        UserPresence anna = contactWithPicture("Anna");
        UserPresence bob = DataLayerTest.saveContact(app, "Bob", false, null);
        // Bob's call is inserted first but dated one day earlier, so Anna coming first proves the
        // list is ordered by date, not by insertion.
        for (UserPresence contact : new UserPresence[]{bob, anna}) {
            Calendar date = Calendar.getInstance();
            if (contact == bob) date.add(Calendar.DATE, -1);
            SyncCursor call = new SyncCursor();
            call.setDate(date.getTime());
            call.setCallStatus(1);
            call.setContactId(contact.getId());
            AppRepository.StatusRepository.insertCall(app, call);
        }
        MainActivity main = mainOnCallsTab();
        RecyclerView rows = main.findViewById(R.id.rvCallLog);
        // Advancing the clock by 1 s gives delayed deliveries, such as Picasso's, time to post
        // before waitFor starts polling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> rows.getChildCount() == 2 && showsPicture(rows.getChildAt(0).findViewById(R.id.civProfilePic)));
        assertEquals("Anna", text(rows.getChildAt(0), R.id.tvName));
        // A call from today is labelled "Today, " followed by the time, and yesterday's call
        // "Yesterday, ".
        assertTrue(text(rows.getChildAt(0), R.id.tvCallTime).startsWith("Today, "));
        assertEquals("Bob", text(rows.getChildAt(1), R.id.tvName));
        assertTrue(text(rows.getChildAt(1), R.id.tvCallTime).startsWith("Yesterday, "));

        // Tapping a row calls that contact again, which logs one more call.
        rows.getChildAt(1).performClick();
        CallActivity call = next(main, CallActivity.class);
        assertEquals("Bob", text(call.getWindow().getDecorView(), R.id.tvCallerName));
        // The new call is now the newest, so Bob moves to index 0 and yesterday's Bob row shifts
        // to index 2.
        waitFor(() -> rows.getChildCount() == 3);
        assertEquals("Bob", text(rows.getChildAt(0), R.id.tvName));

        // A long press (down, held, up) opens the row's menu and does not call as well.
        View bobYesterday = rows.getChildAt(2);
        // Both events share the same down time; the up event's time is 2 s of fake clock later,
        // long enough to count as a long press.
        long down = SystemClock.uptimeMillis();
        bobYesterday.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        bobYesterday.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // No started activity shows that the long press did not also fire the row's click.
        assertNull(shadowOf(main).getNextStartedActivity());
        pickMenuItem(R.id.optRemoveCallLog);
        waitFor(() -> rows.getChildCount() == 2);
        // With yesterday's row removed, the new Bob call stays at index 0 and Anna follows at
        // index 1.
        assertEquals("Anna", text(rows.getChildAt(1), R.id.tvName));
        assertTrue(text(rows.getChildAt(0), R.id.tvCallTime).startsWith("Today, "));

        main.findViewById(R.id.ibMore).performClick();
        pickMenuItem(R.id.optClearCallLog);
        // Clearing asks first through an AlertDialog titled with remove_call_logs; only its
        // positive button clears the log.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.remove_call_logs), shadowOf(confirm.getWindow()).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows.getChildCount() == 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvNoCallLogs).getVisibility());
        // Besides the empty list, the repository's call log itself must reach zero entries.
        callLog(0);
    }
}
