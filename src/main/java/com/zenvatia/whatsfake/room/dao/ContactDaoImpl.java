package com.zenvatia.whatsfake.room.dao;

import android.arch.b.a.f_2;
import android.arch.b.b.b_2;
import android.arch.b.b.c_2;
import android.arch.b.b.d_2;
import android.arch.b.b.i;
import android.arch.b.b.j;
import android.arch.lifecycle.LiveData;
import android.database.Cursor;

import com.zenvatia.whatsfake.model.ContactInfo;
import com.zenvatia.whatsfake.room.convert.DateConverter;
import com.zenvatia.whatsfake.room.convert.EnumConverter;
import com.zenvatia.whatsfake.room.entity.Message2;
import com.zenvatia.whatsfake.room.entity.UserPresence;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Room-style DAO over the contact table. Every write runs inside its own database transaction, and
 * each read maps rows column by column into UserPresence objects.
 */
public class ContactDaoImpl implements ContactDao {
    private final android.arch.b.b.f_2 database;
    private final c_2<UserPresence> insertAdapter;
    private final b_2<UserPresence> deleteAdapter;
    private final b_2<UserPresence> updateAdapter;
    private final j clearContactsStatement;

    public ContactDaoImpl(final android.arch.b.b.f_2 database) {
        this.database = database;
        this.insertAdapter = new c_2<UserPresence>(database) {
            public String a() {
                // nullif(?, 0) turns a contactId of 0 into NULL, so a new contact with id 0 gets a
                // fresh rowid. OR IGNORE means a row with an existing id is skipped, not replaced.
                return "INSERT OR IGNORE INTO `contact`(`contactId`,`name`,`onlineStatus`,`profilePic`,`wallpaper`,`customStatus`,`unreadCount`,`isGroup`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
            }

            // Bind indexes 1 to 8 follow the column order in the INSERT text. Reordering either
            // one without the other puts values in the wrong columns.
            public void a(f_2 stmt, UserPresence value) {
                stmt.a(1, value.getContactId());
                if (value.getName() == null) {
                    stmt.a(2);
                } else {
                    stmt.a(2, value.getName());
                }
                // The encoded status can be null, and then it is stored as SQL NULL rather than a
                // number.
                Integer _tmp = EnumConverter.encodeSecondEnum(value.getOnlineStatus());
                if (_tmp == null) {
                    stmt.a(3);
                } else {
                    stmt.a(3, _tmp.intValue());
                }
                if (value.getProfilePic() == null) {
                    stmt.a(4);
                } else {
                    stmt.a(4, value.getProfilePic());
                }
                if (value.getWallpaper() == null) {
                    stmt.a(5);
                } else {
                    stmt.a(5, value.getWallpaper());
                }
                if (value.getCustomStatus() == null) {
                    stmt.a(6);
                } else {
                    stmt.a(6, value.getCustomStatus());
                }
                stmt.a(7, value.getUnreadCount());
                // The boolean is stored as 1 or 0. The readers treat any non-zero value as true.
                stmt.a(8, value.isGroup() ? 1 : 0);
            }
        };
        this.deleteAdapter = new b_2<UserPresence>(database) {
            public String a() {
                return "DELETE FROM `contact` WHERE `contactId` = ?";
            }

            public void a(f_2 stmt, UserPresence value) {
                stmt.a(1, value.getContactId());
            }
        };
        this.updateAdapter = new b_2<UserPresence>(database) {
            public String a() {
                // contactId is both written (first placeholder) and matched (last placeholder).
                // The row keeps its id as long as the entity's id is not changed, and a row with
                // no matching id is left untouched.
                return "UPDATE OR ABORT `contact` SET `contactId` = ?,`name` = ?,`onlineStatus` = ?,`profilePic` = ?,`wallpaper` = ?,`customStatus` = ?,`unreadCount` = ?,`isGroup` = ? WHERE `contactId` = ?";
            }

            public void a(f_2 stmt, UserPresence value) {
                stmt.a(1, value.getContactId());
                if (value.getName() == null) {
                    stmt.a(2);
                } else {
                    stmt.a(2, value.getName());
                }
                Integer _tmp = EnumConverter.encodeSecondEnum(value.getOnlineStatus());
                if (_tmp == null) {
                    stmt.a(3);
                } else {
                    stmt.a(3, _tmp.intValue());
                }
                if (value.getProfilePic() == null) {
                    stmt.a(4);
                } else {
                    stmt.a(4, value.getProfilePic());
                }
                if (value.getWallpaper() == null) {
                    stmt.a(5);
                } else {
                    stmt.a(5, value.getWallpaper());
                }
                if (value.getCustomStatus() == null) {
                    stmt.a(6);
                } else {
                    stmt.a(6, value.getCustomStatus());
                }
                stmt.a(7, value.getUnreadCount());
                stmt.a(8, value.isGroup() ? 1 : 0);
                // Placeholder 9 is the WHERE key. It uses the same id as placeholder 1.
                stmt.a(9, value.getContactId());
            }
        };
        this.clearContactsStatement = new j(database) {
            public String a() {
                return "DELETE FROM contact";
            }
        };
    }

