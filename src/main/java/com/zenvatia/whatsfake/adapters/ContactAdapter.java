/*
 * Binds UserPresence contacts to RecyclerView rows that show a name and a profile picture. The
 * caller's click and long-click listeners are attached to every row. Each bind puts the contact on
 * the row as its tag, which is how those shared listeners tell rows apart. setContacts refills the
 * list given to the constructor in place.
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

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder> {

    private List<UserPresence> contacts;
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;

    public ContactAdapter(List<UserPresence> contacts,
                          View.OnClickListener clickListener,
                          View.OnLongClickListener longClickListener) {
        this.contacts = contacts;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_contacts_list_item, null);
        // One listener pair serves all rows; which contact was chosen comes from the row's tag.
        view.setOnClickListener(clickListener);
        view.setOnLongClickListener(longClickListener);
        return new ContactViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        // Exceptions are printed and swallowed, so a faulty contact leaves its row partly bound
        // instead of breaking the list.
        try {
            UserPresence contact = contacts.get(position);
            holder.nameView.setText(contact.getName());

            // The picture and its 2px border are reset before loading because recycled holders
            // keep their last image. With no avatar URL, the default picture and border stay; with
            // one, the border drops to 0.
            holder.photoView.setBorderWidth(2);
            holder.photoView.setImageResource(R.drawable.default_user);
            if (!TextUtils.isEmpty(contact.getAvatarUrl())) {
                MediaCache.displayImageResized(contact.getAvatarUrl(),
                        null, MediaCache.MediaType.PROFILE, R.drawable.default_user, holder.photoView, true);
                holder.photoView.setBorderWidth(0);
            } else holder.photoView.setImageResource(R.drawable.default_user);

            // Stores the UserPresence object itself, not an id.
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
     * Copies into the existing list and ignores null. There is no notify call, so the caller must
     * notify the adapter to refresh rows.
     */
    public void setContacts(List<UserPresence> contacts) {
        if (contacts != null) {
            this.contacts.clear();
            this.contacts.addAll(contacts);
        }
    }

    class ContactViewHolder extends RecyclerView.ViewHolder {

        CustomTextView nameView;
        CircleImageView photoView;

        public ContactViewHolder(View view) {
            super(view);
            nameView = (CustomTextView) view.findViewById(R.id.tvName);
            photoView = (CircleImageView) view.findViewById(R.id.civProfilePic);
            // The contacts layout is shared with the chat list. Here it is switched, once per
            // holder, to show the call icon and hide the message line, since no row changes these.
            view.findViewById(R.id.ivCall).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvMessageContainer).setVisibility(View.GONE);
        }
    }
}
