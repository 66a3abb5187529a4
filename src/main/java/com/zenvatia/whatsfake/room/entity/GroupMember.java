/*
 * A Parcelable data holder for one group member. The ids are primitive longs, so an unset id reads
 * as 0. The writer and the Parcel constructor handle the four fields in the same order.
 */
package com.zenvatia.whatsfake.room.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Row of the `group_member` table. getId/setId name the groupMemberId; setContactId and
 * setRefContactId both set the group's contact id (refContactId). Equality is identity: unsaved
 * members all have id 0.
 */
public class GroupMember implements Parcelable {

    /**
     * 0 until a value is set through setGroupMemberId or setId.
     */
    private long groupMemberId;
    private long refContactId;
    private String name;
    private int color;

    public GroupMember() {
    }

    public long getGroupMemberId() {
        return groupMemberId;
    }

    public void setGroupMemberId(long groupMemberId) {
        this.groupMemberId = groupMemberId;
    }

    public long getId() {
        // Alias of getGroupMemberId.
        return groupMemberId;
    }

    public void setId(long id) {
        this.groupMemberId = id;
    }

    public long getRefContactId() {
        return refContactId;
    }

    public void setRefContactId(long refContactId) {
        this.refContactId = refContactId;
    }

    /**
     * Alias of setRefContactId; both write refContactId.
     */
    public void setContactId(long contactId) {
        this.refContactId = contactId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the reads in the Parcel constructor.
        dest.writeLong(this.groupMemberId);
        dest.writeLong(this.refContactId);
        dest.writeString(this.name);
        dest.writeInt(this.color);
    }

    /**
     * Reads the fields in the same order writeToParcel wrote them.
     */
    protected GroupMember(Parcel in) {
        this.groupMemberId = in.readLong();
        this.refContactId = in.readLong();
        this.name = in.readString();
        this.color = in.readInt();
    }

    /**
     * The Parcelable framework needs this public static CREATOR field to rebuild instances.
     */
    public static final Parcelable.Creator<GroupMember> CREATOR = new Parcelable.Creator<GroupMember>() {
        @Override
        public GroupMember createFromParcel(Parcel source) {
            return new GroupMember(source);
        }

        @Override
        public GroupMember[] newArray(int size) {
            return new GroupMember[size];
        }
    };
}
