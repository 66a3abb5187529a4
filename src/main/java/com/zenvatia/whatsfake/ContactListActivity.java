/*
 * Lists stored contacts, and tapping one opens the call screen for that contact and closes the
 * list. Contacts load through AppRepository into onContactsLoaded, which switches between an empty
 * state and the filled list. Adding a contact opens AddContactActivity, and the list reloads when
 * it returns RESULT_OK.
 */
package com.zenvatia.whatsfake;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvatia.whatsfake.adapters.ContactAdapter;
import com.zenvatia.whatsfake.room.dao2.AppRepository;
import com.zenvatia.whatsfake.room.dao2.DatabaseManager;
import com.zenvatia.whatsfake.room.entity.UserPresence;
import com.zenvatia.whatsfake.util.ActivityNavigator;

import java.util.ArrayList;
import java.util.List;

public class ContactListActivity extends BaseAdActivity implements View.OnClickListener, DatabaseManager.ContactsLoadTask.ContactsCallback {

    private TextView tapOnContactText;
    private RelativeLayout noContactsLayout;
    private RecyclerView contactsList;
    private ContactAdapter contactAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_list);
        tapOnContactText = (TextView) findViewById(R.id.tvTapOnContact);
        noContactsLayout = (RelativeLayout) findViewById(R.id.rlNoContacts);
        contactsList = (RecyclerView) findViewById(R.id.rvContact);
        contactsList.setLayoutManager(new LinearLayoutManager(this));
        findViewById(R.id.ibBack).setOnClickListener(this);
        findViewById(R.id.tvAddContact).setOnClickListener(this);
        loadContacts();
    }

    private void loadContacts() {
        // A new adapter with an empty list replaces any earlier one, so each reload starts from
        // nothing until the callback fills it.
        contactAdapter = new ContactAdapter(new ArrayList<UserPresence>(), this, null);
        contactsList.setAdapter(contactAdapter);
        AppRepository.loadContacts(getApplicationContext(), false, this);
    }

    @Override
    public void onContactsLoaded(List<UserPresence> contacts) {
        // On an empty result the no-contacts layout shows and the hint hides, and the adapter
        // keeps whatever list it had.
        if (contacts == null || contacts.size() == 0) {
            noContactsLayout.setVisibility(View.VISIBLE);
            tapOnContactText.setVisibility(View.GONE);
        } else {
            noContactsLayout.setVisibility(View.GONE);
            tapOnContactText.setVisibility(View.VISIBLE);
            if (contactAdapter != null) {
                contactAdapter.setContacts(contacts);
                refreshContacts();
            }
        }
    }

    private void refreshContacts() {
        if (contactAdapter != null) {
            // notifyDataSetChanged goes through runOnUiThread, so it runs on the UI thread
            // whichever thread the load callback uses.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    contactAdapter.notifyDataSetChanged();
                }
            });

        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ibBack:
                finish();
                break;
            // Rows pass their UserPresence through the view tag; openContact ignores a null tag.
            case R.id.rlContactRoot:
                openContact((UserPresence) view.getTag());
                break;
            case R.id.tvAddContact:
                Intent addIntent = new Intent(this, AddContactActivity.class);
                startActivityForResult(addIntent, 6005);
                break;
        }
    }

    private void openContact(UserPresence contact) {
        if (contact != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("CONTACT", contact);
            // The list closes after the call screen opens, so going back from the call does not
            // return to it.
            ActivityNavigator.openCall(this, bundle);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 6005 matches the add-contact request; a cancelled add leaves the current list unchanged.
        if (requestCode == 6005 && resultCode == RESULT_OK) {
            loadContacts();
        }
    }
}
