/*
 * Stores and loads statuses (SyncRecord rows of the status table) and their entries (ChatDraft
 * rows of status_entry) through a Room database. Writes go through adapters and shared statements
 * built once in the constructor. Each write runs in its own transaction, which rolls back if the
 * statement throws. Reads first turn status rows, sometimes joined with contact for a name and
 * picture, into ChatSession objects. Each session gets an empty entry list keyed by status id, and
 * fillStatusEntries then fills all those lists with one IN query inside the same transaction. The
 * LiveData readers register a table observer on their first compute, so a write to a watched table
 * reruns the whole read.
 */
package com.zenvatia.whatsfake.room.dao;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;
import android.support.v4.util.ArrayMap;

import com.zenvatia.whatsfake.model.ChatSession;
import com.zenvatia.whatsfake.room.convert.DateConverter;
import com.zenvatia.whatsfake.room.convert.EnumConverter;
import com.zenvatia.whatsfake.room.entity.ChatDraft;
import com.zenvatia.whatsfake.room.entity.SyncRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class StatusDaoImpl implements ChatDao {
    /**
     * Database behind every statement in this class. All transactions, queries and invalidation
     * observers go through it.
     */
    private final RoomDatabase __db;
    /**
     * Each adapter builds its SQL once from createQuery and binds one entity per call through
     * bind. The placeholder order in createQuery must therefore match the bind indexes used below.
     */
    private final EntityInsertionAdapter statusInsertionAdapter;
    private final EntityInsertionAdapter statusEntryInsertionAdapter;
    private final EntityDeletionOrUpdateAdapter statusEntryDeletionAdapter;
    private final EntityDeletionOrUpdateAdapter statusDeletionAdapter;
    private final EntityDeletionOrUpdateAdapter statusEntryUpdateAdapter;
    /**
     * These two statements take no arguments. Each is acquired and released around a single
     * execute in its own method.
     */
    private final SharedSQLiteStatement deleteContactStatusesStatement;
    private final SharedSQLiteStatement deleteAllEntriesStatement;

    public StatusDaoImpl(final RoomDatabase _db) {
        this.__db = _db;
        this.statusInsertionAdapter = new EntityInsertionAdapter<SyncRecord>(_db) {
            @Override
            public String createQuery() {
                // OR IGNORE leaves an existing row untouched when the key conflicts, instead of
                // failing the insert. nullif(?, 0) turns an id of 0 into NULL, so a record whose
                // id is still 0 is inserted without an explicit statusId. For example, id 0 binds
                // NULL while id 5 binds 5.
                return "INSERT OR IGNORE INTO `status`(`statusId`,`time`,`refContactId`) VALUES (nullif(?, 0),?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, SyncRecord value) {
                // The id is bound without a null check. When the value is 0, the nullif in the SQL
                // handles it.
                statement.bindLong(1, value.getId());
                // DateConverter maps the time to a long or null, and a null result is stored as
                // SQL NULL.
                Long _tmp = DateConverter.toLong(value.getTime());
                if (_tmp == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindLong(2, _tmp);
                }

                // A null contact id is how a status without a contact is stored. The refContactId
                // IS NULL queries further down read these rows, and deleteContactStatuses keeps
                // them.
                if (value.getContactId() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindLong(3, value.getContactId());
                }

            }
        };
        this.statusEntryInsertionAdapter = new EntityInsertionAdapter<ChatDraft>(_db) {
            @Override
            public String createQuery() {
                // OR REPLACE means that inserting an entry whose statusEntryId already exists
                // replaces that row, so this insert also serves as an upsert.
                return "INSERT OR REPLACE INTO `status_entry`(`statusEntryId`,`refStatusId`,`data`,`imageUrl`,`fontPath`,`type`,`viewCount`,`bgColor`,`seen`,`time`) VALUES (?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, ChatDraft value) {
                // Parameters 1 to 10 follow the column list in createQuery. Each nullable field
                // binds SQL NULL instead of a value.
                if (value.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, value.getId());
                }

                if (value.getStatusId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindLong(2, value.getStatusId());
                }

                if (value.getBody() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getBody());
                }

                if (value.getImageUrl() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getImageUrl());
                }

                if (value.getFontPath() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.getFontPath());
                }

                // The kind is stored as the integer from EnumConverter. A null result is stored as
                // SQL NULL and is read back through decodeDraftKind.
                Integer _tmp = EnumConverter.encodeDraftKind(value.getKind());
                if (_tmp == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindLong(6, _tmp.longValue());
                }

                // The three primitive fields are bound directly without null checks. seen is
                // written as 1 or 0.
                statement.bindLong(7, value.getViewCount());
                statement.bindLong(8, value.getBgColor());
                statement.bindLong(9, value.isSeen() ? 1 : 0);
                // The creation date goes into the time column through the same DateConverter used
                // for statuses.
                Long _tmp_1 = DateConverter.toLong(value.getCreatedAt());
                if (_tmp_1 == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindLong(10, _tmp_1);
                }

            }
        };
        this.statusEntryDeletionAdapter = new EntityDeletionOrUpdateAdapter<ChatDraft>(_db) {
            @Override
            public String createQuery() {
                // Only the key is used, so the other fields of the passed entry do not matter. A
                // null id binds NULL, and since = NULL is never true, no row is deleted.
                return "DELETE FROM `status_entry` WHERE `statusEntryId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, ChatDraft value) {
                if (value.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, value.getId());
                }

            }
        };
        this.statusDeletionAdapter = new EntityDeletionOrUpdateAdapter<SyncRecord>(_db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `status` WHERE `statusId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, SyncRecord value) {
                // Deletion matches on statusId alone, and this statement names only the status
                // table.
                statement.bindLong(1, value.getId());
            }
        };
        this.statusEntryUpdateAdapter = new EntityDeletionOrUpdateAdapter<ChatDraft>(_db) {
            @Override
            public String createQuery() {
                // Every column, including the key, is rewritten for the row matched by the key in
                // the WHERE clause. OR ABORT makes a constraint violation abort the statement and
                // throw.
                return "UPDATE OR ABORT `status_entry` SET `statusEntryId` = ?,`refStatusId` = ?,`data` = ?,`imageUrl` = ?,`fontPath` = ?,`type` = ?,`viewCount` = ?,`bgColor` = ?,`seen` = ?,`time` = ? WHERE `statusEntryId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, ChatDraft value) {
                // Parameters 1 to 10 set the columns in the same order and with the same
                // conversions as the insert adapter.
                if (value.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, value.getId());
                }

                if (value.getStatusId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindLong(2, value.getStatusId());
                }

                if (value.getBody() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getBody());
                }

                if (value.getImageUrl() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getImageUrl());
                }

                if (value.getFontPath() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.getFontPath());
                }

                Integer _tmp = EnumConverter.encodeDraftKind(value.getKind());
                if (_tmp == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindLong(6, _tmp.longValue());
                }

                statement.bindLong(7, value.getViewCount());
                statement.bindLong(8, value.getBgColor());
                statement.bindLong(9, value.isSeen() ? 1 : 0);
                Long _tmp_1 = DateConverter.toLong(value.getCreatedAt());
                if (_tmp_1 == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindLong(10, _tmp_1);
                }

                // Parameter 11 binds the id again for the WHERE clause. If the id is null, nothing
                // matches and no row changes.
                if (value.getId() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindLong(11, value.getId());
                }

            }
        };
        this.deleteContactStatusesStatement = new SharedSQLiteStatement(_db) {
            @Override
            public String createQuery() {
                // This removes only statuses tied to a contact. Statuses with a NULL refContactId,
                // as read by getMyStatusSync, survive.
                return "DELETE FROM status WHERE refContactId IS NOT NULL";
            }
        };
        this.deleteAllEntriesStatement = new SharedSQLiteStatement(_db) {
            @Override
            public String createQuery() {
                // This statement has no WHERE clause, so it removes every entry of every status.
                return "DELETE FROM status_entry";
            }
        };
    }

    @Override
    public long insertStatus(SyncRecord chat) {
        // The insert runs in its own transaction. If insertAndReturnId throws,
        // setTransactionSuccessful is skipped and endTransaction rolls the insert back.
        this.__db.beginTransaction();
        long result;
        try {
            result = this.statusInsertionAdapter.insertAndReturnId(chat);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }

        return result;
    }

    @Override
    public long insertEntry(ChatDraft message) {
        this.__db.beginTransaction();
        long result;
        try {
            result = this.statusEntryInsertionAdapter.insertAndReturnId(message);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }

        return result;
    }

    @Override
    public void deleteEntry(ChatDraft message) {
        this.__db.beginTransaction();
        try {
            // handle binds only the entry's id and runs the delete once.
            this.statusEntryDeletionAdapter.handle(message);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }

    }

    // Deletes the given status entries.
    @Override
    public void deleteEntries(List<ChatDraft> messages) {
        this.__db.beginTransaction();
        try {
            // handleMultiple reuses one compiled statement for every entry in the list. The
            // surrounding transaction makes the whole batch roll back if any delete throws.
            this.statusEntryDeletionAdapter.handleMultiple(messages);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }

    }

    // Deletes the given status.
    @Override
    public void deleteStatus(SyncRecord chat) {
        this.__db.beginTransaction();
        try {
            // The status row is matched by id only. The transaction commits only if the delete
            // returns normally.
            this.statusDeletionAdapter.handle(chat);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }

    }

    @Override
    public void updateEntry(ChatDraft message) {
        this.__db.beginTransaction();
        try {
            // handle runs the UPDATE for this one entry. An entry whose id matches no row updates
            // nothing and raises no error.
            this.statusEntryUpdateAdapter.handle(message);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }

    }

    @Override
    public void deleteContactStatuses() {
        // The statement is acquired before the transaction and released in the finally block after
        // it ends. This returns the shared compiled statement even if the delete throws.
        SupportSQLiteStatement _stmt = this.deleteContactStatusesStatement.acquire();
        this.__db.beginTransaction();
        try {
            // The number of deleted rows that executeUpdateDelete reports is discarded.
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.deleteContactStatusesStatement.release(_stmt);
        }

    }

    @Override
    public void deleteAllEntries() {
        // This uses the same acquire, execute and release order as deleteContactStatuses.
        SupportSQLiteStatement _stmt = this.deleteAllEntriesStatement.acquire();
        this.__db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.deleteAllEntriesStatement.release(_stmt);
        }

    }

    @Override
    public LiveData<List<ChatSession>> getStatuses() {
        // The WHERE clause sits inside an SQL comment, so every status is returned. Statuses with
        // no contact come through the LEFT JOIN with contactName and contactImage NULL.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT status.*,contact.name as contactName, contact.profilePic as contactImage FROM status LEFT JOIN contact ON status.refContactId=contact.contactId /*WHERE status.refContactId IS NOT NULL*/", 0);
        // ComputableLiveData calls compute while the LiveData is active and again after
        // invalidate. The query therefore reruns whenever a watched table changes.
        return new ComputableLiveData<List<ChatSession>>() {
            private InvalidationTracker.Observer _observer;

            protected List<ChatSession> computeChatSummaries() {
                // The observer is created once, on the first compute, and registered weakly so it
                // does not keep this LiveData alive. Its onInvalidated calls invalidate to
                // schedule a recompute.
                if (this._observer == null) {
                    // contact is watched because names and pictures come from the join.
                    // status_entry is watched because fillStatusEntries reads it.
                    this._observer = new InvalidationTracker.Observer("status_entry", "status", "contact") {
                        @Override
                        public void onInvalidated(Set<String> tables) {
                            invalidate();
                        }
                    };
                    StatusDaoImpl.this.__db.getInvalidationTracker().addWeakObserver(_observer);
                }

                // The status query and the entry query in fillStatusEntries run in one
                // transaction, so both read the same state of the database.
                StatusDaoImpl.this.__db.beginTransaction();
                List return_value;
                try {
                    Cursor _cursor = StatusDaoImpl.this.__db.query(_statement);
                    try {
                        // Maps each status id to the list that will receive its entries. The same
                        // list object is handed to the ChatSession, so filling the map later also
                        // fills the sessions.
                        ArrayMap<Long, ArrayList<ChatDraft>> _map = new ArrayMap<>();
                        int _cursorIndexOfStatusId = _cursor.getColumnIndexOrThrow("statusId");
                        int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
                        int _cursorIndexOfRefContactId = _cursor.getColumnIndexOrThrow("refContactId");
                        int _cursorIndexOfContactName = _cursor.getColumnIndexOrThrow("contactName");
                        int _cursorIndexOfContactImage = _cursor.getColumnIndexOrThrow("contactImage");
                        // The list is presized to the row count, since each row yields exactly one
                        // ChatSession.
                        List<ChatSession> _result = new ArrayList(_cursor.getCount());

                        while (_cursor.moveToNext()) {
                            SyncRecord _tmpSession;
                            // A SyncRecord is built unless all three status columns are NULL. In
                            // that case the session's status is set to null.
                            if (!_cursor.isNull(_cursorIndexOfStatusId) || !_cursor.isNull(_cursorIndexOfTime) || !_cursor.isNull(_cursorIndexOfRefContactId)) {
                                _tmpSession = new SyncRecord();
                                _tmpSession.setId(_cursor.getLong(_cursorIndexOfStatusId));
                                _tmpSession.setTime(DateConverter.toDate(_cursor.isNull(_cursorIndexOfTime) ? null : _cursor.getLong(_cursorIndexOfTime)));
                                _tmpSession.setContactId(_cursor.isNull(_cursorIndexOfRefContactId) ? null : _cursor.getLong(_cursorIndexOfRefContactId));
                            } else {
                                _tmpSession = null;
                            }

                            ChatSession _item = new ChatSession();
                            _item.setContactName(_cursor.getString(_cursorIndexOfContactName));
                            _item.setContactImage(_cursor.getString(_cursorIndexOfContactImage));
                            Long _tmpKey;
                            ArrayList<ChatDraft> _tmpStatus;
                            // If two rows carry the same status id, they get the same list from
                            // the map, so those entries are loaded once and shared. For example,
                            // ids 3, 7, 3 give map keys 3 and 7, and both sessions for id 3 hold
                            // one list.
                            if (!_cursor.isNull(_cursorIndexOfStatusId)) {
                                _tmpKey = _cursor.getLong(_cursorIndexOfStatusId);
                                _tmpStatus = _map.get(_tmpKey);
                                if (_tmpStatus == null) {
                                    _tmpStatus = new ArrayList();
                                    _map.put(_tmpKey, _tmpStatus);
                                }

                                // A session whose status id is NULL skips this branch, so this
                                // method never sets its entries.
                                _item.setEntries(_tmpStatus);
                            }

                            _item.setStatus(_tmpSession);
                            _result.add(_item);
                        }

                        // This runs after all rows are read because it needs every status id at
                        // once to build a single IN query. For example, ids 3 and 7 give IN (?,?)
                        // bound to 3 and 7. An entry with refStatusId 7 is then appended to the
                        // list held by status 7's session.
                        StatusDaoImpl.this.fillStatusEntries(_map);
                        StatusDaoImpl.this.__db.setTransactionSuccessful();
                        return_value = _result;
                    } finally {
                        // The cursor is closed even if mapping throws. The outer finally then ends
                        // the transaction without it being marked successful.
                        _cursor.close();
                    }
                } finally {
                    StatusDaoImpl.this.__db.endTransaction();
                }

                return return_value;
            }

            // The query object is kept for the life of this LiveData. It is released back to the
            // RoomSQLiteQuery pool only when the object is finalized.
            @Override
            protected void finalize() {
                _statement.release();
            }

            @Override
            protected List<ChatSession> compute() {
                return computeChatSummaries();
            }
        }.getLiveData();
    }

    @Override
    public LiveData<List<ChatSession>> getContactStatuses() {
        // This is the same query as getStatuses, except that statuses without a contact are
        // excluded.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT status.*,contact.name as contactName, contact.profilePic as contactImage FROM status LEFT JOIN contact ON status.refContactId=contact.contactId WHERE status.refContactId IS NOT NULL", 0);
        return new ComputableLiveData<List<ChatSession>>() {
            private InvalidationTracker.Observer _observer;

            protected List<ChatSession> computeChatSummaryList() {
                // This uses the same lazy, weakly held observer as getStatuses and watches the
                // same three tables.
                if (this._observer == null) {
                    this._observer = new InvalidationTracker.Observer("status_entry", "status", "contact") {
                        @Override
                        public void onInvalidated(Set<String> tables) {
                            invalidate();
                        }
                    };
                    StatusDaoImpl.this.__db.getInvalidationTracker().addWeakObserver(_observer);
                }

                // Status rows and their entries are read in one transaction, as in getStatuses.
                StatusDaoImpl.this.__db.beginTransaction();
                List return_value;
                try {
                    Cursor _cursor = StatusDaoImpl.this.__db.query(_statement);
                    try {
                        ArrayMap<Long, ArrayList<ChatDraft>> _map = new ArrayMap<>();
                        int _cursorIndexOfStatusId = _cursor.getColumnIndexOrThrow("statusId");
                        int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
                        int _cursorIndexOfRefContactId = _cursor.getColumnIndexOrThrow("refContactId");
                        int _cursorIndexOfContactName = _cursor.getColumnIndexOrThrow("contactName");
                        int _cursorIndexOfContactImage = _cursor.getColumnIndexOrThrow("contactImage");
                        List<ChatSession> _result = new ArrayList(_cursor.getCount());

                        while (_cursor.moveToNext()) {
                            SyncRecord _tmpSession;
                            if (!_cursor.isNull(_cursorIndexOfStatusId) || !_cursor.isNull(_cursorIndexOfTime) || !_cursor.isNull(_cursorIndexOfRefContactId)) {
                                _tmpSession = new SyncRecord();
                                _tmpSession.setId(_cursor.getLong(_cursorIndexOfStatusId));
                                _tmpSession.setTime(DateConverter.toDate(_cursor.isNull(_cursorIndexOfTime) ? null : _cursor.getLong(_cursorIndexOfTime)));
                                _tmpSession.setContactId(_cursor.isNull(_cursorIndexOfRefContactId) ? null : _cursor.getLong(_cursorIndexOfRefContactId));
                            } else {
                                _tmpSession = null;
                            }

                            ChatSession _item = new ChatSession();
                            _item.setContactName(_cursor.getString(_cursorIndexOfContactName));
                            _item.setContactImage(_cursor.getString(_cursorIndexOfContactImage));
                            Long _tmpKey;
                            ArrayList<ChatDraft> _tmpStatus;
                            // Every row here has a contact id. The entry list for each status id
                            // is still shared through the map.
                            if (!_cursor.isNull(_cursorIndexOfStatusId)) {
                                _tmpKey = _cursor.getLong(_cursorIndexOfStatusId);
                                _tmpStatus = _map.get(_tmpKey);
                                if (_tmpStatus == null) {
                                    _tmpStatus = new ArrayList();
                                    _map.put(_tmpKey, _tmpStatus);
                                }

                                _item.setEntries(_tmpStatus);
                            }

                            _item.setStatus(_tmpSession);
                            _result.add(_item);
                        }

                        // Entries for every returned status are loaded with one IN query before
                        // the transaction ends.
                        StatusDaoImpl.this.fillStatusEntries(_map);
                        StatusDaoImpl.this.__db.setTransactionSuccessful();
                        return_value = _result;
                    } finally {
                        _cursor.close();
                    }
                } finally {
                    StatusDaoImpl.this.__db.endTransaction();
                }

                return return_value;
            }

            @Override
            protected void finalize() {
                // The pooled query is released only when this LiveData is finalized, as in
                // getStatuses.
                _statement.release();
            }

            @Override
            protected List<ChatSession> compute() {
                return computeChatSummaryList();
            }
        }.getLiveData();
    }

    @Override
    public LiveData<ChatSession> getStatusById(Long statusId) {
        // A null statusId binds NULL, and statusId = NULL matches no row, so the LiveData then
        // holds null.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT status.*,contact.name as contactName, contact.profilePic as contactImage FROM status LEFT JOIN contact ON status.refContactId=contact.contactId WHERE statusId = ?", 1);
        if (statusId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindLong(1, statusId);
        }

        return new ComputableLiveData<ChatSession>() {
            private InvalidationTracker.Observer _observer;

            protected ChatSession computeChat() {
                if (this._observer == null) {
                    // Watching whole tables means a change to any status, entry or contact reruns
                    // this single-row query, not only a change to the requested status.
                    this._observer = new InvalidationTracker.Observer("status_entry", "status", "contact") {
                        @Override
                        public void onInvalidated(Set<String> tables) {
                            invalidate();
                        }
                    };
                    StatusDaoImpl.this.__db.getInvalidationTracker().addWeakObserver(_observer);
                }

                StatusDaoImpl.this.__db.beginTransaction();
                ChatSession return_value;
                try {
                    Cursor _cursor = StatusDaoImpl.this.__db.query(_statement);

                    try {
                        ArrayMap<Long, ArrayList<ChatDraft>> _map = new ArrayMap<>();
                        int _cursorIndexOfStatusId = _cursor.getColumnIndexOrThrow("statusId");
                        int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
                        int _cursorIndexOfRefContactId = _cursor.getColumnIndexOrThrow("refContactId");
                        int _cursorIndexOfContactName = _cursor.getColumnIndexOrThrow("contactName");
                        int _cursorIndexOfContactImage = _cursor.getColumnIndexOrThrow("contactImage");
                        ChatSession _result = null;

                        SyncRecord _tmpSession;
                        Long _tmpKey;
                        ArrayList<ChatDraft> _tmpStatus;
                        // Only the first row is read. An empty cursor leaves _result null and the
                        // map empty.
                        if (_cursor.moveToFirst()) {
                            if (!_cursor.isNull(_cursorIndexOfStatusId) || !_cursor.isNull(_cursorIndexOfTime) || !_cursor.isNull(_cursorIndexOfRefContactId)) {
                                _tmpSession = new SyncRecord();
                                _tmpSession.setId(_cursor.getLong(_cursorIndexOfStatusId));
                                _tmpSession.setTime(DateConverter.toDate(_cursor.isNull(_cursorIndexOfTime) ? null : _cursor.getLong(_cursorIndexOfTime)));
                                _tmpSession.setContactId(_cursor.isNull(_cursorIndexOfRefContactId) ? null : _cursor.getLong(_cursorIndexOfRefContactId));
                            } else {
                                _tmpSession = null;
                            }

                            _result = new ChatSession();
                            _result.setContactName(_cursor.getString(_cursorIndexOfContactName));
                            _result.setContactImage(_cursor.getString(_cursorIndexOfContactImage));
                            if (!_cursor.isNull(_cursorIndexOfStatusId)) {
                                _tmpKey = _cursor.getLong(_cursorIndexOfStatusId);
                                _tmpStatus = _map.get(_tmpKey);
                                if (_tmpStatus == null) {
                                    _tmpStatus = new ArrayList();
                                    _map.put(_tmpKey, _tmpStatus);
                                }

                                _result.setEntries(_tmpStatus);
                            }

                            _result.setStatus(_tmpSession);
                        }

                        // This is called even when no row was found. The empty map then makes it
                        // return without running a query.
                        StatusDaoImpl.this.fillStatusEntries(_map);
                        StatusDaoImpl.this.__db.setTransactionSuccessful();
                        return_value = _result;
                    } finally {
                        _cursor.close();
                    }
                } finally {
                    StatusDaoImpl.this.__db.endTransaction();
                }

                return return_value;
            }

            @Override
            protected void finalize() {
                // The bound query is held until this LiveData is finalized and then returned to
                // the pool.
                _statement.release();
            }

            @Override
            protected ChatSession compute() {
                return computeChat();
            }
        }.getLiveData();
    }

    @Override
    public ChatSession getMyStatusSync() {
        // Reads statuses whose contact id is NULL. Unlike the LiveData readers, this one-shot
        // method releases the query as soon as the read finishes.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM status WHERE refContactId IS NULL", 0);
        // The read runs on the calling thread inside a transaction, so the status row and its
        // entries come from one state of the database.
        this.__db.beginTransaction();
        try {
            Cursor _cursor = this.__db.query(_statement);

            ChatSession return_value;
            try {
                ArrayMap<Long, ArrayList<ChatDraft>> _map = new ArrayMap<>();
                int _cursorIndexOfStatusId = _cursor.getColumnIndexOrThrow("statusId");
                int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
                int _cursorIndexOfRefContactId = _cursor.getColumnIndexOrThrow("refContactId");
                // Stays null when no status without a contact exists.
                ChatSession _result = null;
                // If several statuses have a NULL contact id, only the first returned row is used
                // and the rest are ignored.
                if (_cursor.moveToFirst()) {
                    SyncRecord _tmpSession;
                    if (!_cursor.isNull(_cursorIndexOfStatusId) || !_cursor.isNull(_cursorIndexOfTime) || !_cursor.isNull(_cursorIndexOfRefContactId)) {
                        _tmpSession = new SyncRecord();
                        _tmpSession.setId(_cursor.getLong(_cursorIndexOfStatusId));
                        _tmpSession.setTime(DateConverter.toDate(_cursor.isNull(_cursorIndexOfTime) ? null : _cursor.getLong(_cursorIndexOfTime)));
                        _tmpSession.setContactId(_cursor.isNull(_cursorIndexOfRefContactId) ? null : _cursor.getLong(_cursorIndexOfRefContactId));
                    } else {
                        _tmpSession = null;
                    }

                    // This query has no join, so contactName and contactImage are never set on the
                    // result.
                    _result = new ChatSession();
                    Long _tmpKey;
                    ArrayList<ChatDraft> _tmpStatus;
                    if (!_cursor.isNull(_cursorIndexOfStatusId)) {
                        _tmpKey = _cursor.getLong(_cursorIndexOfStatusId);
                        _tmpStatus = _map.get(_tmpKey);
                        if (_tmpStatus == null) {
                            _tmpStatus = new ArrayList();
                            _map.put(_tmpKey, _tmpStatus);
                        }

                        _result.setEntries(_tmpStatus);
                    }

                    _result.setStatus(_tmpSession);
                }

                // Entries for the one status found, if any, are loaded before the transaction
                // commits. An empty map skips the query.
                this.fillStatusEntries(_map);
                this.__db.setTransactionSuccessful();
                return_value = _result;
            } finally {
                // The cursor closes before the query is released to the pool, and both happen
                // before the outer finally ends the transaction.
                _cursor.close();
                _statement.release();
            }

            return return_value;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public LiveData<ChatSession> getMyStatus() {
        // Same SQL as getMyStatusSync, but the query is held for the life of the LiveData instead
        // of released after one read.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM status WHERE refContactId IS NULL", 0);
        return new ComputableLiveData<ChatSession>() {
            private InvalidationTracker.Observer _observer;

            protected ChatSession computeFirstChat() {
                if (this._observer == null) {
                    // contact is not watched because this query does not join it, so only changes
                    // to status or status_entry trigger a recompute.
                    this._observer = new InvalidationTracker.Observer("status_entry", "status") {
                        @Override
                        public void onInvalidated(Set<String> tables) {
                            invalidate();
                        }
                    };
                    StatusDaoImpl.this.__db.getInvalidationTracker().addWeakObserver(_observer);
                }

                // Status and entries are read in one transaction, as in the other readers.
                StatusDaoImpl.this.__db.beginTransaction();
                ChatSession return_value;
                try {
                    Cursor _cursor = StatusDaoImpl.this.__db.query(_statement);

                    try {
                        ArrayMap<Long, ArrayList<ChatDraft>> _map = new ArrayMap<>();
                        int _cursorIndexOfStatusId = _cursor.getColumnIndexOrThrow("statusId");
                        int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
                        int _cursorIndexOfRefContactId = _cursor.getColumnIndexOrThrow("refContactId");
                        ChatSession _result = null;

                        SyncRecord _tmpSession;
                        Long _tmpKey;
                        ArrayList<ChatDraft> _tmpStatus;
                        // Only the first status without a contact is taken, the same as in
                        // getMyStatusSync.
                        if (_cursor.moveToFirst()) {
                            if (!_cursor.isNull(_cursorIndexOfStatusId) || !_cursor.isNull(_cursorIndexOfTime) || !_cursor.isNull(_cursorIndexOfRefContactId)) {
                                _tmpSession = new SyncRecord();
                                _tmpSession.setId(_cursor.getLong(_cursorIndexOfStatusId));
                                _tmpSession.setTime(DateConverter.toDate(_cursor.isNull(_cursorIndexOfTime) ? null : _cursor.getLong(_cursorIndexOfTime)));
                                _tmpSession.setContactId(_cursor.isNull(_cursorIndexOfRefContactId) ? null : _cursor.getLong(_cursorIndexOfRefContactId));
                            } else {
                                _tmpSession = null;
                            }

                            _result = new ChatSession();
                            if (!_cursor.isNull(_cursorIndexOfStatusId)) {
                                _tmpKey = _cursor.getLong(_cursorIndexOfStatusId);
                                _tmpStatus = _map.get(_tmpKey);
                                if (_tmpStatus == null) {
                                    _tmpStatus = new ArrayList();
                                    _map.put(_tmpKey, _tmpStatus);
                                }

                                _result.setEntries(_tmpStatus);
                            }

                            _result.setStatus(_tmpSession);
                        }

                        // When no status without a contact exists, the map is empty, no entry
                        // query runs, and the LiveData holds null.
                        StatusDaoImpl.this.fillStatusEntries(_map);
                        StatusDaoImpl.this.__db.setTransactionSuccessful();
                        return_value = _result;
                    } finally {
                        _cursor.close();
                    }
                } finally {
                    StatusDaoImpl.this.__db.endTransaction();
                }

                return return_value;
            }

            @Override
            protected void finalize() {
                // The held query goes back to the pool only on finalization.
                _statement.release();
            }

            @Override
            protected ChatSession compute() {
                return computeFirstChat();
            }
        }.getLiveData();
    }

    @Override
    public ChatSession getContactStatusSync(Long contactId) {
        // A null contactId binds NULL, which = never matches, so the result is null. A contact
        // with several statuses yields only its first row.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM status WHERE refContactId = ?", 1);
        if (contactId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindLong(1, contactId);
        }

        // The transaction keeps the status row and its entries consistent with each other, as in
        // getMyStatusSync.
        this.__db.beginTransaction();
        try {
            Cursor _cursor = this.__db.query(_statement);

            ChatSession return_value;
            try {
                ArrayMap<Long, ArrayList<ChatDraft>> _map = new ArrayMap<>();
                int _cursorIndexOfStatusId = _cursor.getColumnIndexOrThrow("statusId");
                int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
                int _cursorIndexOfRefContactId = _cursor.getColumnIndexOrThrow("refContactId");
                ChatSession _result = null;
                if (_cursor.moveToFirst()) {
                    SyncRecord _tmpSession;
                    if (!_cursor.isNull(_cursorIndexOfStatusId) || !_cursor.isNull(_cursorIndexOfTime) || !_cursor.isNull(_cursorIndexOfRefContactId)) {
                        _tmpSession = new SyncRecord();
                        _tmpSession.setId(_cursor.getLong(_cursorIndexOfStatusId));
                        _tmpSession.setTime(DateConverter.toDate(_cursor.isNull(_cursorIndexOfTime) ? null : _cursor.getLong(_cursorIndexOfTime)));
                        _tmpSession.setContactId(_cursor.isNull(_cursorIndexOfRefContactId) ? null : _cursor.getLong(_cursorIndexOfRefContactId));
                    } else {
                        _tmpSession = null;
                    }

                    // Like getMyStatusSync, this query has no join, so the session gets no contact
                    // name or picture.
                    _result = new ChatSession();
                    Long _tmpKey;
                    ArrayList<ChatDraft> _tmpStatus;
                    if (!_cursor.isNull(_cursorIndexOfStatusId)) {
                        _tmpKey = _cursor.getLong(_cursorIndexOfStatusId);
                        _tmpStatus = _map.get(_tmpKey);
                        if (_tmpStatus == null) {
                            _tmpStatus = new ArrayList();
                            _map.put(_tmpKey, _tmpStatus);
                        }

                        _result.setEntries(_tmpStatus);
                    }

                    _result.setStatus(_tmpSession);
                }

                // Fills the entries of the one status found before the transaction commits.
                this.fillStatusEntries(_map);
                this.__db.setTransactionSuccessful();
                return_value = _result;
            } finally {
                _cursor.close();
                // Released right after the cursor closes, because this synchronous method does not
                // keep the query between calls.
                _statement.release();
            }

            return return_value;
        } finally {
            this.__db.endTransaction();
        }
    }

    // Loads the entries of every status id in the map and adds them to that status' list.
    private void fillStatusEntries(final ArrayMap<Long, ArrayList<ChatDraft>> statusMap) {
        // This key set decides the placeholder each id binds to. Order does not matter for an IN
        // list.
        Set<Long> _keySet = statusMap.keySet();
        // With no status ids, nothing is queried and every list keeps its current contents.
        if (!_keySet.isEmpty()) {
            StringBuilder _stringBuilder = StringUtil.newStringBuilder();
            _stringBuilder.append("SELECT statusEntryId,refStatusId,data,imageUrl,fontPath,type,viewCount,bgColor,seen,time FROM `status_entry` WHERE refStatusId IN (");
            int _inputSize = _keySet.size();
            // appendPlaceholders writes one ? per key, separated by commas. For two keys the SQL
            // ends in IN (?,?).
            StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
            _stringBuilder.append(")");
            // The argument count equals the number of placeholders, one per key.
            RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_stringBuilder.toString(), _inputSize + 0);
            int _argIndex = 1;

            for (Long _item : _keySet) {
                // A null key binds NULL, which matches no refStatusId in an IN list.
                if (_item == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindLong(_argIndex, _item);
                }

                ++_argIndex;
            }

            // No transaction is opened here. Every caller already has one open, so these entries
            // match the status rows it just read.
            Cursor _cursor = this.__db.query(_stmt);

            try {
                // This lookup does not throw. If the column were missing, the method returns
                // early, the finally still closes the cursor, and the lists stay empty.
                int _itemKeyIndex = _cursor.getColumnIndex("refStatusId");
                if (_itemKeyIndex == -1) {
                    return;
                }

                int _cursorIndexOfStatusEntryId = _cursor.getColumnIndexOrThrow("statusEntryId");
                int _cursorIndexOfRefStatusId = _cursor.getColumnIndexOrThrow("refStatusId");
                int _cursorIndexOfData = _cursor.getColumnIndexOrThrow("data");
                int _cursorIndexOfImageUrl = _cursor.getColumnIndexOrThrow("imageUrl");
                int _cursorIndexOfFontPath = _cursor.getColumnIndexOrThrow("fontPath");
                int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
                int _cursorIndexOfViewCount = _cursor.getColumnIndexOrThrow("viewCount");
                int _cursorIndexOfBgColor = _cursor.getColumnIndexOrThrow("bgColor");
                int _cursorIndexOfSeen = _cursor.getColumnIndexOrThrow("seen");
                int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");

                while (_cursor.moveToNext()) {
                    // Entries with a NULL refStatusId, or with a status id not in the map, are
                    // skipped.
                    if (!_cursor.isNull(_itemKeyIndex)) {
                        long _tmpKey = _cursor.getLong(_itemKeyIndex);
                        ArrayList<ChatDraft> _tmpStatusEntriesCollection = statusMap.get(_tmpKey);
                        if (_tmpStatusEntriesCollection != null) {
                            ChatDraft _item_1 = new ChatDraft();
                            // Each nullable column is checked with isNull, so SQL NULL becomes a
                            // Java null instead of 0.
                            _item_1.setId(_cursor.isNull(_cursorIndexOfStatusEntryId) ? null : _cursor.getLong(_cursorIndexOfStatusEntryId));
                            _item_1.setStatusId(_cursor.isNull(_cursorIndexOfRefStatusId) ? null : _cursor.getLong(_cursorIndexOfRefStatusId));
                            _item_1.setBody(_cursor.getString(_cursorIndexOfData));
                            _item_1.setImageUrl(_cursor.getString(_cursorIndexOfImageUrl));
                            _item_1.setFontPath(_cursor.getString(_cursorIndexOfFontPath));
                            // type is decoded through EnumConverter.decodeDraftKind, and a NULL
                            // column is passed to it as null.
                            _item_1.setKind(EnumConverter.decodeDraftKind(_cursor.isNull(_cursorIndexOfType) ? null : _cursor.getInt(_cursorIndexOfType)));
                            _item_1.setViewCount(_cursor.getInt(_cursorIndexOfViewCount));
                            _item_1.setBgColor(_cursor.getInt(_cursorIndexOfBgColor));
                            // The adapters write seen as 1 or 0, and any nonzero value reads back
                            // as true.
                            _item_1.setSeen(_cursor.getInt(_cursorIndexOfSeen) != 0);
                            _item_1.setCreatedAt(DateConverter.toDate(_cursor.isNull(_cursorIndexOfTime) ? null : _cursor.getLong(_cursorIndexOfTime)));
                            // Appending to the list from the map also updates the ChatSession that
                            // holds the same list object.
                            _tmpStatusEntriesCollection.add(_item_1);
                        }
                    }
                }
            } finally {
                _cursor.close();
            }

        }
    }
}
