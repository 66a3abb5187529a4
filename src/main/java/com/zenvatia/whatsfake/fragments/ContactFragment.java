/*
 * Shows one conversation summary per contact, filtered by the profile name text. A tap opens the
 * conversation, and a long press offers to mark it read or unread, edit the contact or remove it.
 * bindViews starts observing AppRepository.getContactSummaries with the view lifecycle. Each
 * emission stores allContacts, sets the empty view and the tutorial's cancelability, then runs
 * filterContacts, which rebuilds filteredContacts for the adapter before refreshList redraws on
 * the UI thread. While attached, the fragment refilters when ProfileNameObservable reports a
 * change and redraws when RefreshObservable does.
 */
package com.zenvatia.whatsfake.fragments;

import android.app.AlertDialog;
import android.arch.lifecycle.LiveData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvatia.whatsfake.AddContactActivity;
import com.zenvatia.whatsfake.AddGroupActivity;
import com.zenvatia.whatsfake.ConversationActivity;
import com.zenvatia.whatsfake.R;
import com.zenvatia.whatsfake.adapters.ContactChatAdapter;
import com.zenvatia.whatsfake.helpers.TutorialOverlay;
import com.zenvatia.whatsfake.model.ContactInfo;
import com.zenvatia.whatsfake.observer.ProfileNameObservable;
import com.zenvatia.whatsfake.observer.RefreshObservable;
import com.zenvatia.whatsfake.room.dao2.AppRepository;
import com.zenvatia.whatsfake.room.entity.Message2.MessageStatus;
import com.zenvatia.whatsfake.room.entity.UserPresence;
import com.zenvatia.whatsfake.util.MediaCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class ContactFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener, Observer {

    private RecyclerView recyclerView;
    private ContactChatAdapter adapter;

    private TextView emptyView;

    /**
     * allContacts holds the latest emission and may be null; filteredContacts is allocated once in
     * onCreate and refilled in place by every filter run.
     */
    List<ContactInfo> allContacts;
    List<ContactInfo> filteredContacts;

    public static android.support.v4.app.Fragment newInstance(String title) {
        ContactFragment fragment = new ContactFragment();

        Bundle bundle = new Bundle();
        bundle.putString("FRAGMENT_TITLE", title);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        filteredContacts = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.fragment_contact, null);
        bindViews(layout);
        return layout;
    }

    private void bindViews(View root) {
        emptyView = root.findViewById(R.id.tvNoContacts);

        recyclerView = root.findViewById(R.id.rvContact);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Runs after recyclerView has its layout manager, so observeContacts can attach the
        // adapter straight away.
        loadContacts();
    }

    private void loadContacts() {

        LiveData<List<ContactInfo>> contactList = AppRepository.getContactSummaries(getContext());
        observeContacts(contactList);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlContactRoot:
                ContactInfo info = (ContactInfo) v.getTag();
                openConversation(info);
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {

        switch (v.getId()) {
            case R.id.rlContactRoot:
                // The row tag is cast to ContactInfo without a check; its UserPresence is captured
                // for the menu actions.
                final ContactInfo info = (ContactInfo) v.getTag();
                final UserPresence contact = info.getContact();

                PopupMenu popup = new PopupMenu(getContext(), v);
                popup.inflate(R.menu.contact_item_menu);

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        switch (item.getItemId()) {
                            case R.id.optMarkAsRead:
                                // The in-memory summary is changed and redrawn only when it
                                // already has a message status, but the stored status is written
                                // for the contact id in every case.
                                if (info.getMessageStatus() != null) {
                                    info.setMessageStatus(MessageStatus.SEEN);
                                    refreshList();
                                }
                                AppRepository.updateDeliveryStatus(getContext(), contact.getId(), MessageStatus.SEEN);
                                break;

                            case R.id.optMarkAsUnRead:
                                if (info.getMessageStatus() != null) {
                                    // Unread is written as DELIVERED, the status that marks a
                                    // conversation as not yet seen.
                                    info.setMessageStatus(MessageStatus.DELIVERED);
                                    refreshList();
                                }
                                AppRepository.updateDeliveryStatus(getContext(), contact.getId(), MessageStatus.DELIVERED);
                                break;

                            case R.id.optEditContact:
                                editContact(contact);
                                break;

                            case R.id.optRemoveContact:
                                confirmRemove(contact);
                                break;
                        }

                        // Returns false even after handling an item; each action has already run
                        // by this point.
                        return false;
                    }
                });

                popup.show();

                break;
        }


        // Every long press is consumed, including one on a view that is not a contact row.
        return true;
    }

    /**
     * Removal happens only on Yes; No, or cancelling the dialog, leaves the contact in place.
     */
    private void confirmRemove(final UserPresence contact) {
        new AlertDialog.Builder(getContext()).setCancelable(true)
                .setTitle(R.string.remove_contact)
                .setMessage(R.string.are_you_sure)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        removeContact(contact);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .show();
    }

    private void removeContact(final UserPresence contact) {
        // The contact's cached media is deleted first, so if the fragment has already detached,
        // the media is gone but the record stays.
        MediaCache.deleteContactMedia(contact);

        if (getActivity() != null) {
            AppRepository.deleteContact(getActivity().getApplicationContext(), contact);
        }
    }

    private void editContact(UserPresence contact) {
        try {

            Intent intent;
            // Single contacts and groups are edited in different screens; both receive the
            // UserPresence under the CONTACT extra.
            if (!contact.isGroup()) {
                intent = new Intent(getActivity(), AddContactActivity.class);
                intent.putExtra("CONTACT", contact);
            } else {
                intent = new Intent(getActivity(), AddGroupActivity.class);
                intent.putExtra("CONTACT", contact);
            }

            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds nothing; the item is passed to the superclass as is.
     */
    public boolean onContextItemSelected(MenuItem item) {

        return super.onContextItemSelected(item);
    }

    private void openConversation(ContactInfo info) {
        try {

            Intent intent = new Intent(getActivity(), ConversationActivity.class);
            // The conversation screen receives only the UserPresence, not the summary with its
            // message status.
            intent.putExtra("CONTACT", info.getContact());

            startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void observeContacts(LiveData<List<ContactInfo>> contacts) {
        adapter = new ContactChatAdapter(new ArrayList<ContactInfo>(), this, this);
        recyclerView.setAdapter(adapter);

        contacts.observe(getViewLifecycleOwner(), new android.arch.lifecycle.Observer<List<ContactInfo>>() {
            @Override
            public void onChanged(List<ContactInfo> contacts) {

                allContacts = contacts;
                // The empty view and the tutorial's cancelability follow the full list, so a
                // filter with no matches still hides the empty view while contacts exist.
                if (contacts == null || contacts.size() == 0) {

                    emptyView.setVisibility(View.VISIBLE);
                    TutorialOverlay.getInstance().setCancelable(true);
                } else {
                    emptyView.setVisibility(View.GONE);
                    TutorialOverlay.getInstance().setCancelable(false);

                }

                filterContacts(ProfileNameObservable.getInstance().getName());
            }
        });
    }

    /**
     * Keeps summaries whose contact name contains name ignoring case; for example "jo" keeps
     * "John" and "MOJO" and skips contacts with empty names. An empty or null name copies every
     * summary. Unlike the call list, the adapter is updated whether or not the fragment is
     * visible.
     */
    private void filterContacts(String name) {

        filteredContacts.clear();
        if (!TextUtils.isEmpty(name)) {

            if (allContacts != null && allContacts.size() > 0) {
                for (ContactInfo contactInfo : allContacts) {
                    UserPresence contact = contactInfo.getContact();
                    if (!TextUtils.isEmpty(contact.getName()) && contact.getName().toLowerCase().contains(name.toLowerCase())) {
                        filteredContacts.add(contactInfo);
                    }
                }
            }
        } else {
            if (allContacts != null) filteredContacts.addAll(allContacts);
        }

        if (adapter != null) {
            adapter.setChats(filteredContacts);
            refreshList();
        }
    }

    /**
     * Only notifies the adapter; the empty view is set by the observer, not here.
     */
    private void refreshList() {
        if (adapter == null || getActivity() == null) return;

        // Posted to the UI thread because update() runs on whichever thread calls notifyObservers.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void onAttach(Context context) {
        // Registered here and removed in onDetach, so the singletons only call the fragment while
        // it is attached.
        ProfileNameObservable.getInstance().addObserver(this);
        RefreshObservable.getInstance().addObserver(this);
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        ProfileNameObservable.getInstance().deleteObserver(this);
        RefreshObservable.getInstance().deleteObserver(this);
        super.onDetach();

    }

    @Override
    public void update(Observable o, Object arg) {
        // A name change refilters from allContacts; a refresh signal only redraws the summaries
        // already held.
        if (o instanceof ProfileNameObservable) {
            ProfileNameObservable nameObservable = (ProfileNameObservable) o;
            filterContacts(nameObservable.getName());
        } else if (o instanceof RefreshObservable) {
            refreshList();
        }
    }
}