    /**
     * Returns the row id from the insert adapter. Because of OR IGNORE, a duplicate id inserts
     * nothing.
     */
    public long insertContact(UserPresence contact) {
        // Begin, mark successful, end: if the adapter throws, the finally block ends the
        // transaction without the success mark, so nothing is committed.
        this.database.f();
        try {
            long _result = this.insertAdapter.b(contact);
            this.database.h();
            return _result;
        } finally {
            this.database.g();
        }
    }

    public void deleteContact(UserPresence contact) {
        this.database.f();
        try {
            this.deleteAdapter.a(contact);
            this.database.h();
        } finally {
            this.database.g();
        }
    }

    public void updateContact(UserPresence contact) {
        this.database.f();
        try {
            this.updateAdapter.a(contact);
            this.database.h();
        } finally {
            this.database.g();
        }
    }

    public void deleteAllContacts() {
        // The compiled statement is taken before the transaction and handed back in finally, so it
        // is released even when executing it throws.
        f_2 stmt = this.clearContactsStatement.c();
        this.database.f();
        try {
            stmt.a();
            this.database.h();
        } finally {
            this.database.g();
            this.clearContactsStatement.a(stmt);
        }
    }

    /**
     * The name ends in Live, but this runs synchronously and returns a plain list, groups
     * included. It gives one snapshot with no observation.
     */
    public List<UserPresence> getAllContactsLive() {
        i _statement = i.a("SELECT * FROM contact", 0);
        Cursor _cursor = this.database.a(_statement);
        try {
            int _cursorIndexOfContactId = _cursor.getColumnIndexOrThrow("contactId");
            int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            int _cursorIndexOfOnlineStatus = _cursor.getColumnIndexOrThrow("onlineStatus");
            int _cursorIndexOfHomePage = _cursor.getColumnIndexOrThrow("profilePic");
            int _cursorIndexOfExtra = _cursor.getColumnIndexOrThrow("wallpaper");
            int _cursorIndexOfCustomStatus = _cursor.getColumnIndexOrThrow("customStatus");
            int _cursorIndexOfUnreadCount = _cursor.getColumnIndexOrThrow("unreadCount");
            int _cursorIndexOfIsGroup = _cursor.getColumnIndexOrThrow("isGroup");
            // The list is presized to the row count. An empty table gives an empty list, never
            // null.
            List<UserPresence> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                Integer _tmp;
                UserPresence _item = new UserPresence();
                _item.setContactId(_cursor.getLong(_cursorIndexOfContactId));
                _item.setName(_cursor.getString(_cursorIndexOfName));
                // The NULL check is needed because getInt would read NULL as 0, and 0 could decode
                // to a real status. Passing null lets the converter decide.
                if (_cursor.isNull(_cursorIndexOfOnlineStatus)) {
                    _tmp = null;
                } else {
                    _tmp = Integer.valueOf(_cursor.getInt(_cursorIndexOfOnlineStatus));
                }
                _item.setOnlineStatus(EnumConverter.decodeKind(_tmp));
                _item.setProfilePic(_cursor.getString(_cursorIndexOfHomePage));
                _item.setWallpaper(_cursor.getString(_cursorIndexOfExtra));
                _item.setCustomStatus(_cursor.getString(_cursorIndexOfCustomStatus));
                _item.setUnreadCount(_cursor.getInt(_cursorIndexOfUnreadCount));
                // The cursor and the query object are both released in finally, even if a column
                // lookup throws.
                _item.setGroup(_cursor.getInt(_cursorIndexOfIsGroup) != 0);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.b();
        }
    }

