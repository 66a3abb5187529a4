/*
 * A date picker for a Message2: when a date is confirmed, it rewrites the item's timestamp and its
 * data text, then hands the item back through DateSelectionListener.
 */
package com.zenvatia.whatsfake.helpers;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import com.zenvatia.whatsfake.dialogs.SafeDatePickerDialog;
import com.zenvatia.whatsfake.room.entity.Message2;
import com.zenvatia.whatsfake.util.AppUtils;

import java.util.Calendar;

public class DateSelectionDialog extends SafeDatePickerDialog {

    private DateSelectionListener listener;
    private Message2 entity;

    public interface DateSelectionListener {
        void onEntityUpdated(Message2 entity);
    }

    public DateSelectionDialog(final Context context, final Calendar calendar, final Message2 item, final DateSelectionListener listener) {
        super(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                // The isShown check ignores onDateSet calls made while the picker is not visible;
                // without a listener or an item, nothing changes.
                if (datePicker.isShown() && listener != null && item != null) {
                    // The picked day keeps the time of day the dialog was opened with.
                    Calendar date = (Calendar) calendar.clone();
                    date.set(year, month, dayOfMonth);
                    item.setTimestamp(date.getTime());
                    try {
                        // The data text becomes the formatted date in upper case. If formatting
                        // throws, the timestamp is still updated and the listener still runs, with
                        // the old data.
                        String chatId = AppUtils.formatDateLabel(context, date.getTime(), true).toUpperCase();
                        item.setData(chatId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    listener.onEntityUpdated(item);
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        entity = item;
        this.listener = listener;
    }

}
