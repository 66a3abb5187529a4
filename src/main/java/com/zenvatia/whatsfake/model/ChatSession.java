/*
 * Carries one chat's state as a Parcelable, so it can travel between Android components. It is
 * built with the no-argument constructor and setters, or rebuilt from a Parcel by CREATOR through
 * the protected constructor, which reads fields in the order writeToParcel writes them.
 */
package com.zenvatia.whatsfake.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenvatia.whatsfake.room.entity.ChatDraft;
import com.zenvatia.whatsfake.room.entity.SyncRecord;

import java.util.List;

/**
 * Parcel order is status, entries, contactName, contactImage, position; the constructor below
 * must read in the same order.
 */
public class ChatSession implements Parcelable {
    public ChatSession() {
    }

    public SyncRecord getStatus() {
        return status;
    }

    public void setStatus(SyncRecord status) {
        this.status = status;
    }

    public List<ChatDraft> getEntries() {
        return entries;
    }

    public void setEntries(List<ChatDraft> entries) {
        this.entries = entries;
    }

    private SyncRecord status;
    private List<ChatDraft> entries;

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    private String contactName;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Starts at -1 and keeps that value through a parcel round trip until setPosition is called.
     */
    private int position = -1;
    private String contactImage;

    public String getContactImage() {
        return contactImage;
    }

    public void setContactImage(String contactImage) {
        this.contactImage = contactImage;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // status is written with its own class loader on read, so it must be a SyncRecord or
        // null.
        dest.writeParcelable(this.status, flags);
        // A null list is written as a -1 length, which createTypedArrayList reads back as null, so
        // a null entries list survives the round trip.
        dest.writeTypedList(this.entries);
        dest.writeString(this.contactName);
        dest.writeString(this.contactImage);
        dest.writeInt(this.position);
    }

    protected ChatSession(Parcel in) {
        // The SyncRecord class loader lets the framework find that type's CREATOR. A null status
        // written earlier reads back as null.
        this.status = in.readParcelable(SyncRecord.class.getClassLoader());
        // ChatDraft.CREATOR must read each element exactly as ChatDraft writes itself, or every
        // field after the list is misread.
        this.entries = in.createTypedArrayList(ChatDraft.CREATOR);
        this.contactName = in.readString();
        this.contactImage = in.readString();
        this.position = in.readInt();
    }

    /**
     * The Android framework finds this static field by name when it unparcels a ChatSession.
     */
    public static final Parcelable.Creator<ChatSession> CREATOR = new Parcelable.Creator<ChatSession>() {
        @Override
        public ChatSession createFromParcel(Parcel source) {
            return new ChatSession(source);
        }

        @Override
        public ChatSession[] newArray(int size) {
            return new ChatSession[size];
        }
    };
}
