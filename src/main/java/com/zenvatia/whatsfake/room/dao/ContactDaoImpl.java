/*
 * Implements ContactDao over a Room database, mapping rows of the `contact` table to UserPresence
 * objects and, for one query, pairing them with Message2 rows from `conversation`. The constructor
 * builds reusable insert, delete, update and clear statements once; each write method runs one of
 * them inside its own transaction on the shared RoomDatabase. The list reads acquire a pooled
 * RoomSQLiteQuery, walk the cursor mapping columns by name, and release it in finally. The two
 * LiveData reads wrap the query in ComputableLiveData, register an InvalidationTracker observer on
 * their first compute, and re-run the query whenever a watched table changes.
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

import com.zenvatia.whatsfake.model.ContactInfo;
import com.zenvatia.whatsfake.room.convert.DateConverter;
import com.zenvatia.whatsfake.room.convert.EnumConverter;
import com.zenvatia.whatsfake.room.entity.Message2;
import com.zenvatia.whatsfake.room.entity.UserPresence;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ContactDaoImpl implements ContactDao {
    /**
     * The database every statement, query and transaction in this class runs against; the adapters
     * and the shared statement are tied to it at construction.
     */
    private final RoomDatabase database;
    /**
     * Prepared once and reused by insertContact; it binds a UserPresence to the eight placeholders
     * of its INSERT.
     */
    private final EntityInsertionAdapter<UserPresence> insertAdapter;
    private final EntityDeletionOrUpdateAdapter<UserPresence> deleteAdapter;
    private final EntityDeletionOrUpdateAdapter<UserPresence> updateAdapter;
    private final SharedSQLiteStatement clearContactsStatement;

    public ContactDaoImpl(final RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new EntityInsertionAdapter<UserPresence>(database) {
            public String createQuery() {
                // OR IGNORE skips a row whose key already exists instead of failing, and nullif(?,
                // 0) sends a contactId of 0 as NULL, so contactId 0 is never written literally
                // while contactId 7 binds as 7.
                return "INSERT OR IGNORE INTO `contact`(`contactId`,`name`,`onlineStatus`,`profilePic`,`wallpaper`,`customStatus`,`unreadCount`,`isGroup`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
            }

            // Placeholders 1 to 8 follow the column order of the INSERT; each nullable string is
            // checked and bound with bindNull, so SQL NULL is stored for a missing name, picture,
            // wallpaper or status.
            public void bind(SupportSQLiteStatement stmt, UserPresence value) {
                stmt.bindLong(1, value.getContactId());
                if (value.getName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getName());
                }
                // onlineStatus is stored as the integer from EnumConverter.encodeKind; when that
                // returns null the column gets SQL NULL, which the readers turn back into null
                // before calling decodeKind.
                Integer _tmp = EnumConverter.encodeKind(value.getOnlineStatus());
                if (_tmp == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindLong(3, _tmp.intValue());
                }
                if (value.getProfilePic() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getProfilePic());
                }
                if (value.getWallpaper() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getWallpaper());
                }
                if (value.getCustomStatus() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getCustomStatus());
                }
                stmt.bindLong(7, value.getUnreadCount());
                // SQLite has no boolean type, so isGroup is written as 1 or 0; readers treat any
                // nonzero value as true and the contact-only queries filter on isGroup = 0.
                stmt.bindLong(8, value.isGroup() ? 1 : 0);
            }
        };
        // Deletes by contactId alone; the other fields of the passed object play no part in which
        // row is removed.
        this.deleteAdapter = new EntityDeletionOrUpdateAdapter<UserPresence>(database) {
            public String createQuery() {
                return "DELETE FROM `contact` WHERE `contactId` = ?";
            }

            public void bind(SupportSQLiteStatement stmt, UserPresence value) {
                stmt.bindLong(1, value.getContactId());
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<UserPresence>(database) {
            public String createQuery() {
                // UPDATE OR ABORT rewrites every column of the row whose contactId matches; if no
                // row has that id nothing changes and no error is raised.
                return "UPDATE OR ABORT `contact` SET `contactId` = ?,`name` = ?,`onlineStatus` = ?,`profilePic` = ?,`wallpaper` = ?,`customStatus` = ?,`unreadCount` = ?,`isGroup` = ? WHERE `contactId` = ?";
            }

            // Uses the same binding as the insert for placeholders 1 to 8, plus a ninth for the
            // WHERE clause.
            public void bind(SupportSQLiteStatement stmt, UserPresence value) {
                stmt.bindLong(1, value.getContactId());
                if (value.getName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getName());
                }
                Integer _tmp = EnumConverter.encodeKind(value.getOnlineStatus());
                if (_tmp == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindLong(3, _tmp.intValue());
                }
                if (value.getProfilePic() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getProfilePic());
                }
                if (value.getWallpaper() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getWallpaper());
                }
                if (value.getCustomStatus() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getCustomStatus());
                }
                stmt.bindLong(7, value.getUnreadCount());
                stmt.bindLong(8, value.isGroup() ? 1 : 0);
                // The WHERE key is the same contactId bound to placeholder 1, so this update can
                // rewrite the other columns but never moves a row to a different id.
                stmt.bindLong(9, value.getContactId());
            }
        };
        // A shared statement that is reused between calls; each acquire must be matched by a
        // release so the next caller can get it.
        this.clearContactsStatement = new SharedSQLiteStatement(database) {
            public String createQuery() {
                return "DELETE FROM contact";
            }
        };
    }

    /**
     * Returns the id from insertAndReturnId; when OR IGNORE skips the row because its key exists,
     * the statement reports -1 instead of a row id.
     */
    public long insertContact(UserPresence contact) {
        this.database.beginTransaction();
        try {
            long _result = this.insertAdapter.insertAndReturnId(contact);
            // Marking the transaction successful before endTransaction is what commits it; if the
            // insert throws, this line is skipped and the finally block ends the transaction
            // without committing.
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
        }
    }

    public void deleteContact(UserPresence contact) {
        this.database.beginTransaction();
        try {
            // handle runs the DELETE for this one object; the count of removed rows it returns is
            // discarded, so deleting an id that is not present passes silently.
            this.deleteAdapter.handle(contact);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    public void updateContact(UserPresence contact) {
        this.database.beginTransaction();
        try {
            // A contact whose id is absent updates zero rows and still commits, so callers get no
            // signal that nothing matched.
            this.updateAdapter.handle(contact);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    public void deleteAllContacts() {
        // The statement is acquired before the transaction begins and released in finally after
        // endTransaction, so it goes back to the pool even when the delete throws.
        SupportSQLiteStatement stmt = this.clearContactsStatement.acquire();
        this.database.beginTransaction();
        try {
            // Removes every row of `contact`, groups included; the affected-row count is not
            // returned to the caller.
            stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.clearContactsStatement.release(stmt);
        }
    }

    /**
     * This runs synchronously and returns a plain list, groups
     * included. It gives one snapshot with no observation.
     */
    public List<UserPresence> getContactsAndGroups() {
        // The query takes no bound arguments, hence the count of 0; the acquired statement is
        // returned to the pool in finally.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM contact", 0);
        Cursor _cursor = this.database.query(_statement);
        try {
            // Indices are looked up by name once before the loop rather than assumed from SELECT *
            // order; getColumnIndexOrThrow throws if a column is missing from the table.
            int _cursorIndexOfContactId = _cursor.getColumnIndexOrThrow("contactId");
            int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            int _cursorIndexOfOnlineStatus = _cursor.getColumnIndexOrThrow("onlineStatus");
            int _cursorIndexOfProfilePic = _cursor.getColumnIndexOrThrow("profilePic");
            int _cursorIndexOfWallpaper = _cursor.getColumnIndexOrThrow("wallpaper");
            int _cursorIndexOfCustomStatus = _cursor.getColumnIndexOrThrow("customStatus");
            int _cursorIndexOfUnreadCount = _cursor.getColumnIndexOrThrow("unreadCount");
            int _cursorIndexOfIsGroup = _cursor.getColumnIndexOrThrow("isGroup");
            // getCount pre-sizes the list; an empty table yields an empty list, never null.
            List<UserPresence> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                Integer _tmp;
                UserPresence _item = new UserPresence();
                _item.setContactId(_cursor.getLong(_cursorIndexOfContactId));
                _item.setName(_cursor.getString(_cursorIndexOfName));
                // getInt cannot yield null, so the explicit isNull check is what lets decodeKind
                // receive null for a stored NULL instead of a number.
                if (_cursor.isNull(_cursorIndexOfOnlineStatus)) {
                    _tmp = null;
                } else {
                    _tmp = Integer.valueOf(_cursor.getInt(_cursorIndexOfOnlineStatus));
                }
                _item.setOnlineStatus(EnumConverter.decodeKind(_tmp));
                _item.setProfilePic(_cursor.getString(_cursorIndexOfProfilePic));
                _item.setWallpaper(_cursor.getString(_cursorIndexOfWallpaper));
                _item.setCustomStatus(_cursor.getString(_cursorIndexOfCustomStatus));
                _item.setUnreadCount(_cursor.getInt(_cursorIndexOfUnreadCount));
                // Turns the stored 1 or 0 back into a boolean; any nonzero value reads as true.
                _item.setGroup(_cursor.getInt(_cursorIndexOfIsGroup) != 0);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed before the statement goes back to the pool, and both happen
            // even if a column lookup throws.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Runs synchronously like getContactsAndGroups and uses the same row mapping, but returns only
     * rows stored with isGroup 0.
     */
    public List<UserPresence> getAllContacts() {
        // isGroup = 0 matches exactly the 0 the insert and update adapters write for false.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM contact WHERE isGroup = 0", 0);
        Cursor _cursor = this.database.query(_statement);

        try {
            int _cursorIndexOfContactId = _cursor.getColumnIndexOrThrow("contactId");
            int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            int _cursorIndexOfOnlineStatus = _cursor.getColumnIndexOrThrow("onlineStatus");
            int _cursorIndexOfProfilePic = _cursor.getColumnIndexOrThrow("profilePic");
            int _cursorIndexOfWallpaper = _cursor.getColumnIndexOrThrow("wallpaper");
            int _cursorIndexOfCustomStatus = _cursor.getColumnIndexOrThrow("customStatus");
            int _cursorIndexOfUnreadCount = _cursor.getColumnIndexOrThrow("unreadCount");
            int _cursorIndexOfIsGroup = _cursor.getColumnIndexOrThrow("isGroup");
            List<UserPresence> _result = new ArrayList<UserPresence>(_cursor.getCount());

            while(_cursor.moveToNext()) {
                UserPresence _item = new UserPresence();
                _item.setContactId(_cursor.getLong(_cursorIndexOfContactId));
                _item.setName(_cursor.getString(_cursorIndexOfName));
                Integer _tmp;
                if (_cursor.isNull(_cursorIndexOfOnlineStatus)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getInt(_cursorIndexOfOnlineStatus);
                }

                _item.setOnlineStatus(EnumConverter.decodeKind(_tmp));
                _item.setProfilePic(_cursor.getString(_cursorIndexOfProfilePic));
                _item.setWallpaper(_cursor.getString(_cursorIndexOfWallpaper));
                _item.setCustomStatus(_cursor.getString(_cursorIndexOfCustomStatus));
                _item.setUnreadCount(_cursor.getInt(_cursorIndexOfUnreadCount));
                _item.setGroup(_cursor.getInt(_cursorIndexOfIsGroup) != 0);
                _result.add(_item);
            }

            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Observable list of non-group contacts that no `status` row refers to through refContactId;
     * it recomputes whenever `contact` or `status` changes.
     */
    public LiveData<List<UserPresence>> getContactItemsLive() {
        // The IS NOT NULL filter matters: if the subquery returned a NULL, contactId NOT IN (3,
        // NULL) evaluates to NULL rather than true for every row, and the list would always come
        // back empty.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire( "SELECT * FROM contact WHERE isGroup = 0 AND contact.contactId NOT IN (SELECT refContactId FROM status WHERE refContactId IS NOT NULL)", 0);
        // The query is acquired once here and reused by every compute, so it must not be released
        // in compute; finalize releases it.
        return (new ComputableLiveData<List<UserPresence>>() {
            // Kept in a field because addWeakObserver holds only a weak reference; without this
            // strong reference the observer could be collected and updates would stop.
            private InvalidationTracker.Observer observer;

            protected List<UserPresence> compute() {
                // The observer is created and registered only on the first compute; later computes
                // reuse it, so it is added once per LiveData.
                if (this.observer == null) {
                    // Both tables are watched because the query reads both: adding a status row
                    // for a contact removes that contact from the list even when `contact` itself
                    // is untouched.
                    this.observer = new InvalidationTracker.Observer("contact", "status") {
                        public void onInvalidated(Set<String> tables) {
                            // Marks the computed value stale, which makes ComputableLiveData call
                            // compute again and publish the new list.
                            invalidate();
                        }
                    };
                    ContactDaoImpl.this.database.getInvalidationTracker().addWeakObserver(this.observer);
                }

                Cursor _cursor = ContactDaoImpl.this.database.query(_statement);

                List<UserPresence> _list;
                try {
                    int _cursorIndexOfContactId = _cursor.getColumnIndexOrThrow("contactId");
                    int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
                    int _cursorIndexOfOnlineStatus = _cursor.getColumnIndexOrThrow("onlineStatus");
                    int _cursorIndexOfProfilePic = _cursor.getColumnIndexOrThrow("profilePic");
                    int _cursorIndexOfWallpaper = _cursor.getColumnIndexOrThrow("wallpaper");
                    int _cursorIndexOfCustomStatus = _cursor.getColumnIndexOrThrow("customStatus");
                    int _cursorIndexOfUnreadCount = _cursor.getColumnIndexOrThrow("unreadCount");
                    int _cursorIndexOfIsGroup = _cursor.getColumnIndexOrThrow("isGroup");
                    List<UserPresence> _result = new ArrayList<UserPresence>(_cursor.getCount());

                    while(_cursor.moveToNext()) {
                        UserPresence _item = new UserPresence();
                        _item.setContactId(_cursor.getLong(_cursorIndexOfContactId));
                        _item.setName(_cursor.getString(_cursorIndexOfName));
                        Integer _tmp;
                        if (_cursor.isNull(_cursorIndexOfOnlineStatus)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getInt(_cursorIndexOfOnlineStatus);
                        }

                        _item.setOnlineStatus(EnumConverter.decodeKind(_tmp));
                        _item.setProfilePic(_cursor.getString(_cursorIndexOfProfilePic));
                        _item.setWallpaper(_cursor.getString(_cursorIndexOfWallpaper));
                        _item.setCustomStatus(_cursor.getString(_cursorIndexOfCustomStatus));
                        _item.setUnreadCount(_cursor.getInt(_cursorIndexOfUnreadCount));
                        _item.setGroup(_cursor.getInt(_cursorIndexOfIsGroup) != 0);
                        _result.add(_item);
                    }

                    _list = _result;
                } finally {
                    // Only the cursor is closed here; the statement stays acquired for the next
                    // compute.
                    _cursor.close();
                }

                return _list;
            }

            // Releases the pooled statement only when this object is garbage-collected, so the
            // release happens whenever the collector gets to it.
            protected void finalize() {
                _statement.release();
            }
        }).getLiveData();
    }

    /**
     * Both branches of the UNION must yield the same column count, which is why the second pads
     * with twelve NULLs for the conversation columns. For example, contact 5 with conversations 10
     * and 12 gives one row carrying conversation 12, and contact 6 with none gives one row whose
     * message columns are all NULL.
     */
    public LiveData<List<ContactInfo>> getContactListLive() {
        // Each contact joined with its newest conversation row; contacts without any conversation get NULL columns.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT contact.*, conversation.* FROM contact INNER JOIN conversation ON (conversation.conversationId IN (SELECT MAX(conversation.conversationId) from conversation WHERE contact.contactId = conversation.refContactId))UNION SELECT contact.*, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL FROM contact WHERE contact.contactId NOT IN (SELECT DISTINCT(conversation.refContactId) from conversation)", 0);
        return (new ComputableLiveData<List<ContactInfo>>() {
            private InvalidationTracker.Observer observer;

            protected List<ContactInfo> compute() {
                if(this.observer == null) {

                    // Watches `contact` and `conversation` because the query reads both; a new
                    // message changes which conversation row is newest for its contact.
                    this.observer= new InvalidationTracker.Observer("contact", "conversation") {
                        public void onInvalidated(Set<String> tables) {
                            invalidate();
                        }
                    };

                    ContactDaoImpl.this.database.getInvalidationTracker().addWeakObserver(this.observer);
                }

                Cursor _cursor = ContactDaoImpl.this.database.query(_statement);

                try {
                    int _cursorIndexOfContactId = _cursor.getColumnIndexOrThrow("contactId");
                    int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
                    int _cursorIndexOfOnlineStatus = _cursor.getColumnIndexOrThrow("onlineStatus");
                    int _cursorIndexOfProfilePic = _cursor.getColumnIndexOrThrow("profilePic");
                    int _cursorIndexOfWallpaper = _cursor.getColumnIndexOrThrow("wallpaper");
                    int _cursorIndexOfCustomStatus = _cursor.getColumnIndexOrThrow("customStatus");
                    int _cursorIndexOfUnreadCount = _cursor.getColumnIndexOrThrow("unreadCount");
                    int _cursorIndexOfIsGroup = _cursor.getColumnIndexOrThrow("isGroup");
                    // These columns come from the conversation half of the joined row and are read
                    // by name, just like the contact columns above.
                    int _cursorIndexOfConversationId = _cursor.getColumnIndexOrThrow("conversationId");
                    int _cursorIndexOfData = _cursor.getColumnIndexOrThrow("data");
                    int _cursorIndexOfImageUrl = _cursor.getColumnIndexOrThrow("imageUrl");
                    int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
                    int _cursorIndexOfMessageDirection = _cursor.getColumnIndexOrThrow("messageDirection");
                    int _cursorIndexOfDeliveryStatus = _cursor.getColumnIndexOrThrow("deliveryStatus");
                    int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
                    int _cursorIndexOfMediaLength = _cursor.getColumnIndexOrThrow("mediaLength");
                    int _cursorIndexOfIsExtended = _cursor.getColumnIndexOrThrow("isExtended");
                    int _cursorIndexOfRefContactId = _cursor.getColumnIndexOrThrow("refContactId");
                    int _cursorIndexOfGroupmemberId = _cursor.getColumnIndexOrThrow("groupMemberId");
                    int _cursorIndexOfIsDownloaded = _cursor.getColumnIndexOrThrow("isDownloaded");
                    List<ContactInfo> _result = new ArrayList<ContactInfo>(_cursor.getCount());

                    while(_cursor.moveToNext()) {
                        // A part whose columns are all NULL is left out as null.
                        UserPresence _tmpUser;
                        // All eight contact columns must be NULL to yield null; a single non-NULL
                        // column is enough to build a UserPresence, and the rest are read with
                        // their usual getters.
                        if (_cursor.isNull(_cursorIndexOfContactId) && _cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfOnlineStatus) && _cursor.isNull(_cursorIndexOfProfilePic) && _cursor.isNull(_cursorIndexOfWallpaper) && _cursor.isNull(_cursorIndexOfCustomStatus) && _cursor.isNull(_cursorIndexOfUnreadCount) && _cursor.isNull(_cursorIndexOfIsGroup)) {
                            _tmpUser = null;
                        } else {
                            _tmpUser = new UserPresence();
                            Integer _tmp;
                            _tmpUser.setContactId(_cursor.getLong(_cursorIndexOfContactId));
                            _tmpUser.setName(_cursor.getString(_cursorIndexOfName));
                            if (_cursor.isNull(_cursorIndexOfOnlineStatus)) {
                                _tmp = null;
                            } else {
                                _tmp = _cursor.getInt(_cursorIndexOfOnlineStatus);
                            }

                            _tmpUser.setOnlineStatus(EnumConverter.decodeKind(_tmp));
                            _tmpUser.setProfilePic(_cursor.getString(_cursorIndexOfProfilePic));
                            _tmpUser.setWallpaper(_cursor.getString(_cursorIndexOfWallpaper));
                            _tmpUser.setCustomStatus(_cursor.getString(_cursorIndexOfCustomStatus));
                            _tmpUser.setUnreadCount(_cursor.getInt(_cursorIndexOfUnreadCount));

                            _tmpUser.setGroup(_cursor.getInt(_cursorIndexOfIsGroup) != 0);
                        }

                        Message2 _tmpMessage;
                        // These are the twelve columns padded with NULL in the second UNION
                        // branch, so a contact without conversations ends up with a null message
                        // here.
                        if (_cursor.isNull(_cursorIndexOfConversationId) && _cursor.isNull(_cursorIndexOfData) && _cursor.isNull(_cursorIndexOfImageUrl) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfMessageDirection) && _cursor.isNull(_cursorIndexOfDeliveryStatus) && _cursor.isNull(_cursorIndexOfTime) && _cursor.isNull(_cursorIndexOfMediaLength) && _cursor.isNull(_cursorIndexOfIsExtended) && _cursor.isNull(_cursorIndexOfRefContactId) && _cursor.isNull(_cursorIndexOfGroupmemberId) && _cursor.isNull(_cursorIndexOfIsDownloaded)) {
                            _tmpMessage = null;
                        } else {
                            _tmpMessage = new Message2();
                            _tmpMessage.setConversationId(_cursor.getLong(_cursorIndexOfConversationId));
                            _tmpMessage.setData(_cursor.getString(_cursorIndexOfData));
                            _tmpMessage.setImageUrl(_cursor.getString(_cursorIndexOfImageUrl));

                            Integer _tmp_2;
                            // Each enum column gets its own isNull check so the matching decoder
                            // is given null for SQL NULL rather than an integer; _tmp_2 is reused
                            // for type, direction and delivery status.
                            if (_cursor.isNull(_cursorIndexOfType)) {
                                _tmp_2 = null;
                            } else {
                                _tmp_2 = _cursor.getInt(_cursorIndexOfType);
                            }

                            _tmpMessage.setType(EnumConverter.decodeMessageKind(_tmp_2));

                            if (_cursor.isNull(_cursorIndexOfMessageDirection)) {
                                _tmp_2 = null;
                            } else {
                                _tmp_2 = _cursor.getInt(_cursorIndexOfMessageDirection);
                            }

                            _tmpMessage.setMessageDirection(EnumConverter.decodeMessageDirection(_tmp_2));

                            if (_cursor.isNull(_cursorIndexOfDeliveryStatus)) {
                                _tmp_2 = null;
                            } else {
                                _tmp_2 = _cursor.getInt(_cursorIndexOfDeliveryStatus);
                            }

                            _tmpMessage.setDeliveryStatus(EnumConverter.decodeMessageStatus(_tmp_2));

                            Long _tmp_3;
                            // time is stored as a number and turned into a date by
                            // DateConverter.toDate; a NULL column passes null to it.
                            if (_cursor.isNull(_cursorIndexOfTime)) {
                                _tmp_3 = null;
                            } else {
                                _tmp_3 = _cursor.getLong(_cursorIndexOfTime);
                            }

                            _tmpMessage.setTime(DateConverter.toDate(_tmp_3));
                            _tmpMessage.setMediaLength(_cursor.getString(_cursorIndexOfMediaLength));
                            // isExtended and isDownloaded are stored as integers, and any nonzero
                            // value reads as true.
                            _tmpMessage.setExtended(_cursor.getInt(_cursorIndexOfIsExtended) != 0);
                            _tmpMessage.setRefContactId(_cursor.getLong(_cursorIndexOfRefContactId));
                            _tmpMessage.setGroupMemberId(_cursor.getLong(_cursorIndexOfGroupmemberId));
                            _tmpMessage.setDownloaded(_cursor.getInt(_cursorIndexOfIsDownloaded) != 0);
                        }

                        ContactInfo _item = new ContactInfo();
                        // Either part can be null: contact when every contact column is NULL,
                        // and message for a contact with no conversation rows.
                        _item.contact = _tmpUser;
                        _item.message = _tmpMessage;
                        _result.add(_item);
                    }

                    // Returning from inside try still runs the finally block, so the cursor is
                    // closed after the list is fully built.
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // As in getContactItemsLive, the shared query goes back to the pool only when this
            // ComputableLiveData is garbage-collected.
            protected void finalize() {
                _statement.release();
            }
        }).getLiveData();
    }
}
