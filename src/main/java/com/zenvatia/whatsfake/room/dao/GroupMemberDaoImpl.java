package com.zenvatia.whatsfake.room.dao;

import android.arch.lifecycle.LiveData;
import android.database.Cursor;

import com.zenvatia.whatsfake.room.entity.GroupMember;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Reads and writes GroupMember rows in the `group_member` table. Each statement's bind positions
 * must follow its column list.
 */
public class GroupMemberDaoImpl implements GroupMemberDao {
    private final android.arch.b.b.f_2 database;

    private final android.arch.b.b.c_2<GroupMember> insertionAdapter;

    private final android.arch.b.b.b_2<GroupMember> deletionAdapter;

    private final android.arch.b.b.b_2<GroupMember> updateAdapter;

    private final android.arch.b.b.j deleteByRefContactStatement;

    public GroupMemberDaoImpl(android.arch.b.b.f_2 __db) {
        this.database = __db;
        this.insertionAdapter = new android.arch.b.b.c_2<GroupMember>(__db) {
            @Override
            public String a() {
                // nullif(?, 0) stores NULL instead of a groupMemberId of 0. OR IGNORE skips a
                // conflicting row without raising an error.
                return "INSERT OR IGNORE INTO `group_member`(`groupMemberId`,`refContactId`,`name`,`color`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override
            public void a(android.arch.b.a.f_2 stmt, GroupMember value) {
                // Positions 1 to 4 follow the column order in the INSERT text.
                stmt.a(1, value.getGroupMemberId());
                stmt.a(2, value.getRefContactId());
                // A null name is bound as SQL NULL. color and the ids are plain numbers and are
                // never NULL here.
                if (value.getName() == null) {
                    stmt.a(3);
                } else {
                    stmt.a(3, value.getName());
                }
                stmt.a(4, value.getColor());
            }
        };
        this.deletionAdapter = new android.arch.b.b.b_2<GroupMember>(__db) {
            @Override
            public String a() {
                // Matches groupMemberId only. The other fields of the given member are ignored.
                return "DELETE FROM `group_member` WHERE `groupMemberId` = ?";
            }

            @Override
            public void a(android.arch.b.a.f_2 stmt, GroupMember value) {
                stmt.a(1, value.getGroupMemberId());
            }
        };
        this.updateAdapter = new android.arch.b.b.b_2<GroupMember>(__db) {
            @Override
            public String a() {
                // The WHERE value (position 5) repeats position 1, so this rewrites the existing
                // row under its current id. OR ABORT fails the statement on a constraint conflict.
                return "UPDATE OR ABORT `group_member` SET `groupMemberId` = ?,`refContactId` = ?,`name` = ?,`color` = ? WHERE `groupMemberId` = ?";
            }

            @Override
            public void a(android.arch.b.a.f_2 stmt, GroupMember value) {
                stmt.a(1, value.getGroupMemberId());
                stmt.a(2, value.getRefContactId());
                if (value.getName() == null) {
                    stmt.a(3);
                } else {
                    stmt.a(3, value.getName());
                }
                stmt.a(4, value.getColor());
                // Same id as position 1, used to find the row.
                stmt.a(5, value.getGroupMemberId());
            }
        };
        this.deleteByRefContactStatement = new android.arch.b.b.j(__db) {
            @Override
            public String a() {
                // Deletes every member with the given refContactId.
                final String _query = "DELETE FROM group_member where refContactId = ?";
                return _query;
            }
        };
    }

    @Override
    public void insert(GroupMember groupMember) {
        // The closing call is in finally, so it runs even if the write throws. h() runs only after
        // a successful write.
        this.database.f();
        try {
            this.insertionAdapter.a(groupMember);
            this.database.h();
        } finally {
            this.database.g();
        }
    }

    @Override
    public void insertAll(List<GroupMember> groupMembers) {
        this.database.f();
        try {
            // The whole list is handed to the insertion adapter in one call, inside a single
            // f()/g() pair.
            this.insertionAdapter.a(groupMembers);
            this.database.h();
        } finally {
            this.database.g();
        }
    }

    @Override
    public void delete(GroupMember groupMember) {
        this.database.f();
        try {
            this.deletionAdapter.a(groupMember);
            this.database.h();
        } finally {
            this.database.g();
        }
    }

    @Override
    public void updateAll(List<GroupMember> groupMember) {
        this.database.f();
        try {
            // Every member in the list goes through the UPDATE statement in one call.
            this.updateAdapter.a(groupMember);
            this.database.h();
        } finally {
            this.database.g();
        }
    }

    @Override
    public LiveData<List<GroupMember>> getLiveByRefContactId(long refContactId) {
        // Filters by refContactId with no ordering, so the row order is whatever SQLite returns.
        final String _sql = "SELECT * FROM group_member where refContactId = ?";
        final android.arch.b.b.i _statement = android.arch.b.b.i.a(_sql, 1);
        int _argIndex = 1;
        _statement.a(_argIndex, refContactId);
        return new android.arch.lifecycle.b_2<List<GroupMember>>() {
            private android.arch.b.b.d_2.b_2 observer;

            @Override
            protected List<GroupMember> c() {
                // Created on the first compute only, so the observer is registered once per
                // LiveData.
                if (observer == null) {
                    // Reacts only to changes in the `group_member` table.
                    observer = new android.arch.b.b.d_2.b_2("group_member") {
                        @Override
                        public void a(Set<String> tables) {
                            b();
                        }
                    };
                    database.i().b(observer);
                }
                // Each compute reruns the same bound statement.
                final Cursor _cursor = database.a(_statement);
                try {
                    // getColumnIndexOrThrow throws if a column is missing, instead of reading a
                    // wrong index.
                    final int _cursorIndexOfGroupMemberId = _cursor.getColumnIndexOrThrow("groupMemberId");
                    final int _cursorIndexOfRefContactId = _cursor.getColumnIndexOrThrow("refContactId");
                    final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
                    final int _cursorIndexOfColor = _cursor.getColumnIndexOrThrow("color");
                    // Sized from the row count. No rows gives an empty list, never null.
                    final List<GroupMember> _result = new ArrayList<GroupMember>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final GroupMember _item;
                        _item = new GroupMember();
                        final long _tmpGroupMemberId;
                        // Read with getLong and getInt, so a NULL cell in these columns would come
                        // back as 0.
                        _tmpGroupMemberId = _cursor.getLong(_cursorIndexOfGroupMemberId);
                        _item.setGroupMemberId(_tmpGroupMemberId);
                        final long _tmpRefContactId;
                        _tmpRefContactId = _cursor.getLong(_cursorIndexOfRefContactId);
                        _item.setRefContactId(_tmpRefContactId);
                        final String _tmpName;
                        _tmpName = _cursor.getString(_cursorIndexOfName);
                        _item.setName(_tmpName);
                        final int _tmpColor;
                        _tmpColor = _cursor.getInt(_cursorIndexOfColor);
                        _item.setColor(_tmpColor);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Only the cursor is closed. The statement is kept for later recomputes.
                    _cursor.close();
                }
            }

            // The statement is released only when this LiveData object is finalized.
            @Override
            protected void finalize() {
                _statement.b();
            }
        }.a();
    }
}
