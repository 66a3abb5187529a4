/*
 * Binds UserPresence contacts to a compact row layout that shows only a name and a profile
 * picture. A single click listener is attached to each row, and there is no long-click handling.
 * Each bind stores the contact as the row's tag so the shared listener can tell which contact was
 * tapped. setContacts refills the constructor's list in place.
 */
package com.zenvatia.whatsfake.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvatia.whatsfake.R;
import com.zenvatia.whatsfake.room.entity.UserPresence;
import com.zenvatia.whatsfake.util.MediaCache;
import com.zenvatia.whatsfake.views.CircleImageView;
import com.zenvatia.whatsfake.views.CustomTextView;

import java.util.List;

public class SmallContactAdapter extends RecyclerView.Adapter<SmallContactAdapter.ContactViewHolder> {

    private List<UserPresence> contacts;
    private View.OnClickListener clickListener;

    public SmallContactAdapter(List<UserPresence> contacts,
                                View.OnClickListener clickListener) {
        this.contacts = contacts;
        this.clickListener = clickListener;
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_contacts_list_item_small, null);
        // The same listener instance is set on every row; the contact is identified through the
        // row's tag.
        view.setOnClickListener(clickListener);
        return new ContactViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        // Any exception is printed and swallowed, so one bad contact does not stop the rest from
        // binding.
        try {
            UserPresence contact = contacts.get(position);
            holder.nameView.setText(contact.getName());

            // Resets to the default picture with a 2px border because holders are reused. The
            // border drops to 0 once an avatar load is requested.
            holder.photoView.setBorderWidth(2);
            holder.photoView.setImageResource(R.drawable.default_user);
            if (!TextUtils.isEmpty(contact.getAvatarUrl())) {
                MediaCache.displayImageResized(contact.getAvatarUrl(),
                        null, MediaCache.MediaType.PROFILE, R.drawable.default_user, holder.photoView, true);
                holder.photoView.setBorderWidth(0);
            } else holder.photoView.setImageResource(R.drawable.default_user);

            holder.itemView.setTag(contact);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows.
        return contacts != null ? contacts.size() : 0;
    }

    /**
     * Replaces the contents of the existing list and ignores null. The caller must notify the
     * adapter for rows to refresh.
     */
    public void setContacts(List<UserPresence> contacts) {
        if (contacts != null) {
            this.contacts.clear();
            this.contacts.addAll(contacts);
        }
    }

    /**
     * Looks up only the name and picture views, once per holder.
     */
    class ContactViewHolder extends RecyclerView.ViewHolder {

        CustomTextView nameView;
        CircleImageView photoView;

        public ContactViewHolder(View view) {
            super(view);
            nameView = (CustomTextView) view.findViewById(R.id.tvName);
            photoView = (CircleImageView) view.findViewById(R.id.civProfilePic);
        }
    }
}
