package com.zenvatia.whatsfake.room.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenvatia.whatsfake.utility_activities.MediaPickerActivity;

import java.util.Date;

/**
 * Row of the `conversation` table. The screens use their own accessor names (getId,
 * getKind, getSender, getStatus, getTimestamp) for the same fields the DAO reads and writes.
 */
public class Message2 implements Parcelable {

    /**
     * Stored by ordinal; the ordinals of INCOMING and OUTGOING are also the list's view types.
     */
    public enum MessageDirection {
        /**
         * DATE marks a divider row. Inserting a constant before OUTGOING shifts both the stored
         * ordinals and the view types.
         */
        INCOMING, OUTGOING, DATE;

        public static MessageDirection fromOrdinal(int ordinal) {
            return values()[ordinal];
        }
    }

    /**
     * Stored by ordinal, so the constant order must not change.
     */
    public enum MessageKind {
        TEXT, IMAGE, VIDEO, AUDIO, MUSIC;

        /**
         * An ordinal outside 0..4 throws ArrayIndexOutOfBoundsException.
         */
        public static MessageKind fromOrdinal(int ordinal) {
            return values()[ordinal];
        }

        /**
         * The picker's media types carry the same names as the kinds they become.
         */
        public static MessageKind fromMediaType(MediaPickerActivity.MediaType mediaType) {
            // valueOf throws IllegalArgumentException if a picker type has no kind of the same
            // name.
            return valueOf(mediaType.name());
        }
    }

    /**
     * Stored by ordinal, so the constant order must not change.
     */
    public enum MessageStatus {
        SENT, DELIVERED, SEEN;

        public static MessageStatus fromOrdinal(int ordinal) {
            return values()[ordinal];
        }
    }

    private long conversationId;
    private String data;
    private String imageUrl;
    /**
     * A new message is text unless a kind is set: the chat writes text and date rows without one.
     */
    private MessageKind type = MessageKind.TEXT;
    private MessageDirection messageDirection;
    private MessageStatus deliveryStatus;
    private Date time;
    private String mediaLength;
    private boolean isExtended;
    private long refContactId;
    private long groupMemberId;
    private boolean isDownloaded;
    /**
     * On-screen selection mark only; never stored.
     */
    private transient boolean selected;

    public Message2() {
    }

    public long getConversationId() {
        return conversationId;
    }

    public void setConversationId(long conversationId) {
        this.conversationId = conversationId;
    }

    public long getId() {
        return conversationId;
    }

    /**
     * The message text, or the label of a date divider.
     */
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * The media file name.
     */
    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public MessageKind getType() {
        return type;
    }

    public void setType(MessageKind type) {
        this.type = type;
    }

    public MessageKind getKind() {
        return type;
    }

    public void setKind(MessageKind kind) {
        this.type = kind;
    }

    public MessageDirection getMessageDirection() {
        return messageDirection;
    }

    public void setMessageDirection(MessageDirection messageDirection) {
        this.messageDirection = messageDirection;
    }

    public MessageDirection getSender() {
        return messageDirection;
    }

    public void setSender(MessageDirection sender) {
        this.messageDirection = sender;
    }

    public MessageStatus getDeliveryStatus() {
        return deliveryStatus;
    }

    public void setDeliveryStatus(MessageStatus deliveryStatus) {
        this.deliveryStatus = deliveryStatus;
    }

    public MessageStatus getStatus() {
        return deliveryStatus;
    }

    public void setStatus(MessageStatus status) {
        this.deliveryStatus = status;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public Date getTimestamp() {
        return time;
    }

    public void setTimestamp(Date timestamp) {
        this.time = timestamp;
    }

    /**
     * Audio or video duration text, e.g. "1:00".
     */
    public String getMediaLength() {
        return mediaLength;
    }

    public void setMediaLength(String mediaLength) {
        this.mediaLength = mediaLength;
    }

    /**
     * True when the previous message has the same sender.
     */
    public boolean isExtended() {
        return isExtended;
    }

    public void setExtended(boolean extended) {
        isExtended = extended;
    }

    /**
     * The contact the message belongs to.
     */
    public long getRefContactId() {
        return refContactId;
    }

    public void setRefContactId(long refContactId) {
        this.refContactId = refContactId;
    }

    /**
     * The group member who sent the message; -1 for none.
     */
    public long getGroupMemberId() {
        return groupMemberId;
    }

    public void setGroupMemberId(long groupMemberId) {
        this.groupMemberId = groupMemberId;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    public void setDownloaded(boolean downloaded) {
        isDownloaded = downloaded;
    }

    /**
     * The selection is also left out of the parcel, so an unparcelled message always reads false.
     */
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the reads in the Parcel constructor exactly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.conversationId);
        dest.writeString(this.data);
        dest.writeString(this.imageUrl);
        // Each enum is written as its ordinal, with -1 for null. Calling setType(null) therefore
        // round-trips as null, not TEXT.
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
        dest.writeInt(this.messageDirection == null ? -1 : this.messageDirection.ordinal());
        dest.writeInt(this.deliveryStatus == null ? -1 : this.deliveryStatus.ordinal());
        // -1 marks a null time, so a time of exactly -1 ms reads back as null.
        dest.writeLong(this.time != null ? this.time.getTime() : -1);
        dest.writeString(this.mediaLength);
        dest.writeByte(this.isExtended ? (byte) 1 : (byte) 0);
        dest.writeLong(this.refContactId);
        // The "no member" value -1 passes through unchanged as a plain long.
        dest.writeLong(this.groupMemberId);
        dest.writeByte(this.isDownloaded ? (byte) 1 : (byte) 0);
    }

    /**
     * This reads the fields in the same order writeToParcel writes them.
     */
    protected Message2(Parcel in) {
        this.conversationId = in.readLong();
        this.data = in.readString();
        this.imageUrl = in.readString();
        int tmpType = in.readInt();
        this.type = tmpType == -1 ? null : MessageKind.values()[tmpType];
        int tmpMessageDirection = in.readInt();
        this.messageDirection = tmpMessageDirection == -1 ? null : MessageDirection.values()[tmpMessageDirection];
        int tmpDeliveryStatus = in.readInt();
        this.deliveryStatus = tmpDeliveryStatus == -1 ? null : MessageStatus.values()[tmpDeliveryStatus];
        long tmpTime = in.readLong();
        this.time = tmpTime == -1 ? null : new Date(tmpTime);
        this.mediaLength = in.readString();
        this.isExtended = in.readByte() != 0;
        this.refContactId = in.readLong();
        this.groupMemberId = in.readLong();
        this.isDownloaded = in.readByte() != 0;
    }

    /**
     * Android finds this through the field name CREATOR, so the name must stay.
     */
    public static final Parcelable.Creator<Message2> CREATOR = new Parcelable.Creator<Message2>() {
        @Override
        public Message2 createFromParcel(Parcel source) {
            return new Message2(source);
        }

        @Override
        public Message2[] newArray(int size) {
            return new Message2[size];
        }
    };
}
