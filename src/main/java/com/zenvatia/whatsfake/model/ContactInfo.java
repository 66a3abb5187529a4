/*
 * Pairs a contact's presence record with one message, and reads the message's text, time, kind,
 * status and direction through accessors that return null when no message is set.
 */
package com.zenvatia.whatsfake.model;

import android.content.Context;

import com.zenvatia.whatsfake.room.entity.Message2;
import com.zenvatia.whatsfake.room.entity.UserPresence;
import com.zenvatia.whatsfake.util.AppUtils;

public class ContactInfo {
    public ContactInfo() {

    }

    public UserPresence getContact() {
        return contact;
    }

    public String getMessageText() {
        return message != null ? message.getData() : null;
    }

    /**
     * Returns null when the message or its timestamp is null. Otherwise AppUtils.formatTime
     * formats the timestamp using the given context.
     */
    public String getFormattedTime(Context c) {
        String formatTime = null;
        if (message != null && message.getTimestamp() != null) {
            formatTime = AppUtils.formatTime(c, message.getTimestamp());
        }
        return formatTime;
    }

    public Message2.MessageKind getMessageKind() {
        return message != null ? message.getKind() : null;
    }

    public Message2.MessageStatus getMessageStatus() {
        return message != null ? message.getStatus() : null;
    }

    public Message2.MessageDirection getMessageDirection() {
        return message != null ? message.getSender() : null;
    }

    /**
     * With no message set, the new status is ignored.
     */
    public void setMessageStatus(Message2.MessageStatus messageStatus) {
        if (message != null) {
            message.setStatus(messageStatus);
        }
    }

    /**
     * Public fields are set directly by callers, and the getters above read from them.
     */
    public Message2 message;
    public UserPresence contact;
}
