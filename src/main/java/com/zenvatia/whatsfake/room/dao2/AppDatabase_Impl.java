/*
 * Concrete Room database behind the five DAO interfaces: it builds the SQLite open helper,
 * describes a six-table schema at version 2, and hands out a single cached DAO instance per type.
 * The RoomOpenHelper delegate creates the tables on a fresh file and checks each table against the
 * expected layout after a migration. On every open it also turns on foreign keys and the
 * invalidation tracker. Each DAO is built with this database object as its constructor argument
 * and cached in a volatile field. clearAllTables must run off the main thread and empties all
 * tables inside one transaction.
 */
package com.zenvatia.whatsfake.room.dao2;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import com.zenvatia.whatsfake.room.dao.CallDao;
import com.zenvatia.whatsfake.room.dao.CallDaoImpl;
import com.zenvatia.whatsfake.room.dao.ChatDao;
import com.zenvatia.whatsfake.room.dao.ContactDao;
import com.zenvatia.whatsfake.room.dao.ContactDaoImpl;
import com.zenvatia.whatsfake.room.dao.ConversationDaoImpl;
import com.zenvatia.whatsfake.room.dao.GroupMemberDao;
import com.zenvatia.whatsfake.room.dao.GroupMemberDaoImpl;
import com.zenvatia.whatsfake.room.dao.MessageDao;
import com.zenvatia.whatsfake.room.dao.StatusDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public class AppDatabase_Impl extends AppDatabase {
  /**
   * Cached DAO instances, one per accessor, each null until its accessor first runs. volatile lets
   * the unlocked first read in an accessor see a fully constructed object written by another
   * thread.
   */
  private volatile ContactDao contactDao;

  private volatile MessageDao conversationDao;

  private volatile GroupMemberDao groupMemberDao;

  private volatile CallDao callDao;

  private volatile ChatDao statusDao;

  /**
   * The anonymous delegate carries schema version 2. The string passed after it is the identity
   * hash that RoomOpenHelper compares with the row stored in room_master_table when an existing
   * file is opened, and a mismatch is reported as an error.
   */
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final RoomOpenHelper _openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      // Runs only for a brand-new file. conversation, group_member, call and status point at
      // contact through refContactId with ON DELETE CASCADE. Once onOpen enables foreign keys,
      // deleting one contact removes its messages, members, calls and statuses.
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `contact` (`contactId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `onlineStatus` INTEGER, `profilePic` TEXT, `wallpaper` TEXT, `customStatus` TEXT, `unreadCount` INTEGER NOT NULL, `isGroup` INTEGER NOT NULL)");
        // Each table gets a non-unique index on its own key and one on its foreign-key column; the
        // refContactId indices let cascades find child rows without scanning the whole table.
        _db.execSQL("CREATE  INDEX `index_contact_contactId` ON `contact` (`contactId`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `conversation` (`conversationId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `data` TEXT, `imageUrl` TEXT, `type` INTEGER, `messageDirection` INTEGER, `deliveryStatus` INTEGER, `time` INTEGER, `mediaLength` TEXT, `isExtended` INTEGER NOT NULL, `refContactId` INTEGER NOT NULL, `groupMemberId` INTEGER NOT NULL, `isDownloaded` INTEGER NOT NULL, FOREIGN KEY(`refContactId`) REFERENCES `contact`(`contactId`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE  INDEX `index_conversation_conversationId` ON `conversation` (`conversationId`)");
        _db.execSQL("CREATE  INDEX `index_conversation_refContactId` ON `conversation` (`refContactId`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `group_member` (`groupMemberId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `refContactId` INTEGER NOT NULL, `name` TEXT, `color` INTEGER NOT NULL, FOREIGN KEY(`refContactId`) REFERENCES `contact`(`contactId`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE  INDEX `index_group_member_groupMemberId` ON `group_member` (`groupMemberId`)");
        _db.execSQL("CREATE  INDEX `index_group_member_refContactId` ON `group_member` (`refContactId`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `call` (`callId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `callDate` INTEGER, `refContactId` INTEGER NOT NULL, `callStatus` INTEGER NOT NULL, FOREIGN KEY(`refContactId`) REFERENCES `contact`(`contactId`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE  INDEX `index_call_callId` ON `call` (`callId`)");
        _db.execSQL("CREATE  INDEX `index_call_refContactId` ON `call` (`refContactId`)");
        // status_entry is created before status even though it references it. SQLite accepts this
        // because a foreign key is resolved only when rows change. Its two id columns lack NOT
        // NULL, and validateMigration expects the same.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `status_entry` (`statusEntryId` INTEGER PRIMARY KEY AUTOINCREMENT, `refStatusId` INTEGER, `data` TEXT, `imageUrl` TEXT, `fontPath` TEXT, `type` INTEGER, `viewCount` INTEGER NOT NULL, `bgColor` INTEGER NOT NULL, `seen` INTEGER NOT NULL, `time` INTEGER, FOREIGN KEY(`refStatusId`) REFERENCES `status`(`statusId`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE  INDEX `index_status_entry_statusEntryId` ON `status_entry` (`statusEntryId`)");
        _db.execSQL("CREATE  INDEX `index_status_entry_refStatusId` ON `status_entry` (`refStatusId`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `status` (`statusId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `time` INTEGER, `refContactId` INTEGER, FOREIGN KEY(`refContactId`) REFERENCES `contact`(`contactId`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE  INDEX `index_status_statusId` ON `status` (`statusId`)");
        _db.execSQL("CREATE  INDEX `index_status_refContactId` ON `status` (`refContactId`)");
        // The identity hash is kept in one fixed row; INSERT OR REPLACE overwrites that row
        // instead of adding a second one.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"42b996e0cc8cc3caaaae57fe4eed77b9\")");
      }

      // Drops the six entity tables but leaves room_master_table in place.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `contact`");
        _db.execSQL("DROP TABLE IF EXISTS `conversation`");
        _db.execSQL("DROP TABLE IF EXISTS `group_member`");
        _db.execSQL("DROP TABLE IF EXISTS `call`");
        _db.execSQL("DROP TABLE IF EXISTS `status_entry`");
        _db.execSQL("DROP TABLE IF EXISTS `status`");
      }

      // Called once the tables exist on a fresh file; it forwards to each registered callback in
      // list order, and mCallbacks may be null when none were added.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // Runs on every open; mDatabase is set first so the database object can use this connection.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Hooks up change tracking for the tables listed in createInvalidationTracker before any
        // user callback runs.
        AppDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Runs after a migration. For each of the six tables it builds the expected TableInfo and
      // compares it with what TableInfo.read finds in the file. At the first difference in
      // columns, indices or foreign keys it throws IllegalStateException showing both layouts, so
      // the database is never used with a wrong schema.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsContact = new HashMap<String, TableInfo.Column>(8);
        // Column arguments are name, type, NOT NULL flag and primary-key position: contactId is
        // INTEGER, NOT NULL and key column 1, while 0 marks any non-key column.
        _columnsContact.put("contactId", new TableInfo.Column("contactId", "INTEGER", true, 1));
        _columnsContact.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsContact.put("onlineStatus", new TableInfo.Column("onlineStatus", "INTEGER", false, 0));
        _columnsContact.put("profilePic", new TableInfo.Column("profilePic", "TEXT", false, 0));
        _columnsContact.put("wallpaper", new TableInfo.Column("wallpaper", "TEXT", false, 0));
        _columnsContact.put("customStatus", new TableInfo.Column("customStatus", "TEXT", false, 0));
        _columnsContact.put("unreadCount", new TableInfo.Column("unreadCount", "INTEGER", true, 0));
        _columnsContact.put("isGroup", new TableInfo.Column("isGroup", "INTEGER", true, 0));
        // contact references no other table, so the live table must have no foreign keys either.
        final HashSet<TableInfo.ForeignKey> _foreignKeysContact = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesContact = new HashSet<TableInfo.Index>(1);
        // Index arguments are name, unique flag (false throughout) and columns. The names must
        // match the CREATE INDEX statements exactly for equals to hold.
        _indicesContact.add(new TableInfo.Index("index_contact_contactId", false, Arrays.asList("contactId")));
        final TableInfo _infoContact = new TableInfo("contact", _columnsContact, _foreignKeysContact, _indicesContact);
        final TableInfo _existingContact = TableInfo.read(_db, "contact");
        if (! _infoContact.equals(_existingContact)) {
          throw new IllegalStateException("Migration didn't properly handle contact(com.zenvatia.whatsfake.room.entities.ContactEntity).\n"
                  + " Expected:\n" + _infoContact + "\n"
                  + " Found:\n" + _existingContact);
        }
        final HashMap<String, TableInfo.Column> _columnsConversation = new HashMap<String, TableInfo.Column>(12);
        _columnsConversation.put("conversationId", new TableInfo.Column("conversationId", "INTEGER", true, 1));
        _columnsConversation.put("data", new TableInfo.Column("data", "TEXT", false, 0));
        _columnsConversation.put("imageUrl", new TableInfo.Column("imageUrl", "TEXT", false, 0));
        _columnsConversation.put("type", new TableInfo.Column("type", "INTEGER", false, 0));
        _columnsConversation.put("messageDirection", new TableInfo.Column("messageDirection", "INTEGER", false, 0));
        _columnsConversation.put("deliveryStatus", new TableInfo.Column("deliveryStatus", "INTEGER", false, 0));
        _columnsConversation.put("time", new TableInfo.Column("time", "INTEGER", false, 0));
        _columnsConversation.put("mediaLength", new TableInfo.Column("mediaLength", "TEXT", false, 0));
        _columnsConversation.put("isExtended", new TableInfo.Column("isExtended", "INTEGER", true, 0));
        _columnsConversation.put("refContactId", new TableInfo.Column("refContactId", "INTEGER", true, 0));
        _columnsConversation.put("groupMemberId", new TableInfo.Column("groupMemberId", "INTEGER", true, 0));
        _columnsConversation.put("isDownloaded", new TableInfo.Column("isDownloaded", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysConversation = new HashSet<TableInfo.ForeignKey>(1);
        // Foreign-key arguments are referenced table, ON DELETE action, ON UPDATE action, local
        // columns and referenced columns, mirroring the REFERENCES clause above.
        _foreignKeysConversation.add(new TableInfo.ForeignKey("contact", "CASCADE", "NO ACTION",Arrays.asList("refContactId"), Arrays.asList("contactId")));
        final HashSet<TableInfo.Index> _indicesConversation = new HashSet<TableInfo.Index>(2);
        _indicesConversation.add(new TableInfo.Index("index_conversation_conversationId", false, Arrays.asList("conversationId")));
        _indicesConversation.add(new TableInfo.Index("index_conversation_refContactId", false, Arrays.asList("refContactId")));
        final TableInfo _infoConversation = new TableInfo("conversation", _columnsConversation, _foreignKeysConversation, _indicesConversation);
        final TableInfo _existingConversation = TableInfo.read(_db, "conversation");
        if (! _infoConversation.equals(_existingConversation)) {
          throw new IllegalStateException("Migration didn't properly handle conversation(com.zenvatia.whatsfake.room.entities.ConversationEntity).\n"
                  + " Expected:\n" + _infoConversation + "\n"
                  + " Found:\n" + _existingConversation);
        }
        final HashMap<String, TableInfo.Column> _columnsGroupMember = new HashMap<String, TableInfo.Column>(4);
        _columnsGroupMember.put("groupMemberId", new TableInfo.Column("groupMemberId", "INTEGER", true, 1));
        _columnsGroupMember.put("refContactId", new TableInfo.Column("refContactId", "INTEGER", true, 0));
        _columnsGroupMember.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsGroupMember.put("color", new TableInfo.Column("color", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGroupMember = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysGroupMember.add(new TableInfo.ForeignKey("contact", "CASCADE", "NO ACTION",Arrays.asList("refContactId"), Arrays.asList("contactId")));
        final HashSet<TableInfo.Index> _indicesGroupMember = new HashSet<TableInfo.Index>(2);
        _indicesGroupMember.add(new TableInfo.Index("index_group_member_groupMemberId", false, Arrays.asList("groupMemberId")));
        _indicesGroupMember.add(new TableInfo.Index("index_group_member_refContactId", false, Arrays.asList("refContactId")));
        final TableInfo _infoGroupMember = new TableInfo("group_member", _columnsGroupMember, _foreignKeysGroupMember, _indicesGroupMember);
        final TableInfo _existingGroupMember = TableInfo.read(_db, "group_member");
        if (! _infoGroupMember.equals(_existingGroupMember)) {
          throw new IllegalStateException("Migration didn't properly handle group_member(com.zenvatia.whatsfake.room.entities.GroupMemberEntity).\n"
                  + " Expected:\n" + _infoGroupMember + "\n"
                  + " Found:\n" + _existingGroupMember);
        }
        final HashMap<String, TableInfo.Column> _columnsCall = new HashMap<String, TableInfo.Column>(4);
        _columnsCall.put("callId", new TableInfo.Column("callId", "INTEGER", true, 1));
        _columnsCall.put("callDate", new TableInfo.Column("callDate", "INTEGER", false, 0));
        _columnsCall.put("refContactId", new TableInfo.Column("refContactId", "INTEGER", true, 0));
        _columnsCall.put("callStatus", new TableInfo.Column("callStatus", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCall = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysCall.add(new TableInfo.ForeignKey("contact", "CASCADE", "NO ACTION",Arrays.asList("refContactId"), Arrays.asList("contactId")));
        final HashSet<TableInfo.Index> _indicesCall = new HashSet<TableInfo.Index>(2);
        _indicesCall.add(new TableInfo.Index("index_call_callId", false, Arrays.asList("callId")));
        _indicesCall.add(new TableInfo.Index("index_call_refContactId", false, Arrays.asList("refContactId")));
        final TableInfo _infoCall = new TableInfo("call", _columnsCall, _foreignKeysCall, _indicesCall);
        final TableInfo _existingCall = TableInfo.read(_db, "call");
        if (! _infoCall.equals(_existingCall)) {
          throw new IllegalStateException("Migration didn't properly handle call(com.zenvatia.whatsfake.room.entities.CallEntity).\n"
                  + " Expected:\n" + _infoCall + "\n"
                  + " Found:\n" + _existingCall);
        }
        final HashMap<String, TableInfo.Column> _columnsStatusEntry = new HashMap<String, TableInfo.Column>(10);
        // statusEntryId is expected without NOT NULL to match its CREATE statement. Changing only
        // one of the two would fail this check.
        _columnsStatusEntry.put("statusEntryId", new TableInfo.Column("statusEntryId", "INTEGER", false, 1));
        _columnsStatusEntry.put("refStatusId", new TableInfo.Column("refStatusId", "INTEGER", false, 0));
        _columnsStatusEntry.put("data", new TableInfo.Column("data", "TEXT", false, 0));
        _columnsStatusEntry.put("imageUrl", new TableInfo.Column("imageUrl", "TEXT", false, 0));
        _columnsStatusEntry.put("fontPath", new TableInfo.Column("fontPath", "TEXT", false, 0));
        _columnsStatusEntry.put("type", new TableInfo.Column("type", "INTEGER", false, 0));
        _columnsStatusEntry.put("viewCount", new TableInfo.Column("viewCount", "INTEGER", true, 0));
        _columnsStatusEntry.put("bgColor", new TableInfo.Column("bgColor", "INTEGER", true, 0));
        _columnsStatusEntry.put("seen", new TableInfo.Column("seen", "INTEGER", true, 0));
        _columnsStatusEntry.put("time", new TableInfo.Column("time", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStatusEntry = new HashSet<TableInfo.ForeignKey>(1);
        // status_entry hangs off status rather than contact, so deleting a contact cascades to its
        // statuses and from there to their entries.
        _foreignKeysStatusEntry.add(new TableInfo.ForeignKey("status", "CASCADE", "NO ACTION",Arrays.asList("refStatusId"), Arrays.asList("statusId")));
        final HashSet<TableInfo.Index> _indicesStatusEntry = new HashSet<TableInfo.Index>(2);
        _indicesStatusEntry.add(new TableInfo.Index("index_status_entry_statusEntryId", false, Arrays.asList("statusEntryId")));
        _indicesStatusEntry.add(new TableInfo.Index("index_status_entry_refStatusId", false, Arrays.asList("refStatusId")));
        final TableInfo _infoStatusEntry = new TableInfo("status_entry", _columnsStatusEntry, _foreignKeysStatusEntry, _indicesStatusEntry);
        final TableInfo _existingStatusEntry = TableInfo.read(_db, "status_entry");
        if (! _infoStatusEntry.equals(_existingStatusEntry)) {
          throw new IllegalStateException("Migration didn't properly handle status_entry(com.zenvatia.whatsfake.room.entities.StatusEntryEntity).\n"
                  + " Expected:\n" + _infoStatusEntry + "\n"
                  + " Found:\n" + _existingStatusEntry);
        }
        final HashMap<String, TableInfo.Column> _columnsStatus = new HashMap<String, TableInfo.Column>(3);
        _columnsStatus.put("statusId", new TableInfo.Column("statusId", "INTEGER", true, 1));
        _columnsStatus.put("time", new TableInfo.Column("time", "INTEGER", false, 0));
        // refContactId on status may be NULL, and SQLite does not check a NULL foreign key, so
        // such a status belongs to no contact.
        _columnsStatus.put("refContactId", new TableInfo.Column("refContactId", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStatus = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysStatus.add(new TableInfo.ForeignKey("contact", "CASCADE", "NO ACTION",Arrays.asList("refContactId"), Arrays.asList("contactId")));
        final HashSet<TableInfo.Index> _indicesStatus = new HashSet<TableInfo.Index>(2);
        _indicesStatus.add(new TableInfo.Index("index_status_statusId", false, Arrays.asList("statusId")));
        _indicesStatus.add(new TableInfo.Index("index_status_refContactId", false, Arrays.asList("refContactId")));
        final TableInfo _infoStatus = new TableInfo("status", _columnsStatus, _foreignKeysStatus, _indicesStatus);
        final TableInfo _existingStatus = TableInfo.read(_db, "status");
        if (! _infoStatus.equals(_existingStatus)) {
          throw new IllegalStateException("Migration didn't properly handle status(com.zenvatia.whatsfake.room.entities.StatusEntity).\n"
                  + " Expected:\n" + _infoStatus + "\n"
                  + " Found:\n" + _existingStatus);
        }
      }
    }, "42b996e0cc8cc3caaaae57fe4eed77b9");
    // The RoomOpenHelper is installed as the platform callback, so create, upgrade and open events
    // reach the delegate above. The configuration's factory picks the concrete helper that is
    // built.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
            .name(configuration.name)
            .callback(_openHelper)
            .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  /**
   * Only tables named here can be observed for changes; a new table left out of this list would
   * change without observers hearing of it.
   */
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "contact","conversation","group_member","call","status_entry","status");
  }

  /**
   * Empties every table but keeps the schema; assertNotMainThread throws before anything is
   * touched if called on the main thread.
   */
  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // defer_foreign_keys is used only from API 21 on. Older levels switch foreign keys off
    // entirely, and they do it before the transaction starts because SQLite ignores a foreign_keys
    // change made inside one.
    boolean _supportsDeferForeignKeys = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      // With deferred foreign keys the tables can be emptied in any order.
      if (_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      // With enforcement on, deleting contact already cascades to its four child tables. The
      // remaining DELETEs still leave every table empty, including on old API levels where
      // enforcement is off.
      _db.execSQL("DELETE FROM `contact`");
      _db.execSQL("DELETE FROM `conversation`");
      _db.execSQL("DELETE FROM `group_member`");
      _db.execSQL("DELETE FROM `call`");
      _db.execSQL("DELETE FROM `status_entry`");
      _db.execSQL("DELETE FROM `status`");
      // Without this mark endTransaction rolls back, so a failure in any DELETE leaves all six
      // tables as they were.
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Turned back on only after the transaction has ended, for the same reason it was turned off
      // before it began.
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // A full WAL checkpoint writes the deletions into the main file, and VACUUM then shrinks it.
      // VACUUM is skipped while an outer transaction is still open because SQLite refuses to run
      // it inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Double-checked lazy creation: once the DAO exists it is returned without locking. The second
   * null check under the lock stops two threads that both saw null from building two instances,
   * and every accessor below repeats this pattern.
   */
  @Override
  public ContactDao contactDao() {
    if (contactDao != null) {
      return contactDao;
    } else {
      synchronized(this) {
        if(contactDao == null) {
          contactDao = new ContactDaoImpl(this);
        }
        return contactDao;
      }
    }
  }

  /**
   * Builds a ConversationDaoImpl and exposes it only through the MessageDao interface.
   */
  @Override
  public MessageDao conversationDao() {
    if (conversationDao != null) {
      return conversationDao;
    } else {
      synchronized(this) {
        if(conversationDao == null) {
          conversationDao = new ConversationDaoImpl(this);
        }
        return conversationDao;
      }
    }
  }

  @Override
  public GroupMemberDao groupMemberDao() {
    if (groupMemberDao != null) {
      return groupMemberDao;
    } else {
      synchronized(this) {
        if(groupMemberDao == null) {
          groupMemberDao = new GroupMemberDaoImpl(this);
        }
        return groupMemberDao;
      }
    }
  }

  @Override
  public CallDao callDao() {
    if (callDao != null) {
      return callDao;
    } else {
      synchronized(this) {
        if(callDao == null) {
          callDao = new CallDaoImpl(this);
        }
        return callDao;
      }
    }
  }

  /**
   * Builds a StatusDaoImpl and exposes it as ChatDao.
   */
  @Override
  public ChatDao statusDao() {
    if (statusDao != null) {
      return statusDao;
    } else {
      synchronized(this) {
        if(statusDao == null) {
          statusDao = new StatusDaoImpl(this);
        }
        return statusDao;
      }
    }
  }
}
