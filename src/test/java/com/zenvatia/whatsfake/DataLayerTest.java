/*
 * Tests that drive the data layer the way the screens do: rows are written through AppRepository's
 * static calls and read back by observing the screens' LiveData until a value passes a check.
 * Writes are finished before reading, with drainRepository or, for saveConversation,
 * runStartedServices. One test stores a contact with two messages, a call, a status and two status
 * entries, checks the joined rows, then deletes the contact and counts rows per table to show that
 * everything tied to it went too. The other stores a group with two members and checks that it is
 * kept out of the contact list.
 */
package com.zenvatia.whatsfake;

import android.arch.lifecycle.LiveData;
import android.database.Cursor;

import com.zenvatia.whatsfake.model.ChatSession;
import com.zenvatia.whatsfake.model.ContactInfo;
import com.zenvatia.whatsfake.model.StatusItem;
import com.zenvatia.whatsfake.room.dao2.AppRepository;
import com.zenvatia.whatsfake.room.dao2.DatabaseManager;
import com.zenvatia.whatsfake.room.entity.ChatDraft;
import com.zenvatia.whatsfake.room.entity.GroupMember;
import com.zenvatia.whatsfake.room.entity.Message2;
import com.zenvatia.whatsfake.room.entity.SyncCursor;
import com.zenvatia.whatsfake.room.entity.SyncRecord;
import com.zenvatia.whatsfake.room.entity.UserPresence;

import org.junit.Test;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The data layer as the screens call it: AppRepository (and ConversationIntentService) down to
 * Room, read back through the same LiveData the screens observe.
 */
public class DataLayerTest extends AppTestCase {

    /** Observes the LiveData as a screen does and returns its first value that passes the check. */
    static <T> T observe(LiveData<T> live, Predicate<T> check) throws Exception {
        // The one-slot array lets the observer lambda overwrite the latest value; the observer
        // stays registered for the rest of the test.
        Object[] last = new Object[1];
        live.observeForever(value -> last[0] = value);
        // Null is rejected first, since nothing may have been delivered yet; the cast is needed
        // because the slot is typed Object.
        @SuppressWarnings("unchecked") Predicate<Object> test = value -> value != null && check.test((T) value);
        // Waits until the most recently delivered value passes, so earlier values that fail the
        // check (such as a list still holding one message) are skipped.
        waitFor(() -> test.test(last[0]));
        @SuppressWarnings("unchecked") T value = (T) last[0];
        return value;
    }

    /** Stores a contact as AddContactActivity does and returns it with the id Room gave it. */
    static UserPresence saveContact(android.content.Context app, String name, boolean group,
                                    List<GroupMember> members) throws Exception {
        UserPresence contact = new UserPresence();
        contact.setName(name);
        contact.setAvatarUrl(name + ".png");
        contact.setState(UserPresence.PresenceType.ONLINE);
        contact.setGroup(group);
        // A non-null member list takes the group path, which stores the members with the contact;
        // null takes the plain insert.
        if (members != null) AppRepository.saveContact(app, contact, members);
        else AppRepository.insertContact(app, contact);
        // The repository write must finish before the synchronous read below, or the lookup could
        // miss the new row.
        drainRepository();
        // Room assigns the id, so the stored row is found again by name; with duplicate names the
        // first match returned by the query wins.
        for (UserPresence stored : inBackground(() -> DatabaseManager.getInstance(app).getAllContactsSync())) {
            if (name.equals(stored.getName())) return stored;
        }
        throw new AssertionError(name + " not stored");
    }

    /**
     * The table name cannot be a bound parameter, so it is quoted with backticks and joined into
     * the SQL; only contactId is bound.
     */
    private int count(String table, long contactId) throws Exception {
        return inBackground(() -> {
            try (Cursor c = DatabaseManager.getInstance(app).getDatabase()
                    .query("SELECT COUNT(*) FROM `" + table + "` WHERE refContactId = ?", new Object[]{contactId})) {
                // COUNT(*) always yields exactly one row, so moving to the first row and reading
                // column 0 is enough.
                c.moveToFirst();
                return c.getInt(0);
            }
        });
    }

    private Message2 message(UserPresence contact, String text, Message2.MessageDirection sender, long time) {
        Message2 message = new Message2();
        message.setRefContactId(contact.getId());
        message.setData(text);
        message.setKind(Message2.MessageKind.TEXT);
        message.setStatus(Message2.MessageStatus.SEEN);
        message.setTimestamp(new Date(time));
        message.setSender(sender);
        // -1 is stored as given and read back unchanged in the test below.
        message.setGroupMemberId(-1);
        return message;
    }

