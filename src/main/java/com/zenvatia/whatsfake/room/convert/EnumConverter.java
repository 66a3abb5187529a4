package com.zenvatia.whatsfake.room.convert;

import com.zenvatia.whatsfake.room.entity.ChatDraft;
import com.zenvatia.whatsfake.room.entity.Message2;
import com.zenvatia.whatsfake.room.entity.UserPresence;

/**
 * Enums are stored by ordinal, so reordering or inserting constants changes the meaning of saved
 * rows. Null maps to null both ways.
 */
public class EnumConverter {
    public static Integer encodeKind(UserPresence.PresenceType presenceType) {
        return presenceType == null ? null : presenceType.ordinal();
    }

    public static UserPresence.PresenceType decodeKind(Integer i) {
        if (i==null) return null;
        return UserPresence.PresenceType.fromOrdinal(i);
    }
    public static Integer encodeFirstEnum(Message2.MessageDirection enumMessageDirection) {
        return enumMessageDirection == null ? null : enumMessageDirection.ordinal();
    }

    public static Message2.MessageDirection decodeFirstEnum(Integer i) {
        if (i==null) return null;
        return Message2.MessageDirection.fromOrdinal(i);
    }
    public static Integer encodeSecondEnum(Message2.MessageKind enumMessageType) {
        return enumMessageType == null ? null : enumMessageType.ordinal();
    }

    public static Message2.MessageKind decodeSecondEnum(Integer i) {
        if (i==null) return null;
        return Message2.MessageKind.fromOrdinal(i);
    }
    public static Integer encodeMessageType(ChatDraft.DraftKind enumMessageType) {
        return enumMessageType == null ? null : enumMessageType.ordinal();
    }

    public static ChatDraft.DraftKind decodeMessageType(Integer i) {
        if (i==null) return null;
        return ChatDraft.DraftKind.fromOrdinal(i);
    }
    public static Integer encodeCallType(Message2.MessageStatus enumCallType) {
        return enumCallType == null ? null : enumCallType.ordinal();
    }

    public static Message2.MessageStatus decodeCallType(Integer i) {
        if (i==null) return null;
        return Message2.MessageStatus.fromOrdinal(i);
    }

}
