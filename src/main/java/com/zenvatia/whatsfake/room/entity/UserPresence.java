/*
 * Holds one contact's state and makes it Parcelable: name, presence, picture and wallpaper file
 * names, status text, unread count and group flag. Each pair of accessors shares one field, so a
 * value set under one name is read back under the other. localizedStatus builds display text from
 * the presence plus the status text, and the parcel methods write and read the fields in one fixed
 * order.
 */
package com.zenvatia.whatsfake.room.entity;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenvatia.whatsfake.R;

/**
 * Row of the `contact` table. The screens use their own accessor names (getId, getState,
 * getAvatarUrl, getStatusText) for the same fields the DAO reads and writes.
 */
public class UserPresence implements Parcelable {

    /**
     * Stored by ordinal, so the constant order must not change.
     */
    public enum PresenceType {
        NONE, ONLINE, TYPING, LAST_SEEN, CUSTOM;

        public static PresenceType fromOrdinal(int ordinal) {
            // No range check: an ordinal outside 0-4, such as 5 or -1, throws
            // ArrayIndexOutOfBoundsException.
            return values()[ordinal];
        }
    }

    private long contactId;
    private String name;
    /**
     * New contacts start as NONE, which localizedStatus maps to no status line; only the setters
     * and the parcel constructor can make this field null.
     */
    private PresenceType onlineStatus = PresenceType.NONE;
    private String profilePic;
    private String wallpaper;
    private String customStatus;
    private int unreadCount;
    private boolean isGroup;

    public UserPresence() {
    }

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public long getId() {
        return contactId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PresenceType getOnlineStatus() {
        return onlineStatus;
    }

    public void setOnlineStatus(PresenceType onlineStatus) {
        this.onlineStatus = onlineStatus;
    }

    public PresenceType getState() {
        return onlineStatus;
    }

    public void setState(PresenceType state) {
        this.onlineStatus = state;
    }

    public String getProfilePic() {
        return profilePic;
    }

    public void setProfilePic(String profilePic) {
        this.profilePic = profilePic;
    }

    public String getAvatarUrl() {
        return profilePic;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.profilePic = avatarUrl;
    }

    /**
     * The chat wallpaper file, kept in the MEDIA folder named after the contact id.
     */
    public String getWallpaper() {
        return wallpaper;
    }

    public void setWallpaper(String wallpaper) {
        this.wallpaper = wallpaper;
    }

    /**
     * The "HH:mm" time for LAST_SEEN, or the custom text for CUSTOM.
     */
    public String getCustomStatus() {
        return customStatus;
    }

    public void setCustomStatus(String customStatus) {
        this.customStatus = customStatus;
    }

    public String getStatusText() {
        return customStatus;
    }

    public void setStatusText(String statusText) {
        this.customStatus = statusText;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    /**
     * True marks a group.
     */
    public boolean isGroup() {
        return isGroup;
    }

    public void setGroup(boolean group) {
        isGroup = group;
    }

    /**
     * The status line shown under the name; null for NONE.
     */
    public String localizedStatus(Context context) {
        // Guards the null that setOnlineStatus(null), setState(null) or a parcelled -1 can leave;
        // switching on a null enum would throw NullPointerException.
        if (onlineStatus == null) return null;
        switch (onlineStatus) {
            case ONLINE:
                return context.getString(R.string.online);
            case TYPING:
                return context.getString(R.string.typing);
            case LAST_SEEN:
                // The resource's format argument is filled with customStatus, so for "14:05" the
                // line shows that time.
                return context.getString(R.string.last_seen_today_at, customStatus);
            case CUSTOM:
                // Returned as stored, unformatted; a null customStatus gives null.
                return customStatus;
            default:
                return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.contactId);
        dest.writeString(this.name);
        // -1 stands for a null presence; the constructor maps it back to null before indexing
        // values().
        dest.writeInt(this.onlineStatus == null ? -1 : this.onlineStatus.ordinal());
        dest.writeString(this.profilePic);
        dest.writeString(this.wallpaper);
        dest.writeString(this.customStatus);
        dest.writeInt(this.unreadCount);
        // The flag travels as one byte, 1 or 0; the reader treats any nonzero byte as true.
        dest.writeByte(this.isGroup ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads must mirror writeToParcel exactly: long, string, int, three strings, int, byte; a
     * mismatch shifts every later field.
     */
    protected UserPresence(Parcel in) {
        this.contactId = in.readLong();
        this.name = in.readString();
        int tmpOnlineStatus = in.readInt();
        this.onlineStatus = tmpOnlineStatus == -1 ? null : PresenceType.values()[tmpOnlineStatus];
        this.profilePic = in.readString();
        this.wallpaper = in.readString();
        this.customStatus = in.readString();
        this.unreadCount = in.readInt();
        this.isGroup = in.readByte() != 0;
    }

    /**
     * Used by Android to rebuild contacts from a Parcel, such as when they are read back from
     * Intent extras; newArray serves typed arrays.
     */
    public static final Parcelable.Creator<UserPresence> CREATOR = new Parcelable.Creator<UserPresence>() {
        @Override
        public UserPresence createFromParcel(Parcel source) {
            return new UserPresence(source);
        }

        @Override
        public UserPresence[] newArray(int size) {
            return new UserPresence[size];
        }
    };
}
