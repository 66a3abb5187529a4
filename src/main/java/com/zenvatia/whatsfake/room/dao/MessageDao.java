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

        void deleteAll(List<Message2> messages);

        /**
         * Returns observable data, which updates as the stored messages change.
         */
        public LiveData<List<Message2>> observeByContactId(long contactId);

        void deleteByGroupMemberId(long groupMemberId);

        /**
         * Gets the messages of the given contact.
         */
        public List<Message2> getByContactId(int refContactId);

        void update(Message2 message2);

        void updateAll(List<Message2> messages);
}
