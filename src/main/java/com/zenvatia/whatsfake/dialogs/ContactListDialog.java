/*
 * Shows the stored contacts in a list dialog and passes the one the user taps back to a listener
 * given by the caller. newInstance stores the style and listener through setup before the dialog
 * is shown. onCreateView binds the views, attaches an empty adapter and then observes the contact
 * LiveData from AppRepository, so each emission replaces the adapter's rows through showContacts.
 * A tap on a row whose tag is a UserPresence calls the listener and dismisses the dialog.
 */
package com.zenvatia.whatsfake.dialogs;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvatia.whatsfake.R;
import com.zenvatia.whatsfake.adapters.SmallContactAdapter;
import com.zenvatia.whatsfake.room.dao2.AppRepository;
import com.zenvatia.whatsfake.room.entity.UserPresence;

import java.util.ArrayList;
import java.util.List;

public class ContactListDialog extends BaseDialog implements View.OnClickListener {
    private RecyclerView recyclerView;
    private SmallContactAdapter adapter;
    private OnContactSelectedListener listener;
    private List<UserPresence> contacts;
    private TextView emptyView;


    /**
     * Called only from newInstance, so the inherited style and cancelable fields are set before
     * the dialog is created; cancelable is cleared here, which makes picking a contact the usual
     * way out.
     */
    private void setup(int style, OnContactSelectedListener listener) {
        this.style = style;
        this.listener = listener;
        cancelable = false;
    }

    public static ContactListDialog newInstance(int style, OnContactSelectedListener listener) {
        ContactListDialog dialog = new ContactListDialog();
        dialog.setup(style, listener);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_status_contact_list, container, false);
        bindViews(view);

        loadContacts();

        return view;
    }


    private void bindViews(View root) {
        emptyView = root.findViewById(R.id.tvNoContacts);

        recyclerView = root.findViewById(R.id.rvContact);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    private void loadContacts() {
        // Any exception while building the adapter or the observer is printed, and the dialog
        // stays open with whatever the list holds.
        try {

            LiveData<List<UserPresence>> liveContacts = AppRepository.getContacts(getActivity());

            // The adapter starts empty and is set before the observer is registered, so
            // showContacts already has an adapter when the first emission arrives.
            adapter = new SmallContactAdapter(new ArrayList<UserPresence>(), this);
            recyclerView.setAdapter(adapter);

            // The dialog itself is the lifecycle owner, so emissions stop when it is destroyed;
            // each one stores the list in the contacts field and redraws it.
            liveContacts.observe(this, new Observer<List<UserPresence>>() {
                @Override
                public void onChanged(List<UserPresence> contacts) {
                    ContactListDialog.this.contacts = contacts;
                    showContacts();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showContacts() {
        // Skips the redraw if there is no adapter yet or the dialog is no longer attached to an
        // activity.
        if (adapter == null || getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (contacts != null) {

                    adapter.setContacts(contacts);
                    adapter.notifyDataSetChanged();
                    // The empty view follows each emission, so a later one with contacts hides it.
                    emptyView.setVisibility(contacts.size() == 0 ? View.VISIBLE : View.GONE);

                } else {
                    // A null emission is shown the same way as an empty list.
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        // Only the root view of a contact row reacts, and only when its tag holds a UserPresence;
        // without a listener the tap does nothing and the dialog stays open.
        switch (v.getId()) {
            case R.id.rlContactRoot:
                if (v.getTag() instanceof UserPresence) {
                    UserPresence contact = (UserPresence) v.getTag();
                    if (listener != null) {
                        listener.onContactSelected(contact);
                        dismiss();
                    }
                }
                break;
        }
    }

    public interface OnContactSelectedListener {
        void onContactSelected(UserPresence contact);
    }
}
