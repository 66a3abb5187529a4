/*
 * Implements the call table's data access against a Room database. Inserts, id deletes and bulk
 * deletes each run inside their own transaction. getAllCalls returns LiveData that recomputes its
 * list whenever the contact or call table changes. The constructor builds each prepared-statement
 * adapter once and the methods reuse them. Dates pass through DateConverter as epoch milliseconds,
 * and a null date is stored as SQL NULL.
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

import com.zenvatia.whatsfake.model.StatusItem;
import com.zenvatia.whatsfake.room.convert.DateConverter;
import com.zenvatia.whatsfake.room.entity.SyncCursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unchecked")
public class CallDaoImpl implements CallDao {
  private final RoomDatabase database;

  private final EntityInsertionAdapter<SyncCursor> insertCallAdapter;

  private final EntityDeletionOrUpdateAdapter<SyncCursor> deleteCallAdapter;

  private final EntityDeletionOrUpdateAdapter<SyncCursor> updateCallAdapter;

  private final SharedSQLiteStatement deleteAllStatement;

  private final SharedSQLiteStatement deleteByIdStatement;

  /**
   * Each adapter compiles its SQL once and reuses the statement, so query text and bind order must
   * stay in step: placeholder n takes the n-th bindLong or bindNull.
   */
  public CallDaoImpl(RoomDatabase database) {
    this.database = database;
    this.insertCallAdapter = new EntityInsertionAdapter<SyncCursor>(database) {
      @Override
      public String createQuery() {
        // nullif binds an id of 0 as NULL instead of 0. OR IGNORE skips a row that breaks a
        // constraint rather than throwing, and the insert then reports -1 instead of a row id.
        return "INSERT OR IGNORE INTO `call`(`callId`,`callDate`,`refContactId`,`callStatus`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SyncCursor value) {
        stmt.bindLong(1, value.getId());
        final Long _tmp;
        _tmp = DateConverter.toLong(value.getDate());
        // A null date is bound as NULL because bindLong takes a primitive, and unboxing null would
        // throw.
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, _tmp);
        }
        stmt.bindLong(3, value.getContactId());
        stmt.bindLong(4, value.getCallStatus());
      }
    };
    this.deleteCallAdapter = new EntityDeletionOrUpdateAdapter<SyncCursor>(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM `call` WHERE `callId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SyncCursor value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.updateCallAdapter = new EntityDeletionOrUpdateAdapter<SyncCursor>(database) {
      @Override
      public String createQuery() {
        // The id is bound twice, as the new callId and in the WHERE clause, so the row is matched
        // and rewritten by its own id. OR ABORT makes a constraint clash throw.
        return "UPDATE OR ABORT `call` SET `callId` = ?,`callDate` = ?,`refContactId` = ?,`callStatus` = ? WHERE `callId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SyncCursor value) {
        stmt.bindLong(1, value.getId());
        final Long _tmp;
        _tmp = DateConverter.toLong(value.getDate());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, _tmp);
        }
        stmt.bindLong(3, value.getContactId());
        stmt.bindLong(4, value.getCallStatus());
        stmt.bindLong(5, value.getId());
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final StringBuilder query = new StringBuilder();
        query.append("DELETE FROM call");
        return query.toString();
      }
    };
    this.deleteByIdStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final StringBuilder query = new StringBuilder();
        query.append("DELETE FROM call WHERE callId = ?");
        return query.toString();
      }
    };
  }

  @Override
  public long insertCall(SyncCursor callItem) {
    // The insert is committed only once setTransactionSuccessful runs; an exception skips that
    // call, so endTransaction rolls back.
    this.database.beginTransaction();
    try {
      long _result = insertCallAdapter.insertAndReturnId(callItem);
      this.database.setTransactionSuccessful();
      return _result;
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public void deleteAllCalls() {
    // The shared statement is acquired before the transaction and released only after
    // endTransaction, so it is handed back even when the delete throws.
    final SupportSQLiteStatement stmt = deleteAllStatement.acquire();
    this.database.beginTransaction();
    try {
      stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      deleteAllStatement.release(stmt);
    }
  }

  @Override
  public void deleteCallById(long id) {
    final SupportSQLiteStatement stmt = deleteByIdStatement.acquire();
    this.database.beginTransaction();
    try {
      int _argIndex = 1;
      // An id with no matching row deletes nothing and raises no error.
      stmt.bindLong(_argIndex, id);
      stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      deleteByIdStatement.release(stmt);
    }
  }

  @Override
  public LiveData<List<StatusItem>> getAllCalls() {
    // The inner join on contactId leaves out any call whose refContactId matches no contact. Rows
    // come newest id first, capped at 50. name and callStatus are aliased, so the cursor lookups
    // must use userName and status.
    final String _sql = "SELECT call.callId AS callId, name AS userName, profilePic, callDate, refContactId, callStatus as status from contact,call WHERE  contact.contactId = call.refContactId ORDER BY call.callId DESC LIMIT 50";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new ComputableLiveData<List<StatusItem>>() {
      private InvalidationTracker.Observer observer;

      @Override
      protected List<StatusItem> compute() {
        // The observer is created on the first compute and kept in a field, since addWeakObserver
        // holds it only weakly. Any change to contact or call marks the data stale and triggers
        // another compute.
        if(observer == null) {
          observer = new InvalidationTracker.Observer("contact","call") {
            @Override
            public void onInvalidated(Set<String> tables) {
              invalidate();
            }
          };
          database.getInvalidationTracker().addWeakObserver(observer);
        }
        final Cursor _cursor = database.query(_statement);
        try {
          // getColumnIndexOrThrow fails fast if the SELECT aliases change.
          final int _cursorIndexOfCallId = _cursor.getColumnIndexOrThrow("callId");
          final int _cursorIndexOfUserName = _cursor.getColumnIndexOrThrow("userName");
          final int _cursorIndexOfProfilePic = _cursor.getColumnIndexOrThrow("profilePic");
          final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("callDate");
          final int _cursorIndexOfContactId = _cursor.getColumnIndexOrThrow("refContactId");
          final int _cursorIndexOfCallStatus = _cursor.getColumnIndexOrThrow("status");
          final List<StatusItem> _result = new ArrayList<StatusItem>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final StatusItem _item;
            _item = new StatusItem();
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfCallId);
            _item.setCallId(_tmpId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfUserName);
            _item.setTitle(_tmpName);
            final String _tmpProfilePic;
            _tmpProfilePic = _cursor.getString(_cursorIndexOfProfilePic);
            _item.setProfilePic(_tmpProfilePic);
            final Date _tmpDate;
            final Long _tmp;
            // A NULL callDate becomes a null Date rather than whatever getLong yields for NULL.
            if (_cursor.isNull(_cursorIndexOfDate)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfDate);
            }
            _tmpDate = DateConverter.toDate(_tmp);
            _item.setDate(_tmpDate);
            final long _tmpContactId;
            _tmpContactId = _cursor.getLong(_cursorIndexOfContactId);
            _item.setContactId(_tmpContactId);
            final int _tmpCallStatus;
            _tmpCallStatus = _cursor.getInt(_cursorIndexOfCallStatus);
            _item.setCallStatus(_tmpCallStatus);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed even when a column lookup or read throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The query is handed back only when this object is finalized, because compute can run
        // again after each invalidation and needs it.
        _statement.release();
      }
    }.getLiveData();
  }
}
