package com.zenvatia.whatsfake;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvatia.whatsfake.dialogs.AddGroupMemberDialog;
import com.zenvatia.whatsfake.dialogs.ConversationAudioDialog;
import com.zenvatia.whatsfake.dialogs.ConversationStatusDialog;
import com.zenvatia.whatsfake.dialogs.GroupMembersDialog;
import com.zenvatia.whatsfake.room.dao2.DatabaseManager;
import com.zenvatia.whatsfake.room.entity.GroupMember;
import com.zenvatia.whatsfake.room.entity.Message2;
import com.zenvatia.whatsfake.room.entity.UserPresence;
import com.zenvatia.whatsfake.util.AppPreferences;
import com.zenvatia.whatsfake.util.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.zenvatia.whatsfake.room.entity.Message2.MessageDirection.*;
import static com.zenvatia.whatsfake.room.entity.Message2.MessageKind.*;
import static com.zenvatia.whatsfake.room.entity.Message2.MessageStatus.*;
import static org.robolectric.Shadows.shadowOf;

public class ConversationJobsTest extends AppTestCase {

    /**
     * Kept so a test can read the chats list after the chat has been opened.
     */
    private MainActivity main;

    private UserPresence storeContact(String name, boolean group) throws Exception {
        UserPresence contact = new UserPresence();
        contact.setName(name);
        contact.setState(UserPresence.PresenceType.ONLINE);
        contact.setUnreadCount(3);
        contact.setGroup(group);
        long id = inBackground(() -> DatabaseManager.getInstance(app).insertContact(contact));
        // The id from the insert lets later messages and members refer to this contact.
        contact.setContactId(id);
        return contact;
    }

    private Message2 storeMessage(UserPresence contact, String text, Message2.MessageDirection sender,
                                  Message2.MessageKind kind) throws Exception {
        Message2 message = new Message2();
        message.setRefContactId(contact.getId());
        message.setData(text);
        message.setKind(kind);
        message.setStatus(SEEN);
        message.setSender(sender);
        message.setGroupMemberId(-1);
        message.setTimestamp(new Date());
        inBackground(() -> { DatabaseManager.getInstance(app).saveConversation(message); return null; });
        return message;
    }

    private List<Message2> stored(UserPresence contact) throws Exception {
        // The DAO takes the contact id as an int.
        return inBackground(() -> DatabaseManager.getInstance(app).getDatabase().conversationDao().getByContactId((int) contact.getId()));
    }

    private int unread() throws Exception {
        // get(0) holds only while the database has one contact, as every test here stores.
        return inBackground(() -> DatabaseManager.getInstance(app).getDatabase().contactDao().getAllContacts().get(0).getUnreadCount());
    }

    private long memberId(String name) throws Exception {
        return inBackground(() -> {
            try (Cursor c = DatabaseManager.getInstance(app).getDatabase()
                    .query("SELECT groupMemberId FROM group_member WHERE name = ?", new Object[]{name})) {
                // -2 when no member has that name, so a missing member can never match the -1 that
                // storeMessage gives messages without a member.
                return c.moveToFirst() ? c.getLong(0) : -2;
            }
        });
    }

    /** A chat opened before: no first-visit divider or tutorial. */
    private void visitedBefore() {
        // The first-visit flag is keyed by ConversationActivity's simple name.
        AppPreferences.setFlag(app, ConversationActivity.class.getSimpleName(), true);
    }