    /**
     * Only rows with isGroup = 0, so group contacts are left out.
     */
    public List<UserPresence> getAllContacts() {
        i _statement = i.a("SELECT * FROM contact WHERE isGroup = 0", 0);
        Cursor _cursor = this.database.a(_statement);

        try {
            int _cursorIndexOfContactId = _cursor.getColumnIndexOrThrow("contactId");
            int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            int _cursorIndexOfOnlineStatus = _cursor.getColumnIndexOrThrow("onlineStatus");
            int _cursorIndexOfHomePage = _cursor.getColumnIndexOrThrow("profilePic");
            int _cursorIndexOfExtra = _cursor.getColumnIndexOrThrow("wallpaper");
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
                _item.setProfilePic(_cursor.getString(_cursorIndexOfHomePage));
                _item.setWallpaper(_cursor.getString(_cursorIndexOfExtra));
                _item.setCustomStatus(_cursor.getString(_cursorIndexOfCustomStatus));
                _item.setUnreadCount(_cursor.getInt(_cursorIndexOfUnreadCount));
                _item.setGroup(_cursor.getInt(_cursorIndexOfIsGroup) != 0);
                _result.add(_item);
            }

            return _result;
        } finally {
            _cursor.close();
            _statement.b();
        }
    }

    public LiveData<List<UserPresence>> getContactItemsLive() {
        // The subquery keeps the NULL filter because NOT IN against a set holding NULL matches no
        // row. Without it, one status row with a NULL refContactId would empty the whole result.
        final i _statement = i.a( "SELECT * FROM contact WHERE isGroup = 0 AND contact.contactId NOT IN (SELECT refContactId FROM status WHERE refContactId IS NOT NULL)", 0);
        return (new android.arch.lifecycle.b_2<List<UserPresence>>() {
            // Created on the first computation only, so the table observer is registered once per
            // LiveData instance.
            private d_2.b_2 observer;

            protected List<UserPresence> c() {
                if (this.observer == null) {
                    // Recomputes when either contact or status changes, since both tables feed the
                    // query.
                    this.observer = new d_2.b_2("contact", "status") {
                        public void a(Set<String> tables) {
                            b();
                        }
                    };
                    // Registered before the first query runs, so a change that lands between the
                    // read and the registration still triggers a refresh.
                    ContactDaoImpl.this.database.i().b(this.observer);
                }

                Cursor _cursor = ContactDaoImpl.this.database.a(_statement);

                List<UserPresence> _list;
                try {
                    int _cursorIndexOfContactId = _cursor.getColumnIndexOrThrow("contactId");
                    int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
                    int _cursorIndexOfOnlineStatus = _cursor.getColumnIndexOrThrow("onlineStatus");
                    int _cursorIndexOfHomePage = _cursor.getColumnIndexOrThrow("profilePic");
                    int _cursorIndexOfExtra = _cursor.getColumnIndexOrThrow("wallpaper");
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
                        _item.setProfilePic(_cursor.getString(_cursorIndexOfHomePage));
                        _item.setWallpaper(_cursor.getString(_cursorIndexOfExtra));
                        _item.setCustomStatus(_cursor.getString(_cursorIndexOfCustomStatus));
                        _item.setUnreadCount(_cursor.getInt(_cursorIndexOfUnreadCount));
                        _item.setGroup(_cursor.getInt(_cursorIndexOfIsGroup) != 0);
                        _result.add(_item);
                    }

                    _list = _result;
                } finally {
                    // The cursor is closed after each computation. The query object stays alive
                    // for later recomputes and is released only on finalize.
                    _cursor.close();
                }

                return _list;
            }

            protected void finalize() {
                _statement.b();
            }
        }).a();
    }

    public LiveData<List<ContactInfo>> getContactListLive() {
        // Each contact joined with its newest conversation row; contacts without any conversation get NULL columns.
        final i _statement = i.a("SELECT contact.*, conversation.* FROM contact INNER JOIN conversation ON (conversation.conversationId IN (SELECT MAX(conversation.conversationId) from conversation WHERE contact.contactId = conversation.refContactId))UNION SELECT contact.*, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL FROM contact WHERE contact.contactId NOT IN (SELECT DISTINCT(conversation.refContactId) from conversation)", 0);
        return (new android.arch.lifecycle.b_2<List<ContactInfo>>() {
            private d_2.b_2 observer;

            protected List<ContactInfo> c() {
                if(this.observer == null) {

                    // Watches contact and conversation, the two tables the joined query reads.
                    this.observer= new d_2.b_2("contact", "conversation") {
                        public void a(Set<String> tables) {
                            b();
                        }
                    };

                    ContactDaoImpl.this.database.i().b(this.observer);
                }

                Cursor _cursor = ContactDaoImpl.this.database.a(_statement);

                try {
                    int _cursorIndexOfContactId = _cursor.getColumnIndexOrThrow("contactId");
                    int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
                    int _cursorIndexOfOnlineStatus = _cursor.getColumnIndexOrThrow("onlineStatus");
                    int _cursorIndexOfHomePage = _cursor.getColumnIndexOrThrow("profilePic");
                    int _cursorIndexOfExtra = _cursor.getColumnIndexOrThrow("wallpaper");
                    int _cursorIndexOfCustomStatus = _cursor.getColumnIndexOrThrow("customStatus");
                    int _cursorIndexOfUnreadCount = _cursor.getColumnIndexOrThrow("unreadCount");
                    int _cursorIndexOfIsGroup = _cursor.getColumnIndexOrThrow("isGroup");
                    // With contact.* and conversation.* together, any name shared by both would
                    // resolve to only one of them. These lookups depend on the two tables having
                    // distinct column names apart from the ones listed.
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
                        if (_cursor.isNull(_cursorIndexOfContactId) && _cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfOnlineStatus) && _cursor.isNull(_cursorIndexOfHomePage) && _cursor.isNull(_cursorIndexOfExtra) && _cursor.isNull(_cursorIndexOfCustomStatus) && _cursor.isNull(_cursorIndexOfUnreadCount) && _cursor.isNull(_cursorIndexOfIsGroup)) {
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
                            _tmpUser.setProfilePic(_cursor.getString(_cursorIndexOfHomePage));
                            _tmpUser.setWallpaper(_cursor.getString(_cursorIndexOfExtra));
                            _tmpUser.setCustomStatus(_cursor.getString(_cursorIndexOfCustomStatus));
                            _tmpUser.setUnreadCount(_cursor.getInt(_cursorIndexOfUnreadCount));

                            _tmpUser.setGroup(_cursor.getInt(_cursorIndexOfIsGroup) != 0);
                        }

                        Message2 _tmpMessage;
                        // Contacts that come from the NULL-padded half of the union get a null
                        // message instead of one filled with zero ids and false flags.
                        if (_cursor.isNull(_cursorIndexOfConversationId) && _cursor.isNull(_cursorIndexOfData) && _cursor.isNull(_cursorIndexOfImageUrl) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfMessageDirection) && _cursor.isNull(_cursorIndexOfDeliveryStatus) && _cursor.isNull(_cursorIndexOfTime) && _cursor.isNull(_cursorIndexOfMediaLength) && _cursor.isNull(_cursorIndexOfIsExtended) && _cursor.isNull(_cursorIndexOfRefContactId) && _cursor.isNull(_cursorIndexOfGroupmemberId) && _cursor.isNull(_cursorIndexOfIsDownloaded)) {
                            _tmpMessage = null;
                        } else {
                            _tmpMessage = new Message2();
                            _tmpMessage.setConversationId(_cursor.getLong(_cursorIndexOfConversationId));
                            _tmpMessage.setData(_cursor.getString(_cursorIndexOfData));
                            _tmpMessage.setImageUrl(_cursor.getString(_cursorIndexOfImageUrl));

                            Integer _tmp_2;
                            if (_cursor.isNull(_cursorIndexOfType)) {
                                _tmp_2 = null;
                            } else {
                                _tmp_2 = _cursor.getInt(_cursorIndexOfType);
                            }

                            // Each enum column is checked for NULL first, so SQL NULL reaches its
                            // converter as null and not as 0.
                            _tmpMessage.setType(EnumConverter.encodeFirstEnumPlaceholder(_tmp_2));

                            if (_cursor.isNull(_cursorIndexOfMessageDirection)) {
                                _tmp_2 = null;
                            } else {
                                _tmp_2 = _cursor.getInt(_cursorIndexOfMessageDirection);
                            }

                            _tmpMessage.setMessageDirection(EnumConverter.decodeFirstEnum(_tmp_2));

                            if (_cursor.isNull(_cursorIndexOfDeliveryStatus)) {
                                _tmp_2 = null;
                            } else {
                                _tmp_2 = _cursor.getInt(_cursorIndexOfDeliveryStatus);
                            }

                            _tmpMessage.setDeliveryStatus(EnumConverter.decodeCallType(_tmp_2));

                            Long _tmp_3;
                            if (_cursor.isNull(_cursorIndexOfTime)) {
                                _tmp_3 = null;
                            } else {
                                _tmp_3 = _cursor.getLong(_cursorIndexOfTime);
                            }

                            // NULL time is passed on as a null Long, and the converter decides
                            // what Date, if any, that becomes.
                            _tmpMessage.setTime(DateConverter.toDate(_tmp_3));
                            _tmpMessage.setMediaLength(_cursor.getString(_cursorIndexOfMediaLength));
                            _tmpMessage.setExtended(_cursor.getInt(_cursorIndexOfIsExtended) != 0);
                            _tmpMessage.setRefContactId(_cursor.getLong(_cursorIndexOfRefContactId));
                            _tmpMessage.setGroupMemberId(_cursor.getLong(_cursorIndexOfGroupmemberId));
                            _tmpMessage.setDownloaded(_cursor.getInt(_cursorIndexOfIsDownloaded) != 0);
                        }

                        ContactInfo _item = new ContactInfo();
                        // Either part can be null: userPresence when every contact column is NULL,
                        // and message for a contact with no conversation rows.
                        _item.userPresence = _tmpUser;
                        _item.message = _tmpMessage;
                        _result.add(_item);
                    }

                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            protected void finalize() {
                _statement.b();
            }
        }).a();
    }
}
