/*
 * Binds a list of StatusItem call-log entries to RecyclerView rows, each showing a title, a
 * relative time and a profile picture loaded through MediaCache. Rows are inflated with the
 * caller's click and long-click listeners. Each bind stores the entry as the tag of both the row
 * and its call button, so those listeners can find the entry. The list passed to the constructor
 * is kept by reference, and setEntries refills that same list.
 */
package com.zenvatia.whatsfake.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.zenvatia.whatsfake.R;
import com.zenvatia.whatsfake.model.StatusItem;
import com.zenvatia.whatsfake.util.AppUtils;
import com.zenvatia.whatsfake.util.MediaCache;
import com.zenvatia.whatsfake.views.CircleImageView;
import com.zenvatia.whatsfake.views.CustomTextView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CallLogAdapter extends RecyclerView.Adapter<CallLogAdapter.CallLogViewHolder> {

    /**
     * Assigned directly from the constructor argument, so the caller and the adapter share one
     * list object.
     */
    private List<StatusItem> entries;
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;

    public CallLogAdapter(List<StatusItem> entries,
                          View.OnClickListener clickListener,
                          View.OnLongClickListener longClickListener) {
        this.entries = entries;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
    }

    @Override
    public CallLogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_call_log_list_item, null);
        // Every row gets the same two listener instances; only the tag set during binding tells
        // rows apart.
        view.setOnLongClickListener(longClickListener);
        view.setOnClickListener(clickListener);
        return new CallLogViewHolder(view, clickListener);
    }

    @Override
    public void onBindViewHolder(CallLogViewHolder holder, int position) {
        // Any exception while binding is printed and swallowed, so one bad entry leaves its row
        // partly filled instead of stopping the list.
        try {
            StatusItem callLog = entries.get(position);
            holder.nameView.setText(callLog.getTitle());
            holder.timeView.setText(formatTime(holder.timeView.getContext(), callLog.getDate()));

            // The border and default picture are reset first because holders are recycled. Without
            // this, a row with no picture could keep the previous row's image. The border drops to
            // 0 once a picture load is requested.
            holder.photoView.setBorderWidth(2);
            holder.photoView.setImageResource(R.drawable.default_user);
            // An empty or null picture path keeps the default picture with a 2px border.
            if (!TextUtils.isEmpty(callLog.getProfilePic())) {
                MediaCache.displayImageResized(callLog.getProfilePic(),
                        null, MediaCache.MediaType.PROFILE, R.drawable.default_user, holder.photoView, true);
                holder.photoView.setBorderWidth(0);
            } else holder.photoView.setImageResource(R.drawable.default_user);

            // The tag is the StatusItem itself, so a listener reading it gets the row's entry, not
            // a copy of its fields.
            holder.itemView.setTag(callLog);
            holder.callButton.setTag(callLog);

            // The extra bottom layout appears only under the last row: with 5 entries, only
            // position 4 shows it. The else branch hides it again on recycled holders.
            if(position == (entries.size()-1)) holder.bottomLayout.setVisibility(View.VISIBLE);
            else holder.bottomLayout.setVisibility(View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats through AppUtils.formatRelativeDate. A null date is formatted as the current moment,
     * and any exception yields an empty string so binding can go on.
     */
    private String formatTime(Context context, Date time) {
        String formattedTime;
        try {
            if (time == null) formattedTime = AppUtils.formatRelativeDate(context, Calendar.getInstance().getTime());
            else formattedTime = AppUtils.formatRelativeDate(context, time);
        } catch (Exception e) {
            formattedTime = "";
            e.printStackTrace();
        }
        return formattedTime;
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows.
        return entries != null ? entries.size() : 0;
    }

    /**
     * Replaces the contents in place and ignores null. It makes no notify call, so the
     * RecyclerView redraws only when the caller notifies it.
     */
    public void setEntries(List<StatusItem> entries) {
        if (entries != null) {
            this.entries.clear();
            this.entries.addAll(entries);
        }
    }

    /**
     * Looks up each row's views by id once, when the holder is created, so binding only sets
     * values.
     */
    class CallLogViewHolder extends RecyclerView.ViewHolder {

        CircleImageView photoView;
        CustomTextView nameView;
        CustomTextView timeView;
        ImageButton callStatusButton;
        ImageButton callButton;
        RelativeLayout bottomLayout;

        public CallLogViewHolder(View view, View.OnClickListener clickListener) {
            super(view);
            nameView = (CustomTextView) view.findViewById(R.id.tvName);
            timeView = (CustomTextView) view.findViewById(R.id.tvCallTime);
            photoView = (CircleImageView) view.findViewById(R.id.civProfilePic);
            callStatusButton = (ImageButton) view.findViewById(R.id.ibCallStatus);
            callButton = (ImageButton) view.findViewById(R.id.ibCall);
            bottomLayout = (RelativeLayout) view.findViewById(R.id.rlDummyBottom);
        }
    }
}
