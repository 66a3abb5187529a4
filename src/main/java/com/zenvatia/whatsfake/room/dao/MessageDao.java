package com.zenvatia.whatsfake.room.dao;

import android.arch.lifecycle.LiveData;

import com.zenvatia.whatsfake.room.entity.Message2;

import java.util.List;

/**
 * Data access for Message2 rows in the `conversation` table, keyed by the contact the messages
 * belong to.
 */
public interface MessageDao {

        /**
         * Returns the long result produced by the insertion adapter.
         */
        long insert(Message2 message2);

        // Removes the given messages by their conversation id.
        void insertAll(List<Message2> messages);

        /**
         * Returns observable data, which updates as the stored messages change.
         */
        public LiveData<List<Message2>> observeByContactId(long contactId);

        // Removes the messages that belong to the given group member id.
        void deleteByContactId(long contactId);

        /**
         * Gets the messages of the given contact.
         */
        public List<Message2> getRecent(int refContactId);

        // Writes the message's current values back to its row.
        void delete(Message2 message2);

        // Writes each message's current values back to its row.
        void deleteAll(List<Message2> recentMessages);
}
