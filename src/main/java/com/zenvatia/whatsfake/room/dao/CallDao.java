/*
 * Declares call-log storage: inserting one record and returning its id, deleting one record by id
 * or every record, and observing the joined call list as LiveData.
 */
package com.zenvatia.whatsfake.room.dao;

import android.arch.lifecycle.LiveData;

import com.zenvatia.whatsfake.model.StatusItem;
import com.zenvatia.whatsfake.room.entity.SyncCursor;

import java.util.List;

public interface CallDao {

    long insertCall(SyncCursor callItem);

    LiveData<List<StatusItem>> getAllCalls();

    void deleteCallById(long id);

    void deleteAllCalls();

}
