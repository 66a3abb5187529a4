/*
 * Defines the Room migration from schema version 1 to 2, which DatabaseManager.getDatabase
 * registers. It rebuilds the contact, conversation, group_member and call tables with new
 * definitions: each is copied into a temporary table, the old table is dropped and the copy is
 * renamed. It then recreates their indexes, adds the status and status_entry tables with their own
 * indexes, and seeds one status row.
 */
package com.zenvatia.whatsfake.room.dao2;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.migration.Migration;

public class DatabaseMigrations {

    /**
     * Room runs this when it opens a version 1 file. The upgrade runs inside SQLiteOpenHelper's
     * transaction, so an SQL error in any statement rolls back the whole upgrade.
     */
    public static final Migration migration1To2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {

            // contact is rebuilt first, so the foreign keys of the tables rebuilt after it name a
            // contact table that already has the new shape.
            database.execSQL("CREATE TABLE IF NOT EXISTS 'contact_tmp' ('contactId' INTEGER PRIMARY KEY " +
                    "AUTOINCREMENT NOT NULL, 'name' TEXT, 'onlineStatus' INTEGER, 'profilePic' TEXT, " +
                    "'wallpaper' TEXT, 'customStatus' TEXT, 'unreadCount' INTEGER NOT NULL, 'isGroup' " +
                    "INTEGER NOT NULL)");

            // The copy uses SELECT *, so the old contact table must have exactly these eight
            // columns in this order.
            migrateTable(database, "contact", "contact_tmp");

            // Deleting a contact row cascades to its conversation rows; updates to contactId are
            // not propagated.
            database.execSQL("CREATE TABLE IF NOT EXISTS 'conversation_tmp' ('conversationId' INTEGER PRIMARY " +
                    "KEY AUTOINCREMENT NOT NULL, 'data' TEXT, 'imageUrl' TEXT, 'type' INTEGER, " +
                    "'messageDirection' INTEGER, 'deliveryStatus' INTEGER, 'time' INTEGER, " +
                    "'mediaLength' TEXT, 'isExtended' INTEGER NOT NULL, 'refContactId' INTEGER NOT NULL, " +
                    "'groupMemberId' INTEGER NOT NULL, 'isDownloaded' INTEGER NOT NULL, FOREIGN KEY" +
                    "('refContactId') REFERENCES 'contact'('contactId') ON UPDATE NO ACTION ON DELETE CASCADE )");

            migrateTable(database, "conversation", "conversation_tmp");

            database.execSQL("CREATE TABLE IF NOT EXISTS 'group_member_tmp' ('groupMemberId' INTEGER " +
                    "PRIMARY KEY AUTOINCREMENT NOT NULL, 'refContactId' INTEGER NOT NULL, 'name' TEXT, " +
                    "'color' INTEGER NOT NULL, FOREIGN KEY('refContactId') REFERENCES 'contact'" +
                    "('contactId') ON UPDATE NO ACTION ON DELETE CASCADE )");

            migrateTable(database, "group_member", "group_member_tmp");

            database.execSQL("CREATE TABLE IF NOT EXISTS 'call_tmp' ('callId' INTEGER PRIMARY KEY AUTOINCREMENT " +
                    "NOT NULL, 'callDate' INTEGER, 'refContactId' INTEGER NOT NULL, 'callStatus' " +
                    "INTEGER NOT NULL, FOREIGN KEY('refContactId') REFERENCES 'contact'('contactId') " +
                    "ON UPDATE NO ACTION ON DELETE CASCADE )");

            migrateTable(database, "call", "call_tmp");

            // DROP TABLE removed each old table's indexes, so these names are free again. None of
            // these statements uses IF NOT EXISTS, so an index left over with the same name would
            // stop the migration.
            database.execSQL("CREATE  INDEX 'index_contact_contactId' ON 'contact' ('contactId')");
            database.execSQL("CREATE  INDEX 'index_conversation_conversationId' ON 'conversation' " +
                    "('conversationId')");
            database.execSQL("CREATE  INDEX 'index_conversation_refContactId' ON 'conversation' " +
                    "('refContactId')");
            database.execSQL("CREATE  INDEX 'index_group_member_groupMemberId' ON 'group_member' " +
                    "('groupMemberId')");
            database.execSQL("CREATE  INDEX 'index_group_member_refContactId' ON 'group_member' " +
                    "('refContactId')");
            database.execSQL("CREATE  INDEX 'index_call_callId' ON 'call' ('callId')");
            database.execSQL("CREATE  INDEX 'index_call_refContactId' ON 'call' ('refContactId')");

            // refContactId is nullable here. The row seeded at the end leaves it null and sets
            // only time, taken in milliseconds from System.currentTimeMillis.
            database.execSQL("CREATE TABLE IF NOT EXISTS `status` (`statusId` INTEGER PRIMARY KEY " +
                    "AUTOINCREMENT NOT NULL, `time` INTEGER, `refContactId` INTEGER, " +
                    "FOREIGN KEY(`refContactId`) REFERENCES `contact`(`contactId`) ON UPDATE " +
                    "NO ACTION ON DELETE CASCADE )");
            // Entries are deleted along with their status row through the cascade on refStatusId.
            database.execSQL("CREATE TABLE IF NOT EXISTS `status_entry` (`statusEntryId` INTEGER PRIMARY " +
                    "KEY AUTOINCREMENT, `refStatusId` INTEGER, `data` TEXT, `imageUrl` TEXT, " +
                    "`fontPath` TEXT, `type` INTEGER, `viewCount` INTEGER NOT NULL, `bgColor` INTEGER NOT NULL, " +
                    "`seen` INTEGER NOT NULL, `time` INTEGER, FOREIGN KEY(`refStatusId`) REFERENCES " +
                    "`status`(`statusId`) ON UPDATE NO ACTION ON DELETE CASCADE )");

            database.execSQL("CREATE  INDEX `index_status_entry_statusEntryId` ON `status_entry` " +
                    "(`statusEntryId`)");
            database.execSQL("CREATE  INDEX `index_status_entry_refStatusId` ON `status_entry` " +
                    "(`refStatusId`)");
            database.execSQL("CREATE  INDEX `index_status_statusId` ON `status` (`statusId`)");
            database.execSQL("CREATE  INDEX `index_status_refContactId` ON `status` " +
                    "(`refContactId`)");

            // Seed an initial status row
            database.execSQL("INSERT INTO status ('time') values (" +
                    System.currentTimeMillis() + ")");
        }
    };

    /**
     * Copies rows by position, not by column name, so table and tmpTable must have the same column
     * count and order. The renamed copy then takes over the old table's name.
     */
    private static void migrateTable(SupportSQLiteDatabase database, String table, String tmpTable) {
        database.execSQL("INSERT INTO " + tmpTable + " SELECT * FROM " + table);
        database.execSQL("DROP TABLE " + table);
        database.execSQL("ALTER TABLE " + tmpTable + " RENAME TO " + table);
    }
}
