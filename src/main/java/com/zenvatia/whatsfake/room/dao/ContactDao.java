/*
 * Declares contact storage: insert returning an id, update, delete one or all, and reads either as
 * a plain list or as LiveData of entities or of ContactInfo rows.
 */
package com.zenvatia.whatsfake.room.dao;

import android.arch.lifecycle.LiveData;

import com.zenvatia.whatsfake.model.ContactInfo;
import com.zenvatia.whatsfake.room.entity.UserPresence;

import java.util.List;

public interface ContactDao {

    long insertContact(UserPresence contact);

    void updateContact(UserPresence contact);

    List<UserPresence> getAllContacts();

    /**
     * Returns a plain list, not LiveData, groups included.
     */
    List<UserPresence> getContactsAndGroups();

    LiveData<List<UserPresence>> getContactItemsLive();

    LiveData<List<ContactInfo>> getContactListLive();

    void deleteContact(UserPresence contact);

    void deleteAllContacts();

}
