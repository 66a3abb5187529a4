/*
 * A Parcelable data holder for one status entry. Each pair of aliased accessors reads and writes
 * one field, so values set through either name stay in sync. writeToParcel and the Parcel
 * constructor must handle the fields in the same order. A null enum or date travels as -1 and
 * comes back as null.
 */
package com.zenvatia.whatsfake.room.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Row of the `status_entry` table. getParentId/setParentId name the status id, getMediaPath and
 * setMediaPath the image file.
 */
public class ChatDraft implements Parcelable {

    /**
     * Stored by ordinal, so the constant order must not change.
     */
    public enum DraftKind {
        /**
         * TEXT has ordinal 0 and IMAGE has ordinal 1.
         */
        TEXT, IMAGE;

        public static DraftKind fromOrdinal(int ordinal) {
            // Any ordinal outside 0..1, including -1, throws ArrayIndexOutOfBoundsException.
            return values()[ordinal];
        }
    }

    /**
     * A boxed Long, so an entry not yet saved can have a null id.
     */
    private Long id;
    private Long statusId;
    private String body;
    private String imageUrl;
    private String fontPath;
    private DraftKind kind;
    private int viewCount;
    private int bgColor;
    private boolean seen;
    private Date createdAt;

    public ChatDraft() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getStatusId() {
        return statusId;
    }

    public void setStatusId(Long statusId) {
        this.statusId = statusId;
    }

    public Long getParentId() {
        // Same field as getStatusId.
        return statusId;
    }

    public void setParentId(Long parentId) {
        this.statusId = parentId;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getMediaPath() {
        // Same field as getImageUrl.
        return imageUrl;
    }

    public void setMediaPath(String mediaPath) {
        this.imageUrl = mediaPath;
    }

    public String getFontPath() {
        return fontPath;
    }

    public void setFontPath(String fontPath) {
        this.fontPath = fontPath;
    }

    public DraftKind getKind() {
        return kind;
    }

    public void setKind(DraftKind kind) {
        this.kind = kind;
    }

    public int getViewCount() {
        return viewCount;
    }

    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public boolean isSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue records the type with the value, so a null Long is written and read back as
        // null.
        dest.writeValue(this.id);
        dest.writeValue(this.statusId);
        dest.writeString(this.body);
        dest.writeString(this.imageUrl);
        dest.writeString(this.fontPath);
        // -1 stands for a null kind and is read back as null.
        dest.writeInt(this.kind == null ? -1 : this.kind.ordinal());
        dest.writeInt(this.viewCount);
        dest.writeInt(this.bgColor);
        dest.writeByte(this.seen ? (byte) 1 : (byte) 0);
        // A null date is written as -1.
        dest.writeLong(this.createdAt != null ? this.createdAt.getTime() : -1);
    }

    /**
     * Reads the values back in the exact order writeToParcel wrote them; any change to one side
     * must be mirrored in the other.
     */
    protected ChatDraft(Parcel in) {
        this.id = (Long) in.readValue(Long.class.getClassLoader());
        this.statusId = (Long) in.readValue(Long.class.getClassLoader());
        this.body = in.readString();
        this.imageUrl = in.readString();
        this.fontPath = in.readString();
        int tmpKind = in.readInt();
        // Same mapping as DraftKind.fromOrdinal once -1 has been handled.
        this.kind = tmpKind == -1 ? null : DraftKind.values()[tmpKind];
        this.viewCount = in.readInt();
        this.bgColor = in.readInt();
        this.seen = in.readByte() != 0;
        long tmpCreatedAt = in.readLong();
        this.createdAt = tmpCreatedAt == -1 ? null : new Date(tmpCreatedAt);
    }

    /**
     * The Parcelable framework needs this public static CREATOR field to rebuild instances.
     */
    public static final Parcelable.Creator<ChatDraft> CREATOR = new Parcelable.Creator<ChatDraft>() {
        @Override
        public ChatDraft createFromParcel(Parcel source) {
            return new ChatDraft(source);
        }

        @Override
        public ChatDraft[] newArray(int size) {
            return new ChatDraft[size];
        }
    };
}