    /** Opens the chats list and taps the chat's row, as the user does. */
    private ConversationActivity openChat(UserPresence contact) throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView chats = main.findViewById(R.id.rvContact);
        // Each test stores a single contact, so its row is the only one.
        waitFor(() -> chats.getChildCount() == 1);
        chats.getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ConversationActivity chat = Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
        // Opening the chat starts services, such as the writes of the unread reset and the
        // first-visit divider, which must run before the list can finish loading.
        runStartedServices();
        waitFor(() -> chat.findViewById(R.id.rlProgress).getVisibility() == View.GONE);
        return chat;
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null until the list has laid out, so the looper
        // runs first to let a pending layout happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The messages the shown rows are bound to, once the list has laid out. */
    private static List<Object> boundMessages(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        List<Object> bound = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row's tag is the message it was bound to, which settle compares across reloads.
            bound.add(list.getChildAt(i).getTag());
        }
        return bound;
    }

    /**
     * Runs the writes the app started and waits until the chat shows them: every row rebound to a
     * message reloaded from the database, and the condition met. A reload that lands later rebinds
     * the rows under the next step, and one that lands during a held press loses the long press.
     */
    private void settle(RecyclerView list, BooleanSupplier shown) throws Exception {
        List<Object> before = boundMessages(list);
        runStartedServices();
        // Collections.disjoint compares the bound tags with equals, so this waits until no row
        // still holds a message object seen before the writes ran, not only for the condition,
        // which an old binding could already meet.
        waitFor(() -> Collections.disjoint(before, boundMessages(list)) && shown.getAsBoolean());
    }

    /** Holds the finger on the view past the long-press time, then lifts it, as a user does. */
    private static void longPress(View view) {
        long down = SystemClock.uptimeMillis();
        // The touch point (5, 5) lies inside the view.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Idles the main looper for one second while the finger is still down, longer than the
        // platform's long-press timeout, so the long press fires before ACTION_UP arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an item of the popup menu the app just showed (a MenuPopupHelper list). */
    private static void chooseMenuItem(int itemId) {
        shadowOf(Looper.getMainLooper()).idle();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        // The popup is the window added last, so its root is the last name in the list.
        ListView menu = find(windows.getRootView(names[names.length - 1]), ListView.class);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                // The popup list is clicked by position with no view; the position also serves as
                // the row id.
                menu.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View audioDialog(ConversationActivity chat) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((ConversationAudioDialog) chat.getSupportFragmentManager()
                .findFragmentByTag("ConversationAudioDialog")).getView();
    }

    private static void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A view's text without the no-break spaces that keep room for the bubble's time. */
    private static String text(View parent, int id) {
        // Without these spaces the text can be compared with the plain string the test typed.
        return ((TextView) parent.findViewById(id)).getText().toString().replace("\u00A0", "");
    }

    private static void check(Object screen, int id) {
        ((RadioButton) find(screen, id)).setChecked(true);
    }

    private static void put(Object screen, int id, String text) {
        ((TextView) find(screen, id)).setText(text);
    }

    private static View find(Object screen, int id) {
        // Accepts either a View or an Activity, since dialogs are fragments with a view and the
        // editor is an activity.
        return screen instanceof View ? ((View) screen).findViewById(id) : ((android.app.Activity) screen).findViewById(id);
    }

    private static int rule(View view, int verb) {
        return ((RelativeLayout.LayoutParams) view.getLayoutParams()).getRule(verb);
    }

    private static RecyclerView bubbles(ConversationActivity chat) {
        return chat.findViewById(R.id.rvConversation);
    }

    @Test
    public void openChatShowsHeaderAndMessagesResetsUnreadAndStoresToday() throws Exception {
        UserPresence alice = storeContact("Alice", false);
        storeMessage(alice, "first", INCOMING, TEXT);
        storeMessage(alice, "second", OUTGOING, TEXT);

        ConversationActivity chat = openChat(alice);
        RecyclerView list = bubbles(chat);
        // Two messages plus the "TODAY" divider stored on the first visit, since visitedBefore is
        // not called here.
        waitFor(() -> list.getChildCount() == 3);

        assertEquals("Alice", ((TextView) chat.findViewById(R.id.tvName)).getText().toString());
        assertEquals("online", ((TextView) chat.findViewById(R.id.tvOnlineStatus)).getText().toString());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.tvOnlineStatus).getVisibility());
        // Opening the chat resets the unread count of 3 that storeContact set.
        assertEquals(0, unread());
        List<Message2> rows = stored(alice);
        // The divider is stored after the existing messages, so it is the third row.
        assertEquals(DATE, rows.get(2).getSender());
        assertEquals("TODAY", rows.get(2).getData());
        assertEquals("first", text(list.getChildAt(0), R.id.tvMessage));
        assertEquals("second", text(list.getChildAt(1), R.id.tvMessage));
        assertEquals("TODAY", text(list.getChildAt(2), R.id.tvDate));
    }

    /** Types the text and taps the send button; the bubble shows before the user types on. */
    private void type(ConversationActivity chat, String text, int sendButton) throws Exception {
        int shown = bubbles(chat).getChildCount();
        ((TextView) chat.findViewById(R.id.etMessage)).setText(text);
        chat.findViewById(sendButton).performClick();
        runStartedServices();
        waitFor(() -> bubbles(chat).getChildCount() > shown);
    }

    @Test
    public void writeAsMeAndAsFriendShowsBubblesAndStoresThem() throws Exception {
        UserPresence alice = storeContact("Alice", false);
        ConversationActivity chat = openChat(alice);
        waitFor(() -> bubbles(chat).getChildCount() == 1);
        // With no text typed, the incoming send button starts no write.
        chat.findViewById(R.id.ibSendIncoming).performClick();
        assertNull(shadowOf(app).peekNextStartedService());
        type(chat, "from me", R.id.ibSendOutGoing);
        type(chat, "from her", R.id.ibSendIncoming);
        type(chat, "and again", R.id.ibSendIncoming);
        RecyclerView list = bubbles(chat);
        List<Message2> rows = stored(alice);
        // The first-visit divider plus the three typed messages.
        assertEquals(4, rows.size());
        assertEquals(OUTGOING, rows.get(1).getSender());
        assertEquals(INCOMING, rows.get(2).getSender());
        // The first message of a run from one sender is not extended; the following one from the
        // same sender is.
        assertFalse(rows.get(2).isExtended());
        assertTrue(rows.get(3).isExtended());
        View mine = list.getChildAt(1), hers = list.getChildAt(2);
        assertEquals("from me", text(mine, R.id.tvMessage));
        assertEquals("from her", text(hers, R.id.tvMessage));
        // Bubbles from me sit on the right, bubbles from the friend on the left.
        assertNotEquals(0, rule(mine.findViewById(R.id.layoutBubble), RelativeLayout.ALIGN_PARENT_RIGHT));
        assertNotEquals(0, rule(hers.findViewById(R.id.layoutBubble), RelativeLayout.ALIGN_PARENT_LEFT));
        assertEquals(AppUtils.formatTime(app, rows.get(1).getTimestamp()), text(mine, R.id.tvTime));
        assertEquals(View.VISIBLE, mine.findViewById(R.id.ivMessageStatus).getVisibility());
        // Only my own messages show the delivery tick.
        assertEquals(View.GONE, hers.findViewById(R.id.ivMessageStatus).getVisibility());
    }

    @Test
    public void incomingInGroupAsksTheSenderWhoCanBeAddedThere() throws Exception {
        UserPresence friends = storeContact("Friends", true);
        ConversationActivity chat = openChat(friends);
        waitFor(() -> bubbles(chat).getChildCount() == 1);
        put(chat, R.id.etMessage, "hello all");
        chat.findViewById(R.id.ibSendIncoming).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GroupMembersDialog members = (GroupMembersDialog) chat.getSupportFragmentManager()
                .findFragmentByTag("GroupMembersDialog");
        members.getView().findViewById(R.id.tvAddNewMember).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AddGroupMemberDialog add = (AddGroupMemberDialog) chat.getSupportFragmentManager()
                .findFragmentByTag("AddGroupMemberDialog");
        ((TextView) add.getView().findViewById(R.id.etMemberName)).setText("Carol");
        add.getView().findViewById(R.id.tvOk).performClick();
        // Adding the member starts the write; the test waits for it, then runs it.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        runStartedServices();
        RecyclerView list = bubbles(chat);
        // The first-visit divider plus the new message.
        waitFor(() -> list.getChildCount() == 2);

        long carol = memberId("Carol");
        Message2 row = stored(friends).get(1);
        assertEquals(INCOMING, row.getSender());
        assertEquals(carol, row.getGroupMemberId());
        assertEquals("Carol", text(list.getChildAt(1), R.id.tvGroupMemberName));
    }

    @Test
    public void audioMessageSavesTheChoicesItShowsDefaultsToOneMinuteAndIsEditedByTap() throws Exception {
        visitedBefore();
        UserPresence alice = storeContact("Alice", false);
        ConversationActivity chat = openChat(alice);
        chat.findViewById(R.id.ibSendOutGoing).performClick();
        View dialog = audioDialog(chat);
        // Each default is the checked button of its own RadioGroup: outgoing, music, seen.
        for (int shown : new int[]{R.id.rbOutgoing, R.id.rbMusic, R.id.rbSeen}) {
            assertEquals(shown, ((RadioGroup) dialog.findViewById(shown).getParent()).getCheckedRadioButtonId());
        }
        // An empty length must be stored and shown as "1:00".
        put(dialog, R.id.etAudioLength, "");
        dialog.findViewById(R.id.tvOk).performClick();
        RecyclerView list = bubbles(chat);
        settle(list, () -> list.getChildCount() == 2);
        List<Message2> rows = stored(alice);
        Message2 music = rows.get(1);
        assertEquals(MUSIC, music.getKind());
        assertEquals(OUTGOING, music.getSender());
        assertEquals(SEEN, music.getStatus());
        assertEquals("1:00", music.getMediaLength());
        assertEquals("1:00", text(row(list, 1), R.id.tvAudioTimeMusic));

        row(list, 1).performClick();
        dialog = audioDialog(chat);
        assertEquals("1:00", text(dialog, R.id.etAudioLength));
        check(dialog, R.id.rbIncoming);
        check(dialog, R.id.rbAudio);
        check(dialog, R.id.rbDelivered);
        put(dialog, R.id.etAudioLength, "0:42");
        dialog.findViewById(R.id.tvOk).performClick();
        settle(list, () -> "0:42".equals(text(row(list, 1), R.id.tvAudioTime)));
        Message2 audio = stored(alice).get(1);
        // The same id shows that the tap edits the stored message rather than adding another.
        assertEquals(music.getId(), audio.getId());
        assertEquals(AUDIO, audio.getKind());
        assertEquals(INCOMING, audio.getSender());
        assertEquals(DELIVERED, audio.getStatus());
    }

    @Test
    public void groupAudioFromFriendNeedsAMember() throws Exception {
        visitedBefore();
        ConversationActivity chat = openChat(storeContact("Friends", true));
        chat.findViewById(R.id.ibSendOutGoing).performClick();
        View dialog = audioDialog(chat);
        check(dialog, R.id.rbIncoming);
        // Choosing "incoming" in a group opens the member picker; it is dismissed here with nobody
        // chosen.
        shadowOf(Looper.getMainLooper()).idle();
        ((GroupMembersDialog) chat.getSupportFragmentManager().findFragmentByTag("GroupMembersDialog")).dismiss();
        dialog.findViewById(R.id.tvOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.group_member_not_selected), ShadowToast.getTextOfLatestToast());
        // Without a member the dialog falls back to "outgoing", shows the toast and starts no
        // write.
        assertTrue(((RadioButton) dialog.findViewById(R.id.rbOutgoing)).isChecked());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    /** Alice's chat, opened before, holding "one" and "two" from me and "three" from her. */
    private UserPresence aliceWithThreeMessages() throws Exception {
        visitedBefore();
        UserPresence alice = storeContact("Alice", false);
        storeMessage(alice, "one", OUTGOING, TEXT);
        storeMessage(alice, "two", OUTGOING, TEXT);
        storeMessage(alice, "three", INCOMING, TEXT);
        return alice;
    }

    /** Taps the bubble and opens the editor with the intent the chat sent. */
    private EditConversationActivity edit(ConversationActivity chat, View bubble) {
        bubble.performClick();
        return Robolectric.buildActivity(EditConversationActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup().get();
    }

    @Test
    public void editOneMessageSavesTextSenderStatusTimeAndFixesTheNextBubble() throws Exception {
        UserPresence alice = aliceWithThreeMessages();
        ConversationActivity chat = openChat(alice);
        RecyclerView list = bubbles(chat);

        // Row 1 is "two", between "one" and "three".
        EditConversationActivity editor = edit(chat, row(list, 1));
        put(editor, R.id.etMessage, "two, edited");
        check(editor, R.id.rbIncoming);
        check(editor, R.id.rbDelivered);
        editor.findViewById(R.id.btChangeTime).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Only hour and minute are set; the date part of the timestamp stays.
        picker.updateTime(9, 30);
        clickPositive();
        editor.findViewById(R.id.ibSave).performClick();
        settle(list, () -> "two, edited".equals(text(row(list, 1), R.id.tvMessage)));

        List<Message2> rows = stored(alice);
        assertEquals(INCOMING, rows.get(1).getSender());
        assertEquals(DELIVERED, rows.get(1).getStatus());
        assertFalse(rows.get(1).isExtended());
        // Now that "two" is incoming, "three" continues that run and becomes extended.
        assertTrue(rows.get(2).isExtended());
        Calendar time = Calendar.getInstance();
        time.setTime(rows.get(1).getTimestamp());
        assertEquals(9, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, time.get(Calendar.MINUTE));
        assertNotEquals(0, rule(row(list, 1).findViewById(R.id.layoutBubble), RelativeLayout.ALIGN_PARENT_LEFT));
    }

    @Test
    public void editMediaLengthGroupSenderAndDeletions() throws Exception {
        visitedBefore();
        UserPresence friends = storeContact("Friends", true);
        storeMessage(friends, "photo", OUTGOING, IMAGE);
        storeMessage(friends, "bye", OUTGOING, TEXT);
        storeMessage(friends, "later", OUTGOING, TEXT);
        GroupMember bob = new GroupMember();
        bob.setName("Bob");
        bob.setRefContactId(friends.getId());
        inBackground(() -> { DatabaseManager.getInstance(app).insertGroupMember(bob); return null; });
        ConversationActivity chat = openChat(friends);
        RecyclerView list = bubbles(chat);
        waitFor(() -> list.getChildCount() == 3);

        // Row 0 is the image; changing it to video also makes the play time field count.
        EditConversationActivity editor = edit(chat, row(list, 0));
        check(editor, R.id.rbVideo);
        put(editor, R.id.etPlayTime, "0:42");
        check(editor, R.id.rbIncoming);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView members = ((GroupMembersDialog) editor.getSupportFragmentManager()
                .findFragmentByTag("GroupMembersDialog")).getView().findViewById(R.id.rvGroupMembers);
        // Bob is the only member of this group, so the list holds one row.
        waitFor(() -> members.getChildCount() == 1);
        members.getChildAt(0).performClick();
        editor.findViewById(R.id.ibSave).performClick();
        settle(list, () -> "0:42".equals(text(row(list, 0), R.id.tvVideoPlayTime)));
        Message2 video = stored(friends).get(0);
        assertEquals(VIDEO, video.getKind());
        assertEquals(memberId("Bob"), video.getGroupMemberId());
        assertEquals("Bob", text(row(list, 0), R.id.tvGroupMemberName));

        editor = edit(chat, row(list, 1));
        // Saving an empty text removes the message, so three rows become two.
        put(editor, R.id.etMessage, "");
        editor.findViewById(R.id.ibSave).performClick();
        settle(list, () -> list.getChildCount() == 2);
        editor = edit(chat, row(list, 1));
        editor.findViewById(R.id.ibDelete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Delete only asks first: no write starts before the positive button is clicked.
        assertNull(shadowOf(app).peekNextStartedService());
        clickPositive();
        settle(list, () -> list.getChildCount() == 1);
        // Only the video message is left.
        assertEquals(1, stored(friends).size());
    }

    @Test
    public void multiSelectEditsStatusAndTimeThenDeletes() throws Exception {
        UserPresence alice = aliceWithThreeMessages();
        ConversationActivity chat = openChat(alice);
        RecyclerView list = bubbles(chat);
        waitFor(() -> list.getChildCount() == 3);

        // A long press starts selection with row 0; a plain tap then adds row 1.
        longPress(row(list, 0));
        row(list, 1).performClick();
        assertEquals("2", ((TextView) chat.findViewById(R.id.tvMarkCount)).getText().toString());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.rlEditToolBar).getVisibility());
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.rlMarkedOverlay).getVisibility());
        chat.findViewById(R.id.ibEdit).performClick();
        chooseMenuItem(R.id.optEditDeliveryStatus);
        View status = ((ConversationStatusDialog) chat.getSupportFragmentManager()
                .findFragmentByTag("ConversationStatusDialog")).getView();
        check(status, R.id.rbDelivered);
        status.findViewById(R.id.tvOk).performClick();
        settle(list, () -> chat.findViewById(R.id.rlEditToolBar).getVisibility() == View.GONE);
        assertEquals(DELIVERED, stored(alice).get(1).getStatus());
        // The third message was not selected and keeps the SEEN that storeMessage gave it.
        assertEquals(SEEN, stored(alice).get(2).getStatus());

        longPress(row(list, 2));
        chat.findViewById(R.id.ibEdit).performClick();
        chooseMenuItem(R.id.optEditTime);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(7, 5);
        clickPositive();
        // The check only needs the shown time to begin with "07:05".
        settle(list, () -> text(row(list, 2), R.id.tvTime).startsWith("07:05"));

        longPress(row(list, 1));
        chat.findViewById(R.id.ibDelete).performClick();
        clickPositive();
        settle(list, () -> list.getChildCount() == 2);
        assertEquals("three", stored(alice).get(1).getData());
        // "three" now follows "one", which came from the other side, so it still starts a run.
        assertFalse(stored(alice).get(1).isExtended());
    }

    @Test
    public void dateDividerIsAddedAndEditedWithTodayYesterdayOrDate() throws Exception {
        visitedBefore();
        UserPresence alice = storeContact("Alice", false);
        ConversationActivity chat = openChat(alice);
        RecyclerView list = bubbles(chat);
        chat.findViewById(R.id.ibMore).performClick();
        chooseMenuItem(R.id.optAddDateDivider);
        Calendar day = Calendar.getInstance();
        // One day back, so the divider must read "YESTERDAY".
        day.add(Calendar.DATE, -1);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        clickPositive();
        settle(list, () -> list.getChildCount() == 1);
        assertEquals("YESTERDAY", text(row(list, 0), R.id.tvDate));
        assertEquals("YESTERDAY", stored(alice).get(0).getData());
        SimpleDateFormat clock = new SimpleDateFormat("HH:mm:ss.SSS");
        String timeOfDay = clock.format(stored(alice).get(0).getTimestamp());

        row(list, 0).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2020, Calendar.MARCH, 5);
        clickPositive();
        // A date older than yesterday gets the label formatDateLabel gives, upper-cased as the
        // divider shows it.
        String label = AppUtils.formatDateLabel(app, new GregorianCalendar(2020, Calendar.MARCH, 5).getTime(), true).toUpperCase();
        settle(list, () -> label.equals(text(row(list, 0), R.id.tvDate)));
        assertEquals(1, stored(alice).size());
        assertEquals(label, stored(alice).get(0).getData());
        // Changing the divider's date keeps its time of day down to the millisecond.
        assertEquals(timeOfDay, clock.format(stored(alice).get(0).getTimestamp()));
    }

    @Test
    public void unreadCountIsShownOnTheChatRow() throws Exception {
        visitedBefore();
        UserPresence alice = storeContact("Alice", false);
        ConversationActivity chat = openChat(alice);
        chat.findViewById(R.id.ibMore).performClick();
        chooseMenuItem(R.id.optSetUnreadCount);
        ListView counts = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Assumes the list item at position n sets an unread count of n, so position 42 gives 42.
        counts.performItemClick(null, 42, 42);
        // The chats list of the MainActivity opened by openChat must show the new count without
        // being rebuilt.
        RecyclerView chats = main.findViewById(R.id.rvContact);
        waitFor(() -> "42".contentEquals(((TextView) chats.getChildAt(0).findViewById(R.id.tvUnreadCount)).getText()));
        assertEquals(View.VISIBLE, chats.getChildAt(0).findViewById(R.id.tvUnreadCount).getVisibility());
        assertEquals(42, unread());
    }
}
