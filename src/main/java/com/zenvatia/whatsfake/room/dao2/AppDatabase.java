/*
 * Declares the abstract Room database that hands out five DAO interfaces. The accessor names
 * differ from their types: conversationDao returns MessageDao and statusDao returns ChatDao.
 */
package com.zenvatia.whatsfake.room.dao2;

import android.arch.persistence.room.RoomDatabase;

import com.zenvatia.whatsfake.room.dao.CallDao;
import com.zenvatia.whatsfake.room.dao.ChatDao;
import com.zenvatia.whatsfake.room.dao.ContactDao;
import com.zenvatia.whatsfake.room.dao.GroupMemberDao;
import com.zenvatia.whatsfake.room.dao.MessageDao;

public abstract class AppDatabase extends RoomDatabase {

    public abstract ContactDao contactDao();

    public abstract MessageDao conversationDao();

    public abstract GroupMemberDao groupMemberDao();

    public abstract CallDao callDao();

    public abstract ChatDao statusDao();

}
