/*
 * Stores and reads Message2 rows in the SQLite table conversation through Room's adapter classes.
 * The constructor builds four reusable statements: an insert, a delete and an update keyed on
 * conversationId, and a delete by groupMemberId. Each write method wraps one of them in its own
 * transaction on the shared RoomDatabase. Reads map each cursor row back into a Message2, sending
 * the type, direction, delivery status and time columns through the EnumConverter and
 * DateConverter decoders that match the encoders used when binding. getByContactId returns a list
 * once, while observeByContactId returns LiveData that queries again whenever the conversation
 * table changes.
 */
package com.zenvatia.whatsfake.room.dao;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.zenvatia.whatsfake.room.convert.DateConverter;
import com.zenvatia.whatsfake.room.convert.EnumConverter;
import com.zenvatia.whatsfake.room.entity.Message2;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ConversationDaoImpl implements MessageDao {
    /**
     * Every adapter and query below runs against this database, and every write method opens and
     * closes its transaction on it.
     */
    private final RoomDatabase database;

    /**
     * Runs INSERT OR IGNORE, so a row whose key already exists is skipped rather than replaced or
     * raising an error.
     */
    private final EntityInsertionAdapter<Message2> insertionAdapter;

    /**
     * Matches rows only by conversationId; the other fields of the passed Message2 play no part in
     * the delete.
     */
    private final EntityDeletionOrUpdateAdapter<Message2> deletionAdapter;

    /**
     * Rewrites all twelve columns of the row whose conversationId equals the message's own id; a
     * message whose id matches no row changes nothing.
     */
    private final EntityDeletionOrUpdateAdapter<Message2> updateAdapter;

    /**
     * Deletes every message sharing one groupMemberId in a single statement, acquired and released
     * on each call to deleteByGroupMemberId.
     */
    private final SharedSQLiteStatement deleteByGroupMemberStatement;

    public ConversationDaoImpl(RoomDatabase __db) {
        this.database = __db;
        this.insertionAdapter = new EntityInsertionAdapter<Message2>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) sends a conversationId of 0 as NULL, so a message with no id yet
                // does not insert the key value 0. For example, a Message2 with id 0 binds NULL
                // here, while one with id 42 binds 42. The twelve placeholders follow the column
                // list in order, and bind() must fill them in that same order.
                return "INSERT OR IGNORE INTO `conversation`(`conversationId`,`data`,`imageUrl`,`type`,`messageDirection`,`deliveryStatus`,`time`,`mediaLength`,`isExtended`,`refContactId`,`groupMemberId`,`isDownloaded`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Message2 value) {
                // Position 1 feeds the nullif above, so a value of 0 here is the case of a message
                // with no id.
                stmt.bindLong(1, value.getConversationId());
                // Android's SQLite statements reject a null passed to bindString, so each nullable
                // string goes through bindNull instead.
                if (value.getData() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getData());
                }
                if (value.getImageUrl() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getImageUrl());
                }
                // Each converted field uses the encoder named after its enum type. The reading code
                // must use the matching decoder for each column. A null from any converter is
                // stored as NULL.
                Integer _tmp;
                _tmp = EnumConverter.encodeMessageKind(value.getType());
                if (_tmp == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindLong(4, _tmp);
                }
                Integer _tmp_1;
                _tmp_1 = EnumConverter.encodeMessageDirection(value.getMessageDirection());
                if (_tmp_1 == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindLong(5, _tmp_1);
                }
                Integer _tmp_2;
                _tmp_2 = EnumConverter.encodeMessageStatus(value.getDeliveryStatus());
                if (_tmp_2 == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindLong(6, _tmp_2);
                }
                Long _tmp_3;
                // A null result from the converter is stored as NULL in the time column rather
                // than as a number.
                _tmp_3 = DateConverter.toLong(value.getTime());
                if (_tmp_3 == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindLong(7, _tmp_3);
                }
                if (value.getMediaLength() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getMediaLength());
                }
                // Booleans are stored as 1 or 0; the readers turn any non-zero value back into
                // true.
                stmt.bindLong(9, (value.isExtended()) ? 1 : 0);
                // refContactId is the column both contact queries filter on, and groupMemberId is
                // the one deleteByGroupMemberId matches.
                stmt.bindLong(10, value.getRefContactId());
                stmt.bindLong(11, value.getGroupMemberId());
                stmt.bindLong(12, (value.isDownloaded()) ? 1 : 0);
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<Message2>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `conversation` WHERE `conversationId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Message2 value) {
                stmt.bindLong(1, value.getConversationId());
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<Message2>(__db) {
            @Override
            public String createQuery() {
                // UPDATE OR ABORT makes a constraint conflict stop the statement and raise an
                // error, and the enclosing transaction then ends without being marked successful.
                // The key is written back at position 1 while position 13 selects the row, and
                // both come from the same getter, so an update never changes a message's id.
                return "UPDATE OR ABORT `conversation` SET `conversationId` = ?,`data` = ?,`imageUrl` = ?,`type` = ?,`messageDirection` = ?,`deliveryStatus` = ?,`time` = ?,`mediaLength` = ?,`isExtended` = ?,`refContactId` = ?,`groupMemberId` = ?,`isDownloaded` = ? WHERE `conversationId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Message2 value) {
                // Positions 1 to 12 bind in the same order as the insert adapter's bind, so the
                // two methods must change together when a column is added or moved.
                stmt.bindLong(1, value.getConversationId());
                if (value.getData() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getData());
                }
                if (value.getImageUrl() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getImageUrl());
                }
                Integer _tmp;
                _tmp = EnumConverter.encodeMessageKind(value.getType());
                if (_tmp == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindLong(4, _tmp);
                }
                Integer _tmp_1;
                _tmp_1 = EnumConverter.encodeMessageDirection(value.getMessageDirection());
                if (_tmp_1 == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindLong(5, _tmp_1);
                }
                Integer _tmp_2;
                _tmp_2 = EnumConverter.encodeMessageStatus(value.getDeliveryStatus());
                if (_tmp_2 == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindLong(6, _tmp_2);
                }
                Long _tmp_3;
                _tmp_3 = DateConverter.toLong(value.getTime());
                if (_tmp_3 == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindLong(7, _tmp_3);
                }
                if (value.getMediaLength() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getMediaLength());
                }
                stmt.bindLong(9, (value.isExtended()) ? 1 : 0);
                stmt.bindLong(10, value.getRefContactId());
                stmt.bindLong(11, value.getGroupMemberId());
                stmt.bindLong(12, (value.isDownloaded()) ? 1 : 0);
                stmt.bindLong(13, value.getConversationId());
            }
        };
        this.deleteByGroupMemberStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM conversation WHERE groupMemberId = ?";
                return _query;
            }
        };
    }

    @Override
    public long insert(Message2 message) {
        // The closing call sits in finally, so it runs even when the write throws.
        // setTransactionSuccessful() is reached only when the write returned normally.
        this.database.beginTransaction();
        try {
            // Returns the new rowid. When OR IGNORE skips the row, the statement reports -1
            // instead, so that value marks an ignored insert.
            long _result = this.insertionAdapter.insertAndReturnId(message);
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void deleteAll(List<Message2> messages) {
        this.database.beginTransaction();
        try {
            // Deletes each message in turn with the one statement inside one transaction, so
            // either every delete is committed or, if one throws, none are; an empty list commits
            // an empty transaction.
            this.deletionAdapter.handleMultiple(messages);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void update(Message2 message) {
        this.database.beginTransaction();
        try {
            // The row count from handle is not returned, so the caller cannot tell whether any row
            // matched the message's id.
            this.updateAdapter.handle(message);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void updateAll(List<Message2> messages) {
        this.database.beginTransaction();
        try {
            // All updates share one transaction. If one aborts on a conflict, the exception leaves
            // the loop and the updates made earlier in the list are rolled back as well.
            this.updateAdapter.handleMultiple(messages);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void deleteByGroupMemberId(long groupMemberId) {
        // The shared statement is acquired before the transaction and released in the finally
        // after endTransaction, so it goes back to deleteByGroupMemberStatement even when the
        // delete throws.
        final SupportSQLiteStatement _stmt = this.deleteByGroupMemberStatement.acquire();
        this.database.beginTransaction();
        try {
            int _argIndex = 1;
            _stmt.bindLong(_argIndex, groupMemberId);
            // The count of removed rows is not used; a groupMemberId with no messages deletes
            // nothing and the transaction still commits.
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteByGroupMemberStatement.release(_stmt);
        }
    }

    /**
     * Runs the query once on the calling thread, unlike observeByContactId; the int contactId is
     * widened to long when bound.
     */
    @Override
    public java.util.List<Message2> getByContactId(int contactId) {
        final String _sql = "SELECT * FROM conversation WHERE refContactId = ?";
        // A pooled statement with one argument slot; the finally below hands it back with
        // release().
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, contactId);
        final Cursor _cursor = this.database.query(_statement);
        try {
            // Column positions are looked up by name once, before the loop. getColumnIndexOrThrow
            // throws IllegalArgumentException if the result lacks a column, so renaming a column
            // means changing these names too.
            final int _cursorIndexOfConversationId = _cursor.getColumnIndexOrThrow("conversationId");
            final int _cursorIndexOfData = _cursor.getColumnIndexOrThrow("data");
            final int _cursorIndexOfImageUrl = _cursor.getColumnIndexOrThrow("imageUrl");
            final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
            final int _cursorIndexOfMessageDirection = _cursor.getColumnIndexOrThrow("messageDirection");
            final int _cursorIndexOfDeliveryStatus = _cursor.getColumnIndexOrThrow("deliveryStatus");
            final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
            final int _cursorIndexOfMediaLength = _cursor.getColumnIndexOrThrow("mediaLength");
            final int _cursorIndexOfIsExtended = _cursor.getColumnIndexOrThrow("isExtended");
            final int _cursorIndexOfRefContactId = _cursor.getColumnIndexOrThrow("refContactId");
            final int _cursorIndexOfGroupMemberId = _cursor.getColumnIndexOrThrow("groupMemberId");
            final int _cursorIndexOfIsDownloaded = _cursor.getColumnIndexOrThrow("isDownloaded");
            // Sized to the cursor's row count; a contact with no messages gives an empty list,
            // never null.
            final java.util.List<Message2> _result = new java.util.ArrayList<Message2>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Message2 _item;
                _item = new Message2();
                final long _tmpConversationId;
                _tmpConversationId = _cursor.getLong(_cursorIndexOfConversationId);
                _item.setConversationId(_tmpConversationId);
                final String _tmpData;
                // getString returns null for a NULL text column, so the string fields need no
                // guard.
                _tmpData = _cursor.getString(_cursorIndexOfData);
                _item.setData(_tmpData);
                final String _tmpImageUrl;
                _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
                _item.setImageUrl(_tmpImageUrl);
                final Integer _tmp;
                // Cursor.getInt returns 0 for a NULL column, so NULL is checked first and passed
                // to the decoder as null; without this check a stored NULL would reach
                // decodeMessageKind as 0.
                if (_cursor.isNull(_cursorIndexOfType)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getInt(_cursorIndexOfType);
                }
                _item.setType(EnumConverter.decodeMessageKind(_tmp));
                final Integer _tmp_1;
                if (_cursor.isNull(_cursorIndexOfMessageDirection)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getInt(_cursorIndexOfMessageDirection);
                }
                _item.setMessageDirection(EnumConverter.decodeMessageDirection(_tmp_1));
                final Integer _tmp_2;
                if (_cursor.isNull(_cursorIndexOfDeliveryStatus)) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = _cursor.getInt(_cursorIndexOfDeliveryStatus);
                }
                _item.setDeliveryStatus(EnumConverter.decodeMessageStatus(_tmp_2));
                final Long _tmp_3;
                if (_cursor.isNull(_cursorIndexOfTime)) {
                    _tmp_3 = null;
                } else {
                    _tmp_3 = _cursor.getLong(_cursorIndexOfTime);
                }
                // The time column gets the same guard, so DateConverter.toDate receives null
                // rather than 0 when no time was stored.
                _item.setTime(DateConverter.toDate(_tmp_3));
                final String _tmpMediaLength;
                _tmpMediaLength = _cursor.getString(_cursorIndexOfMediaLength);
                _item.setMediaLength(_tmpMediaLength);
                final boolean _tmpIsExtended;
                final int _tmp_4;
                // isExtended has no NULL check, so a NULL here reads as 0 and becomes false;
                // isDownloaded, refContactId and groupMemberId behave the same way.
                _tmp_4 = _cursor.getInt(_cursorIndexOfIsExtended);
                _tmpIsExtended = (_tmp_4 != 0);
                _item.setExtended(_tmpIsExtended);
                final long _tmpRefContactId;
                _tmpRefContactId = _cursor.getLong(_cursorIndexOfRefContactId);
                _item.setRefContactId(_tmpRefContactId);
                final long _tmpGroupMemberId;
                _tmpGroupMemberId = _cursor.getLong(_cursorIndexOfGroupMemberId);
                _item.setGroupMemberId(_tmpGroupMemberId);
                final boolean _tmpIsDownloaded;
                final int _tmp_5;
                _tmp_5 = _cursor.getInt(_cursorIndexOfIsDownloaded);
                _tmpIsDownloaded = (_tmp_5 != 0);
                _item.setDownloaded(_tmpIsDownloaded);
                _result.add(_item);
            }
            return _result;
        } finally {
            // Closes the cursor and returns the statement to the pool whether the mapping succeeds
            // or throws.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * The statement is built and bound once and kept for the life of the returned LiveData, since
     * every later query reuses it.
     */
    @Override
    public android.arch.lifecycle.LiveData<List<Message2>> observeByContactId(long contactId) {
        final String _sql = "SELECT * FROM conversation WHERE refContactId = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, contactId);
        // ComputableLiveData runs compute() off the main thread when the LiveData becomes active,
        // and again after each invalidate().
        return new ComputableLiveData<List<Message2>>() {
            private InvalidationTracker.Observer observer;

            @Override
            protected List<Message2> compute() {
                // The observer is created and registered only on the first compute; later runs
                // find the field set and skip this block.
                if (observer == null) {
                    // Watches the whole conversation table, so a change to any contact's messages
                    // causes a new query here, not only changes to rows for contactId.
                    observer = new InvalidationTracker.Observer("conversation") {
                        @Override
                        public void onInvalidated(Set<String> tables) {
                            invalidate();
                        }
                    };
                    // addWeakObserver keeps only a weak reference, so this field is what keeps the
                    // observer alive for as long as the LiveData object lives.
                    database.getInvalidationTracker().addWeakObserver(observer);
                }
                // Unlike getByContactId, this finally does not release the statement, because the
                // next compute runs it again.
                final Cursor _cursor = database.query(_statement);
                try {
                    final int _cursorIndexOfConversationId = _cursor.getColumnIndexOrThrow("conversationId");
                    final int _cursorIndexOfData = _cursor.getColumnIndexOrThrow("data");
                    final int _cursorIndexOfImageUrl = _cursor.getColumnIndexOrThrow("imageUrl");
                    final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
                    final int _cursorIndexOfMessageDirection = _cursor.getColumnIndexOrThrow("messageDirection");
                    final int _cursorIndexOfDeliveryStatus = _cursor.getColumnIndexOrThrow("deliveryStatus");
                    final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
                    final int _cursorIndexOfMediaLength = _cursor.getColumnIndexOrThrow("mediaLength");
                    final int _cursorIndexOfIsExtended = _cursor.getColumnIndexOrThrow("isExtended");
                    final int _cursorIndexOfRefContactId = _cursor.getColumnIndexOrThrow("refContactId");
                    final int _cursorIndexOfGroupMemberId = _cursor.getColumnIndexOrThrow("groupMemberId");
                    final int _cursorIndexOfIsDownloaded = _cursor.getColumnIndexOrThrow("isDownloaded");
                    final List<Message2> _result = new ArrayList<Message2>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final Message2 _item;
                        _item = new Message2();
                        final long _tmpConversationId;
                        _tmpConversationId = _cursor.getLong(_cursorIndexOfConversationId);
                        _item.setConversationId(_tmpConversationId);
                        final String _tmpData;
                        _tmpData = _cursor.getString(_cursorIndexOfData);
                        _item.setData(_tmpData);
                        final String _tmpImageUrl;
                        _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
                        _item.setImageUrl(_tmpImageUrl);
                        final Integer _tmp;
                        // Same NULL-before-getInt guard as in getByContactId, for the same reason.
                        if (_cursor.isNull(_cursorIndexOfType)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getInt(_cursorIndexOfType);
                        }
                        _item.setType(EnumConverter.decodeMessageKind(_tmp));
                        final Integer _tmp_1;
                        if (_cursor.isNull(_cursorIndexOfMessageDirection)) {
                            _tmp_1 = null;
                        } else {
                            _tmp_1 = _cursor.getInt(_cursorIndexOfMessageDirection);
                        }
                        _item.setMessageDirection(EnumConverter.decodeMessageDirection(_tmp_1));
                        final Integer _tmp_2;
                        if (_cursor.isNull(_cursorIndexOfDeliveryStatus)) {
                            _tmp_2 = null;
                        } else {
                            _tmp_2 = _cursor.getInt(_cursorIndexOfDeliveryStatus);
                        }
                        _item.setDeliveryStatus(EnumConverter.decodeMessageStatus(_tmp_2));
                        final Long _tmp_3;
                        if (_cursor.isNull(_cursorIndexOfTime)) {
                            _tmp_3 = null;
                        } else {
                            _tmp_3 = _cursor.getLong(_cursorIndexOfTime);
                        }
                        _item.setTime(DateConverter.toDate(_tmp_3));
                        final String _tmpMediaLength;
                        _tmpMediaLength = _cursor.getString(_cursorIndexOfMediaLength);
                        _item.setMediaLength(_tmpMediaLength);
                        final boolean _tmpIsExtended;
                        final int _tmp_4;
                        _tmp_4 = _cursor.getInt(_cursorIndexOfIsExtended);
                        _tmpIsExtended = (_tmp_4 != 0);
                        _item.setExtended(_tmpIsExtended);
                        final long _tmpRefContactId;
                        _tmpRefContactId = _cursor.getLong(_cursorIndexOfRefContactId);
                        _item.setRefContactId(_tmpRefContactId);
                        final long _tmpGroupMemberId;
                        _tmpGroupMemberId = _cursor.getLong(_cursorIndexOfGroupMemberId);
                        _item.setGroupMemberId(_tmpGroupMemberId);
                        final boolean _tmpIsDownloaded;
                        final int _tmp_5;
                        _tmp_5 = _cursor.getInt(_cursorIndexOfIsDownloaded);
                        _tmpIsDownloaded = (_tmp_5 != 0);
                        _item.setDownloaded(_tmpIsDownloaded);
                        _result.add(_item);
                    }
                    // Each compute builds a new list, so observers receive a fresh List rather
                    // than a changed one.
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // The pooled statement is given back only when this object is garbage-collected,
                // because compute can run again at any time before that.
                _statement.release();
            }
        }.getLiveData();
    }
}
