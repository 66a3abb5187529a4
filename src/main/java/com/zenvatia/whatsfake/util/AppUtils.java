/*
 * Static Android helpers for keyboard handling, screen metrics, opening links, dp conversion,
 * localized day labels and clock times, random colors, unread positions and connectivity. The date
 * helpers share four SimpleDateFormat fields built with the default locale at class load.
 * formatRelativeDate relies on formatTime for today and yesterday. Several helpers catch every
 * exception, print it and return a fallback value instead of failing.
 */
package com.zenvatia.whatsfake.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.zenvatia.whatsfake.R;
import com.zenvatia.whatsfake.helpers.NoAdsManager;
import com.zenvatia.whatsfake.model.ChatSession;
import com.zenvatia.whatsfake.room.entity.ChatDraft;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class AppUtils {
    /**
     * The patterns give a full date (month name, day, year), a month-day with 12-hour time, and
     * 24-hour or 12-hour clock times. The locale is fixed when the class loads.
     */
    private static SimpleDateFormat fullDateFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());
    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MMMM dd, hh:mm a", Locale.getDefault());
    private static SimpleDateFormat time24Format = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private static SimpleDateFormat time12Format = new SimpleDateFormat("hh:mm a", Locale.getDefault());

    public static void hideKeyboard(Activity activity, View view) {
        if (activity == null || view == null)
            return;
        InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void toggleKeyboard(Activity activity, View view) {
        if (activity == null || view == null)
            return;
        InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED toggling shows the keyboard if it is hidden and hides it if it is shown.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
    }


    public static int getDensity(Context context){
        if(context==null)
            return 1;
        // The float density is truncated, so 2.625 becomes 2 and 1.5 becomes 1. With no context
        // the method returns 1.
        return (int)context.getResources().getDisplayMetrics().density;
    }
    public static int getScreenWidth() {
        // Resources.getSystem reads the system display metrics, so no context is needed.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static void openUrl(Activity activity, String url){
        try {
            // A null activity or an empty URL does nothing. If no app can handle the intent,
            // startActivity throws and the exception is only printed.
            if(activity==null || TextUtils.isEmpty(url))
                return;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public static int dpToPx(int dp, Context context) {
        // The result is truncated: 10 dp at density 1.5 yields 15, and at 2.625 yields 26 (26.25
        // cut down).
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
    public static String formatDateLabel(Context context, Date chatDate, boolean showDate){
        // The English defaults are used only when context is null. The result stays the today text
        // when the date is null, is today, or is older while showDate is false.
        String dateLabel = "Today";
        String yesterday = "Yesterday";
        if(context!=null){
            dateLabel = context.getString(R.string.today);
            yesterday = context.getString(R.string.yesterday);
        }
        if(chatDate!=null){
            try {
                Calendar chatDateCalendar = Calendar.getInstance();
                chatDateCalendar.setTime(chatDate);

                Calendar todayCalendar = Calendar.getInstance();

                Calendar yesterdayCalendar = Calendar.getInstance();
                yesterdayCalendar.add(Calendar.DATE, -1);

                // Matching both year and day of year handles the new year. With today on 1
                // January, yesterdayCalendar rolls back to 31 December of the previous year, so a
                // chat from that day is labelled yesterday.
                if (chatDateCalendar.get(Calendar.YEAR) == todayCalendar.get(Calendar.YEAR) &&
                        chatDateCalendar.get(Calendar.DAY_OF_YEAR) == todayCalendar.get(Calendar.DAY_OF_YEAR)) {
                    // the label already holds the today text
                }
                else if (chatDateCalendar.get(Calendar.YEAR) == yesterdayCalendar.get(Calendar.YEAR) &&
                        chatDateCalendar.get(Calendar.DAY_OF_YEAR) == yesterdayCalendar.get(Calendar.DAY_OF_YEAR)) {
                    dateLabel = yesterday;
                }
                else {
                    if(showDate)
                        dateLabel = fullDateFormat.format(chatDate);
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dateLabel;
    }
    /**
     * dateTime must not be null.
     */
    public static String formatRelativeDate(Context context, Date dateTime){
        String dateLabel = "Today";
        String yesterday = "Yesterday";
        if(context!=null){
            dateLabel = context.getString(R.string.today);
            yesterday = context.getString(R.string.yesterday);
        }
        String relativeDate;
        // Uses the same day test as formatDateLabel. Today and yesterday get the label plus
        // formatTime's clock; anything else uses dateTimeFormat, which is always 12-hour.
        Calendar chatDateCalendar = Calendar.getInstance();
        chatDateCalendar.setTime(dateTime);

        Calendar todayCalendar = Calendar.getInstance();

        Calendar yesterdayCalendar = Calendar.getInstance();
        yesterdayCalendar.add(Calendar.DATE,-1);

        if (chatDateCalendar.get(Calendar.YEAR) == todayCalendar.get(Calendar.YEAR) &&
                chatDateCalendar.get(Calendar.DAY_OF_YEAR) == todayCalendar.get(Calendar.DAY_OF_YEAR)) {
            relativeDate = dateLabel + ", " + formatTime(context, dateTime);
        }
        else if (chatDateCalendar.get(Calendar.YEAR) == yesterdayCalendar.get(Calendar.YEAR) &&
                chatDateCalendar.get(Calendar.DAY_OF_YEAR) == yesterdayCalendar.get(Calendar.DAY_OF_YEAR)) {
            relativeDate = yesterday + ", " + formatTime(context, dateTime);
        }
        else {
            relativeDate = dateTimeFormat.format(dateTime);
        }
        return relativeDate;
    }

    public static String formatTime(Context context, Date dateTime){
        String val;
        try {
            // The 24-hour pattern is chosen only when NoAdsManager reports the no-ads purchase for
            // this context. Any exception yields the fixed string "10:10".
            boolean use24Hour = NoAdsManager.getInstance().isNoAdsPurchased(context);
            if(use24Hour)
                val = time24Format.format(dateTime);
            else
                val = time12Format.format(dateTime);
        }catch (Exception e){
            e.printStackTrace();
            val = "10:10";
        }
        return val;
    }
    public static int randomColor(){
        int color = Color.rgb(100,100,100);
        try{
            Random rnd = new Random();

            // Alpha 175 of 255 makes the color translucent, and each channel is limited to 0..199.
            // The opaque grey is returned only if this throws.
            color = Color.argb(175, rnd.nextInt(200), rnd.nextInt(200), rnd.nextInt(200));
        }catch (Exception e){
            e.printStackTrace();
        }
        return color;
    }

    /**
     * Skips leading seen or null entries. For [seen, seen, unseen] the index is 2; if every entry
     * is seen the index equals the list size. setPosition is called with that index whenever
     * entries exist.
     */
    public static int setFirstUnreadIndex(ChatSession chatSession){
        int firstUnreadIndex =0;

        // A null session or entry list returns 0 without calling setPosition.
        if(chatSession ==null || chatSession.getEntries()==null)
            return firstUnreadIndex;
        int total = chatSession.getEntries().size();
        for (;firstUnreadIndex<total;firstUnreadIndex++){
            ChatDraft item = chatSession.getEntries().get(firstUnreadIndex);
            if(item!=null && !item.isSeen()){
                break;
            }
        }
        chatSession.setPosition(firstUnreadIndex);
        return firstUnreadIndex;
    }

    public static boolean isNetworkAvailable(Context context) {
        boolean available = false;
        try {
            if(context==null)
                return available;
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Returns true only when getActiveNetworkInfo returns non-null. A null context or any
            // exception gives false.
            available = cm.getActiveNetworkInfo() != null;
        }catch (Exception e){
            e.printStackTrace();
        }
        return available;
    }

}
