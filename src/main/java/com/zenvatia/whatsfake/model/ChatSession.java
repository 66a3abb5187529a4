package com.zenvatia.whatsfake.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenvatia.whatsfake.room.entity.ChatDraft;
import com.zenvatia.whatsfake.room.entity.SyncRecord;

import java.util.List;

/**
 * Parcel order is session, messages, title, subtitle, position; the constructor below must read in
 * the same order.
 */
public class ChatSession implements Parcelable {
    public ChatSession() {
    }

    public SyncRecord getSession() {
        return session;
    }

    public void setSession(SyncRecord session) {
        this.session = session;
    }

    public List<ChatDraft> getMessages() {
        return messages;
    }

    public void setMessages(List<ChatDraft> messages) {
        this.messages = messages;
    }

    private SyncRecord session;
    private List<ChatDraft> messages;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    private String title;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Stores the index of the first unseen entry, which getPosition returns.
     */
    public void setFirstUnreadPosition(int position) {
        this.position = position;
    }

    /**
     * -1 means no position has been set.
     */
    private int position = -1;
    private String subtitle;

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // session is written with its own class loader on read, so it must be a SyncRecord or
        // null.
        dest.writeParcelable(this.session, flags);
        // writeTypedList pairs with createTypedArrayList(ChatDraft.CREATOR); a null list is read
        // back as null.
        dest.writeTypedList(this.messages);
        dest.writeString(this.title);
        dest.writeString(this.subtitle);
        dest.writeInt(this.position);
    }

    /**
     * Must mirror writeToParcel field for field; adding a field means adding it at the same spot
     * in both.
     */
    protected ChatSession(Parcel in) {
        this.session = in.readParcelable(SyncRecord.class.getClassLoader());
        this.messages = in.createTypedArrayList(ChatDraft.CREATOR);
        this.title = in.readString();
        this.subtitle = in.readString();
        this.position = in.readInt();
    }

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
