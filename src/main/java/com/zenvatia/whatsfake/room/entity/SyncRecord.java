/*
 * Holds one status entry (id, time, optional contact id) and makes it Parcelable so it can travel
 * in Intents and Bundles; writeToParcel and the Parcel constructor must handle the fields in the
 * same order.
 */
package com.zenvatia.whatsfake.room.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Row of the `status` table. The contact id is null for my own status.
 */
public class SyncRecord implements Parcelable {

    private long id;
    private Date time;
    private Long contactId;

    public SyncRecord() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public Long getContactId() {
        return contactId;
    }

    public void setContactId(Long contactId) {
        this.contactId = contactId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        // A null time is written as -1 and read back as null, so a Date at exactly -1 ms would
        // also come back null.
        dest.writeLong(this.time != null ? this.time.getTime() : -1);
        // writeValue tags the value with its type, so a null contactId survives the round trip.
        dest.writeValue(this.contactId);
    }

    /**
     * Reads follow the write order id, time, contactId; reordering either side shifts every later
     * field.
     */
    protected SyncRecord(Parcel in) {
        this.id = in.readLong();
        long tmpTime = in.readLong();
        this.time = tmpTime == -1 ? null : new Date(tmpTime);
        this.contactId = (Long) in.readValue(Long.class.getClassLoader());
    }

    public static final Parcelable.Creator<SyncRecord> CREATOR = new Parcelable.Creator<SyncRecord>() {
        @Override
        public SyncRecord createFromParcel(Parcel source) {
            return new SyncRecord(source);
        }

        @Override
        public SyncRecord[] newArray(int size) {
            return new SyncRecord[size];
        }
    };
}
