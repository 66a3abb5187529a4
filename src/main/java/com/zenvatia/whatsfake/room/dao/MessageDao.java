package com.zenvatia.whatsfake.room.dao;

import android.arch.lifecycle.LiveData;

import com.zenvatia.whatsfake.room.entity.Message2;

import java.util.List;

/**
 * Data access for Message2 rows, keyed by the contact the messages belong to.
 */
public interface MessageDao {

        long insert(Message2 message2);

        void insertAll(List<Message2> messages);

        /**
         * Returns observable data, which updates as the stored messages change.
         */
        public LiveData<List<Message2>> observeByContactId(long contactId);

        void deleteByContactId(long contactId);

        /**
         * limit caps how many messages are returned.
         */
        public List<Message2> getRecent(int limit);

        void delete(Message2 message2);

        void deleteAll(List<Message2> recentMessages);
}
