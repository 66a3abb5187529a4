/*
 * Declares the writes and the one observed read on group_member rows that GroupMemberDaoImpl
 * carries out on the Room database.
 */
package com.zenvatia.whatsfake.room.dao;

import android.arch.lifecycle.LiveData;

import com.zenvatia.whatsfake.room.entity.GroupMember;

import java.util.List;

public interface GroupMemberDao {

    void insert(GroupMember groupMember);

    void insertAll(List<GroupMember> groupMembers);

    void delete(GroupMember groupMember);

    void updateAll(List<GroupMember> groupMember);

    LiveData<List<GroupMember>> getLiveByRefContactId(long refContactId);


}
