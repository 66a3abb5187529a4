/*
 * Reads and writes GroupMember rows in the group_member table, which has the columns
 * groupMemberId, refContactId, name and color. The constructor builds reusable insert, delete and
 * update statements keyed on groupMemberId. Each write method runs one of them inside its own
 * transaction on the shared RoomDatabase and marks the transaction successful only after the
 * statement returns. getLiveByRefContactId returns LiveData holding one contact's members, and it
 * queries again after any change to group_member.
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
import android.database.Cursor;

import com.zenvatia.whatsfake.room.entity.GroupMember;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class GroupMemberDaoImpl implements GroupMemberDao {
    private final RoomDatabase database;

    private final EntityInsertionAdapter<GroupMember> insertionAdapter;

    private final EntityDeletionOrUpdateAdapter<GroupMember> deletionAdapter;

    private final EntityDeletionOrUpdateAdapter<GroupMember> updateAdapter;

    private final SharedSQLiteStatement deleteByRefContactStatement;

    public GroupMemberDaoImpl(RoomDatabase __db) {
        this.database = __db;
        this.insertionAdapter = new EntityInsertionAdapter<GroupMember>(__db) {
            @Override
            public String createQuery() {
                // INSERT OR IGNORE skips a member whose key already exists, and nullif(?, 0) binds
                // an id of 0 as NULL. For example, a new GroupMember with groupMemberId 0 is
                // inserted with NULL, while one with id 7 is inserted as 7 unless row 7 already
                // exists, in which case nothing is written.
                return "INSERT OR IGNORE INTO `group_member`(`groupMemberId`,`refContactId`,`name`,`color`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, GroupMember value) {
                stmt.bindLong(1, value.getGroupMemberId());
                stmt.bindLong(2, value.getRefContactId());
                if (value.getName() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getName());
                }
                stmt.bindLong(4, value.getColor());
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<GroupMember>(__db) {
            @Override
            public String createQuery() {
                // Deletes by groupMemberId alone; the other fields of the passed member are not
                // consulted.
                return "DELETE FROM `group_member` WHERE `groupMemberId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, GroupMember value) {
                stmt.bindLong(1, value.getGroupMemberId());
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<GroupMember>(__db) {
            @Override
            public String createQuery() {
                // UPDATE OR ABORT raises an error on a constraint conflict, which leaves the
                // transaction unmarked, so it is rolled back. Position 5 repeats the id as the
                // WHERE key, so a member's id itself never changes through this statement.
                return "UPDATE OR ABORT `group_member` SET `groupMemberId` = ?,`refContactId` = ?,`name` = ?,`color` = ? WHERE `groupMemberId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, GroupMember value) {
                // Same order as the insert's bind for positions 1 to 4, so the two must change
                // together if a column is added.
                stmt.bindLong(1, value.getGroupMemberId());
                stmt.bindLong(2, value.getRefContactId());
                if (value.getName() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getName());
                }
                stmt.bindLong(4, value.getColor());
                stmt.bindLong(5, value.getGroupMemberId());
            }
        };
        this.deleteByRefContactStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM group_member where refContactId = ?";
                return _query;
            }
        };
    }

    @Override
    public void insert(GroupMember groupMember) {
        // The closing call is in finally, so it runs even if the write throws.
        // setTransactionSuccessful() runs only after a successful write.
        this.database.beginTransaction();
        try {
            // Uses the insert that returns nothing, so the id SQLite assigns to a NULL key is not
            // passed back to the caller.
            this.insertionAdapter.insert(groupMember);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void insertAll(List<GroupMember> groupMembers) {
        this.database.beginTransaction();
        try {
            // The whole list is handed to the insertion adapter in one call, inside a single
            // beginTransaction()/endTransaction() pair.
            this.insertionAdapter.insert(groupMembers);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void delete(GroupMember groupMember) {
        this.database.beginTransaction();
        try {
            // A member whose id matches no row deletes nothing, and the transaction still commits.
            this.deletionAdapter.handle(groupMember);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void updateAll(List<GroupMember> groupMember) {
        this.database.beginTransaction();
        try {
            // Every update in the list shares one transaction, so a conflict on any of them throws
            // and discards the updates made before it as well.
            this.updateAdapter.handleMultiple(groupMember);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public LiveData<List<GroupMember>> getLiveByRefContactId(long refContactId) {
        // Filters on refContactId; a contact with no members gives an empty list, never null.
        final String _sql = "SELECT * FROM group_member where refContactId = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, refContactId);
        return new ComputableLiveData<List<GroupMember>>() {
            private InvalidationTracker.Observer observer;

            @Override
            protected List<GroupMember> compute() {
                // The observer is registered only on the first compute. The tracker holds it
                // weakly, so this field keeps it alive for as long as the LiveData lives.
                if (observer == null) {
                    // Any change to group_member, for any contact, makes the query run again.
                    observer = new InvalidationTracker.Observer("group_member") {
                        @Override
                        public void onInvalidated(Set<String> tables) {
                            invalidate();
                        }
                    };
                    database.getInvalidationTracker().addWeakObserver(observer);
                }
                // The statement is not released here because each later compute runs it again.
                final Cursor _cursor = database.query(_statement);
                try {
                    final int _cursorIndexOfGroupMemberId = _cursor.getColumnIndexOrThrow("groupMemberId");
                    final int _cursorIndexOfRefContactId = _cursor.getColumnIndexOrThrow("refContactId");
                    final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
                    final int _cursorIndexOfColor = _cursor.getColumnIndexOrThrow("color");
                    final List<GroupMember> _result = new ArrayList<GroupMember>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final GroupMember _item;
                        _item = new GroupMember();
                        final long _tmpGroupMemberId;
                        _tmpGroupMemberId = _cursor.getLong(_cursorIndexOfGroupMemberId);
                        _item.setGroupMemberId(_tmpGroupMemberId);
                        final long _tmpRefContactId;
                        _tmpRefContactId = _cursor.getLong(_cursorIndexOfRefContactId);
                        _item.setRefContactId(_tmpRefContactId);
                        final String _tmpName;
                        // A NULL name arrives as null, while a NULL in any of the numeric columns
                        // would read as 0.
                        _tmpName = _cursor.getString(_cursorIndexOfName);
                        _item.setName(_tmpName);
                        final int _tmpColor;
                        _tmpColor = _cursor.getInt(_cursorIndexOfColor);
                        _item.setColor(_tmpColor);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Released only at garbage collection, once no further compute can use the
                // statement.
                _statement.release();
            }
        }.getLiveData();
    }
}
