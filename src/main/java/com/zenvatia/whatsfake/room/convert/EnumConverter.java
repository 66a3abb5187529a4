/*
 * Maps five enums from UserPresence, Message2 and ChatDraft to their ordinal as an Integer for
 * storage, and back through each enum's fromOrdinal. Null passes through as null both ways.
 * Because the stored value is the ordinal, reordering or inserting constants in any of these enums
 * changes what existing rows decode to.
 */
package com.zenvatia.whatsfake.room.convert;

import com.zenvatia.whatsfake.room.entity.ChatDraft;
import com.zenvatia.whatsfake.room.entity.Message2;
import com.zenvatia.whatsfake.room.entity.UserPresence;

public class EnumConverter {
    public static Integer encodeKind(UserPresence.PresenceType presenceType) {
        // Example: the third constant is stored as 2, and a null enum stores null so the column
        // can stay empty.
        return presenceType == null ? null : presenceType.ordinal();
    }

    public static UserPresence.PresenceType decodeKind(Integer i) {
        // Null is checked here, so fromOrdinal only ever receives a non-null value.
        if (i==null) return null;
        return UserPresence.PresenceType.fromOrdinal(i);
    }
    public static Integer encodeMessageDirection(Message2.MessageDirection enumMessageDirection) {
        return enumMessageDirection == null ? null : enumMessageDirection.ordinal();
    }

    public static Message2.MessageDirection decodeMessageDirection(Integer i) {
        if (i==null) return null;
        return Message2.MessageDirection.fromOrdinal(i);
    }
    public static Integer encodeMessageKind(Message2.MessageKind enumMessageType) {
        return enumMessageType == null ? null : enumMessageType.ordinal();
    }

    public static Message2.MessageKind decodeMessageKind(Integer i) {
        if (i==null) return null;
        return Message2.MessageKind.fromOrdinal(i);
    }
    public static Integer encodeDraftKind(ChatDraft.DraftKind enumDraftKind) {
        return enumDraftKind == null ? null : enumDraftKind.ordinal();
    }

    public static ChatDraft.DraftKind decodeDraftKind(Integer i) {
        if (i==null) return null;
        return ChatDraft.DraftKind.fromOrdinal(i);
    }
    public static Integer encodeMessageStatus(Message2.MessageStatus enumMessageStatus) {
        return enumMessageStatus == null ? null : enumMessageStatus.ordinal();
    }

    public static Message2.MessageStatus decodeMessageStatus(Integer i) {
        if (i==null) return null;
        return Message2.MessageStatus.fromOrdinal(i);
    }

}
