package com.zenvatia.whatsfake.room.entity;

import java.util.Date;

/**
 * Row of the `call` table: the timestamp field holds the contact id (refContactId) and count holds
 * callStatus.
 */
public class SyncCursor {

    private long id;
    private Date date;
    private long timestamp;
    private int count;

    public SyncCursor() {
    }

    public long getId() {
        return id;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
