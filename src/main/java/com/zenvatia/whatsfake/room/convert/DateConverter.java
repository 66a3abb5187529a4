/*
 * Converts a Date to epoch milliseconds and back, with null mapping to null in both directions.
 */
package com.zenvatia.whatsfake.room.convert;

import java.util.Date;

public class DateConverter {
    public static Long toLong(Date date) {
        return date == null ? null : date.getTime();
    }

    public static Date toDate(Long millisSinceEpoch) {
        return millisSinceEpoch == null ? null : new Date(millisSinceEpoch);
    }

}
