package com.zenvatia.whatsfake.room.dao;

import android.arch.lifecycle.LiveData;

import com.zenvatia.whatsfake.room.entity.Message2;

import java.util.List;

/**
 * Access to Message2 rows in the `conversation` table.
 */
public interface MessageDao {

    // Gets
    LiveData<List<Message2>> observeByContactId(long contactId);

    /**
     * Returns the long result produced by the insertion adapter.
     */
    long insert(Message2 message);

    // Removes the given messages by their conversation id.
    void insertAll(List<Message2> messages);

    // Writes the message's current values back to its row.
    void delete(Message2 message);

    // Writes each message's current values back to its row.
    void deleteAll(List<Message2> messages);

    // Removes the messages that belong to the given group member id.
    void deleteByContactId(long contactId);

    // Get messages
    List<Message2> getRecent(int refContactId);

}
