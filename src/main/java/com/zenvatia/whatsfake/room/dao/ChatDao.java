package com.zenvatia.whatsfake.room.dao;

import android.arch.lifecycle.LiveData;

import com.zenvatia.whatsfake.model.ChatSession;
import com.zenvatia.whatsfake.room.entity.ChatDraft;
import com.zenvatia.whatsfake.room.entity.SyncRecord;

import java.util.List;

/**
 * Statuses are read back as ChatSession. Writes take SyncRecord for statuses and ChatDraft for
 * their entries.
 */
public interface ChatDao {

    public LiveData<List<ChatSession>> getStatuses();

    /**
     * The id is a boxed Long, unlike the long ids used by the other DAOs.
     */
    public LiveData<ChatSession> getStatusById(Long statusId);

    public LiveData<List<ChatSession>> getContactStatuses();

    public ChatSession getContactStatusSync(Long contactId);

    public ChatSession getMyStatusSync();

    public LiveData<ChatSession> getMyStatus();

    /**
     * Returns a long from the insert.
     */
    long insertStatus(SyncRecord status);

    long insertEntry(ChatDraft entry);

    public void updateEntry(ChatDraft entry);


    /**
     * Takes a whole list of ChatDraft entries in one call.
     */
    void deleteEntries(List<ChatDraft> entries);

    void deleteStatus(SyncRecord status);

    public void deleteEntry(ChatDraft entry);

    /**
     * Covers every message, with no filter argument.
     */
    public void deleteAllEntries();


    public void deleteContactStatuses();

}