    @Test
    public void contactMessagesCallAndStatusAreStoredAndGoWithTheContact() throws Exception {
        UserPresence anna = saveContact(app, "Anna", false, null);
        assertEquals(UserPresence.PresenceType.ONLINE, anna.getState());
        assertEquals("Anna.png", anna.getAvatarUrl());
        assertFalse(anna.isGroup());

        long now = System.currentTimeMillis();
        // The two messages are 60000 ms apart, so "hi" is older: the conversation lists it at
        // index 0, while the summary shows the newer "bye".
        AppRepository.saveConversation(app, message(anna, "hi", Message2.MessageDirection.INCOMING, now - 60000));
        AppRepository.saveConversation(app, message(anna, "bye", Message2.MessageDirection.OUTGOING, now));
        runStartedServices();
        List<Message2> messages = observe(AppRepository.getConversations(anna.getId(), app), l -> l.size() == 2);
        assertEquals(Message2.MessageDirection.INCOMING, messages.get(0).getSender());
        assertEquals(Message2.MessageKind.TEXT, messages.get(0).getKind());
        assertEquals(Message2.MessageStatus.SEEN, messages.get(0).getStatus());
        assertEquals(-1, messages.get(0).getGroupMemberId());

        // The summary joins the contact with its latest message's text, direction and kind.
        ContactInfo summary = observe(AppRepository.getContactSummaries(app), l -> l.size() == 1).get(0);
        assertEquals("Anna", summary.getContact().getName());
        assertEquals("bye", summary.getMessageText());
        assertEquals(Message2.MessageDirection.OUTGOING, summary.getMessageDirection());
        assertEquals(Message2.MessageKind.TEXT, summary.getMessageKind());

        SyncCursor call = new SyncCursor();
        call.setDate(new Date(now));
        call.setCallStatus(1);
        call.setContactId(anna.getId());
        AppRepository.StatusRepository.insertCall(app, call);
        // The call row comes back joined with the contact's name and avatar, and its date keeps
        // the exact millisecond value.
        StatusItem row = observe(AppRepository.StatusRepository.getCalls(app), l -> l.size() == 1).get(0);
        assertEquals("Anna", row.getTitle());
        assertEquals("Anna.png", row.getProfilePic());
        assertEquals(anna.getId(), row.getContactId());
        assertEquals(now, row.getDate().getTime());

        SyncRecord status = new SyncRecord();
        status.setContactId(anna.getId());
        status.setTime(new Date(now));
        AppRepository.ProfileRepository.insertStatus(app, status);
        // The status has to be read back first, because its Room id becomes the parent id of each
        // entry.
        ChatSession session = observe(AppRepository.ProfileRepository.getContactStatuses(app), l -> l.size() == 1).get(0);
        for (String text : Arrays.asList("one", "two")) {
            ChatDraft entry = new ChatDraft();
            entry.setBody(text);
            entry.setKind(ChatDraft.DraftKind.TEXT);
            entry.setCreatedAt(new Date(now));
            entry.setParentId(session.getStatus().getId());
            AppRepository.ProfileRepository.insertDraft(app, entry);
        }
        // Observed again until both entries are attached to the one session; "one" was inserted
        // first and comes first.
        session = observe(AppRepository.ProfileRepository.getContactStatuses(app),
                l -> l.size() == 1 && l.get(0).getEntries().size() == 2).get(0);
        assertEquals("Anna", session.getContactName());
        assertEquals(Long.valueOf(anna.getId()), session.getStatus().getContactId());
        assertEquals("one", session.getEntries().get(0).getBody());
        assertEquals(ChatDraft.DraftKind.TEXT, session.getEntries().get(0).getKind());

        AppRepository.deleteContact(app, anna);
        // Waiting for an empty summary list means the delete has finished before the tables are
        // counted.
        observe(AppRepository.getContactSummaries(app), List::isEmpty);
        assertEquals(0, count("conversation", anna.getId()));
        assertEquals(0, count("call", anna.getId()));
        assertEquals(0, count("status", anna.getId()));
        // status_entry has no refContactId, so the whole table is counted; zero shows the entries
        // went with their status.
        assertEquals(0, (int) inBackground(() -> {
            try (Cursor c = DatabaseManager.getInstance(app).getDatabase().query("SELECT * FROM status_entry", null)) {
                return c.getCount();
            }
        }));
    }

    @Test
    public void groupIsStoredWithItsMembersAndKeptOutOfTheContactList() throws Exception {
        GroupMember bob = new GroupMember();
        bob.setName("Bob");
        bob.setColor(0xffff0000);
        GroupMember eve = new GroupMember();
        eve.setName("Eve");
        eve.setColor(0xff00ff00);
        // Passing a member list makes saveContact store the group through the members path.
        UserPresence group = saveContact(app, "Friends", true, Arrays.asList(bob, eve));
        assertTrue(group.isGroup());

        List<GroupMember> members = observe(AppRepository.GroupMemberRepository.getGroupMembers(app, group.getId()),
                l -> l.size() == 2);
        // Members come back in insertion order, Bob then Eve, each linked to the group's id
        // through refContactId.
        assertEquals("Bob", members.get(0).getName());
        assertEquals(0xffff0000, members.get(0).getColor());
        assertEquals(group.getId(), members.get(1).getRefContactId());
        // Groups are left out of the list of contacts a call or status can be made for.
        assertTrue(inBackground(() -> DatabaseManager.getInstance(app).getContactsSync()).isEmpty());
        // The group still appears as a chat summary, but with no messages stored its message field
        // is null.
        assertNull(observe(AppRepository.getContactSummaries(app), l -> l.size() == 1).get(0).message);
    }
}
