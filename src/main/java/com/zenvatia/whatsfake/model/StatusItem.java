package com.zenvatia.whatsfake.model;

import java.util.Date;

/**
 * Parcelable holder for one call log row with its contact's name and picture; fields are written
 * and read in the same fixed order.
 */
public class StatusItem implements android.os.Parcelable {
    public StatusItem() {}
    public static final Creator<StatusItem> CREATOR = new Creator<StatusItem>() {
        public StatusItem createFromParcel(android.os.Parcel p0) {
            return new StatusItem(p0);
        }

        public StatusItem[] newArray(int size) {
            return new StatusItem[size];
        }
    };

    // Build/use the new constructor for Parcel and reader of parcel data
    protected StatusItem (android.os.Parcel incoming) {
        // Reads must match writeToParcel exactly: title, date, profilePic, callStatus, contactId, callId.
        // Reordering either side corrupts every later field.
        title = incoming.readString();
        long dateValue = incoming.readLong();
        // -1 is the marker for a null date, so a real Date at exactly -1 ms would come back as
        // null.
        date = (dateValue == -1 ? null : new Date(dateValue));
        profilePic = incoming.readString();
        callStatus = incoming.readInt();
        contactId = incoming.readLong();
        callId = incoming.readLong();
    }
    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    private long contactId;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    private String title;

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    private Date date;

    public String getProfilePic() {
        return profilePic;
    }

    public void setProfilePic(String profilePic) {
        this.profilePic = profilePic;
    }

    private String profilePic;
    private int callStatus;

    public void setCallStatus(int callStatus){
        this.callStatus = callStatus;
    }

    public long getCallId() {
        return callId;
    }

    public void setCallId(long callId) {
        this.callId = callId;
    }

    private long callId;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        dest.writeString(title);
        // A null date is written as -1; for example, a date at 1000 ms round-trips as new
        // Date(1000).
        dest.writeLong((date != null ? date.getTime() : -1));
        dest.writeString(profilePic);
        dest.writeInt(callStatus);
        dest.writeLong(contactId);
        dest.writeLong(callId);
    }
}
