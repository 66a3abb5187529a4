/*
 * A plain mutable holder for one call entry: when it happened, which contact it involved and an
 * integer call status, created empty and filled through its setters.
 */
package com.zenvatia.whatsfake.room.entity;

import java.util.Date;

/**
 * Row of the `call` table: contactId is stored as refContactId.
 */
public class SyncCursor {

    private long id;
    /**
     * Held by reference: getDate returns the stored Date itself, so changing that object changes
     * this entry.
     */
    private Date date;
    private long contactId;
    private int callStatus;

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

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public int getCallStatus() {
        return callStatus;
    }

    public void setCallStatus(int callStatus) {
        this.callStatus = callStatus;
    }
}
