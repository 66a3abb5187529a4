package com.zenvatia.whatsfake.room.dao2;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Room;
import android.content.Context;
import android.os.AsyncTask;

import com.zenvatia.whatsfake.model.ChatSession;
import com.zenvatia.whatsfake.model.ContactInfo;
import com.zenvatia.whatsfake.model.StatusItem;
import com.zenvatia.whatsfake.room.dao.ChatDao;
import com.zenvatia.whatsfake.room.entity.ChatDraft;
import com.zenvatia.whatsfake.room.entity.GroupMember;
import com.zenvatia.whatsfake.room.entity.Message2;
import com.zenvatia.whatsfake.room.entity.SyncCursor;
import com.zenvatia.whatsfake.room.entity.SyncRecord;
import com.zenvatia.whatsfake.room.entity.UserPresence;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DatabaseManager {

    private static DatabaseManager instance;
    private Context context;
    private AppDatabase database;

    /**
     * Holds the application context, not the caller's, so the singleton never keeps an Activity
     * alive.
     */
    public synchronized static DatabaseManager getInstance(Context context) {
        if (instance == null)
            instance = new DatabaseManager(context.getApplicationContext());
        return instance;
    }

    private DatabaseManager(Context context) {
        this.context = context;
    }

    /**
     * Rebuilds the Room database when none exists or when isOpen() reports false; every accessor
     * below goes through here first.
     */
    public synchronized AppDatabase getDatabase() {
        if (database == null || !database.isOpen())
            database = Room.databaseBuilder(context, AppDatabase.class, "my-database")
                    .addMigrations(DatabaseMigrations.migration1To2)
                    .build();
        return database;
    }

    public long insertContact(UserPresence contact) {
        // Always re-init database first before using
        database = getDatabase();
        return database.contactDao().insertContact(contact);
    }

    /**
     * An id of 0 marks a contact not yet stored: it is inserted and the generated id is used for
     * the members; otherwise it is updated in place.
     */
    public void saveContact(UserPresence contact, List<GroupMember> groupMembers) {
        long contactId = contact.getId();
        if (contactId == 0)
            contactId = insertContact(contact);
        else
            updateContact(contact);
        // A null or empty member list leaves existing members untouched.
        if (groupMembers != null && groupMembers.size() > 0) {
            List<GroupMember> listAdd = new ArrayList<>();
            List<GroupMember> listUpdate = new ArrayList<>();
            for (GroupMember groupMember : groupMembers) {
                // Every member is re-pointed at this contact before saving, including ones loaded
                // for another id.
                groupMember.setRefContactId(contactId);
                // Members with id 0 are new and inserted; any other id is updated, so an id never
                // stored makes the update match no row.
                if (groupMember.getId() != 0)
                    listUpdate.add(groupMember);
                else
                    listAdd.add(groupMember);
            }
            if (listAdd.size() > 0)
                insertGroupMembers(listAdd);
            if (listUpdate.size() > 0)
                updateGroupMembers(listUpdate);
        }
    }

    public void updateContact(UserPresence contact) {
        // Always re-init database first before using
        database = getDatabase();
        database.contactDao().updateContact(contact);
    }

    public LiveData<List<UserPresence>> getContacts() {
        // Always re-init database first before using
        database = getDatabase();
        return database.contactDao().getContactItemsLive();
    }

    public LiveData<List<ContactInfo>> getContactSummaries() {
        // Always re-init database first before using
        database = getDatabase();
        return database.contactDao().getContactListLive();
    }

    public void deleteContact(UserPresence contact) {
        // Always re-init database first before using
        database = getDatabase();
        database.contactDao().deleteContact(contact);
    }

    public void deleteAllContacts() {
        // Always re-init database first before using
        database = getDatabase();
        database.contactDao().deleteAllContacts();
    }

    public List<UserPresence> getAllContactsSync(){
        // Always re-init database first before using
        database = getDatabase();
        return database.contactDao().getContactsAndGroups();
    }

    public List<UserPresence> getContactsSync(){
        // Always re-init database first before using
        database = getDatabase();
        return database.contactDao().getAllContacts();
    }

    /**
     * A null message is ignored; a positive id means update, anything else inserts.
     */
    public void saveConversation(Message2 conversation) {
        if (conversation != null) {
            if (conversation.getId() > 0) updateConversation(conversation);
            else {
                database = getDatabase();
                database.conversationDao().insert(conversation);
            }
        }
    }

    public void updateConversation(Message2 conversation) {
        // Always re-init database first before using
        database = getDatabase();
        database.conversationDao().update(conversation);
    }

    public void deleteConversations(List<Message2> conversations) {
        database = getDatabase();
        database.conversationDao().deleteAll(conversations);
    }

    /**
     * Sets the status of every message of one contact. The value stored is the enum ordinal, so
     * reordering MessageStatus constants changes what existing rows mean. Both values are numbers,
     * so the built SQL holds only digits.
     */
    public void updateDeliveryStatus(long contactId, Message2.MessageStatus messageStatus) {
        database = getDatabase();
        String SQL = "UPDATE conversation SET deliveryStatus='" + messageStatus.ordinal() +
                "' WHERE refContactId='" + contactId + "'";
        database.compileStatement(SQL).executeUpdateDelete();
    }


    public void updateConversations(List<Message2> conversations) {
        // Always re-init database first before using
        database = getDatabase();
        database.conversationDao().updateAll(conversations);
    }

    public void deleteConversationsOfMember(long groupMemberId) {
        // Always re-init database first before using
        database = getDatabase();
        database.conversationDao().deleteByGroupMemberId(groupMemberId);
    }

    public List<Message2> getConversationsSync(int contactId) {
        // Always re-init database first before using
        database = getDatabase();
        return database.conversationDao().getByContactId(contactId);
    }

    public LiveData<List<Message2>> getConversationsForContact(long contactId) {
        // Always re-init database first before using
        database = getDatabase();
        return database.conversationDao().observeByContactId(contactId);
    }

    public LiveData<List<GroupMember>> getGroupMembers(long refContactId) {
        database = getDatabase();
        return database.groupMemberDao().getLiveByRefContactId(refContactId);
    }

    public void insertGroupMember(GroupMember groupMember) {
        database = getDatabase();
        database.groupMemberDao().insert(groupMember);
    }

    public void updateGroupMember(GroupMember groupMember) {
        database = getDatabase();
        database.groupMemberDao().updateAll(Collections.singletonList(groupMember));
    }

    public void deleteGroupMember(GroupMember groupMember) {
        database = getDatabase();
        database.groupMemberDao().delete(groupMember);
    }

    public void insertGroupMembers(List<GroupMember> groupMembers) {
        database = getDatabase();
        database.groupMemberDao().insertAll(groupMembers);
    }

    public void updateGroupMembers(List<GroupMember> groupMembers) {
        database = getDatabase();
        database.groupMemberDao().updateAll(groupMembers);
    }

    public LiveData<List<StatusItem>> getCalls() {
        // Always re-init database first before using
        database = getDatabase();
        return database.callDao().getAllCalls();
    }

    public void insertCall(SyncCursor call) {
        // Always re-init database first before using
        database = getDatabase();
        database.callDao().insertCall(call);
    }

    public void deleteCall(long callId) {
        // Always re-init database first before using
        database = getDatabase();
        database.callDao().deleteCallById(callId);
    }

    public void deleteAllCalls() {
        // Always re-init database first before using
        database = getDatabase();
        database.callDao().deleteAllCalls();
    }

    public LiveData<List<ChatSession>> getStatuses() {
        // Always re-init database first before using
        return getDatabase().statusDao().getStatuses();
    }

    public LiveData<List<ChatSession>> getContactStatuses() {
        // Always re-init database first before using
        return getDatabase().statusDao().getContactStatuses();
    }

    public LiveData<ChatSession> getMyStatus() {
        // Always re-init database first before using
        return getDatabase().statusDao().getMyStatus();
    }

    public ChatSession getMyStatusSync() {
        // Always re-init database first before using
        return getDatabase().statusDao().getMyStatusSync();
    }

    /**
     * Contact statuses are deleted before all entries; the two deletes are not in one transaction,
     * so a failure between them leaves entries behind.
     */
    public void clearStatuses() {
        ChatDao chatDao = getDatabase().statusDao();
        chatDao.deleteContactStatuses();
        chatDao.deleteAllEntries();
    }

    public LiveData<ChatSession> getStatusById(Long id) {
        // Always re-init database first before using
        ChatDao dao = getDatabase().statusDao();
        // A null id yields null instead of LiveData, so callers must check before observing.
        return id != null ? dao.getStatusById(id) : null;
    }

    public long insertStatus(SyncRecord record) {
        // Always re-init database first before using
        return getDatabase().statusDao().insertStatus(record);
    }

    public long insertEntry(ChatDraft draft) {
        return getDatabase().statusDao().insertEntry(draft);
    }

    public void updateEntry(ChatDraft draft) {
        getDatabase().statusDao().updateEntry(draft);
    }

    public void deleteEntry(ChatDraft draft) {
        getDatabase().statusDao().deleteEntry(draft);
    }

    public void deleteEntries(List<ChatDraft> drafts) {
        getDatabase().statusDao().deleteEntries(drafts);
    }

    public void deleteStatus(SyncRecord record) {
        // Always re-init database first before using
        getDatabase().statusDao().deleteStatus(record);
    }

    public ChatSession getContactStatusSync(long contactId) {
        return getDatabase().statusDao().getContactStatusSync(contactId);
    }

    /* -------------------------------------------------------------------------------------------*/
    /* ASYNC CLASSES -----------------------------------------------------------------------------*/
    public static class ContactsLoadTask extends AsyncTask<Void, Void, List<UserPresence>> {

        /**
         * Application context only; cleared after delivery so the finished task holds no context.
         */
        private Context appContext;
        /**
         * Weak so a finished or destroyed listener is not kept alive; it may be gone by the time
         * results arrive.
         */
        private WeakReference<ContactsCallback> callbackRef;
        private boolean includeGroups;

        public interface ContactsCallback {
            public void onContactsLoaded(List<UserPresence> contacts);
        }

        public ContactsLoadTask(Context context, boolean includeGroups, ContactsCallback callback) {
            callbackRef = new WeakReference<>(callback);
            this.includeGroups = includeGroups;
            appContext = context.getApplicationContext();
        }

        @Override
        protected List<UserPresence> doInBackground(Void... voids) {
            return queryContacts(voids);
        }

        @Override
        protected void onPostExecute(List<UserPresence> list) {
            notifyCallback(list);
        }

        protected List<UserPresence> queryContacts(Void... voids) {
            // includeGroups selects the full list including groups; otherwise only the
            // contacts.
            return includeGroups ? DatabaseManager.getInstance(appContext).getAllContactsSync() :
                    DatabaseManager.getInstance(appContext).getContactsSync();
        }

        /**
         * Delivers on the main thread via onPostExecute; the callback is skipped if it has been
         * collected.
         */
        protected void notifyCallback(List<UserPresence> contacts) {
            super.onPostExecute(contacts);
            ContactsCallback callback = callbackRef != null ? callbackRef.get() : null;
            if (callback != null) {
                callback.onContactsLoaded(contacts);
            }
            appContext = null;
        }
    }
}
