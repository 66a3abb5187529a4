/*
 * Gives UI code static entry points to the Room-backed DatabaseManager, with methods for contacts
 * and messages plus nested groups for group members, calls and statuses with drafts. Reads return
 * the LiveData from DatabaseManager directly, and loadContacts delivers a one-off list through an
 * AsyncTask callback. Writes are fire-and-forget: most are queued on one shared executor that is
 * built on first use, while adding, removing and updating messages go through
 * ConversationIntentService instead. No write returns a result, a generated id or a completion
 * signal to its caller.
 */
package com.zenvatia.whatsfake.room.dao2;

import android.arch.lifecycle.LiveData;
import android.content.Context;

import com.zenvatia.whatsfake.model.ChatSession;
import com.zenvatia.whatsfake.model.ContactInfo;
import com.zenvatia.whatsfake.model.StatusItem;
import com.zenvatia.whatsfake.room.entity.ChatDraft;
import com.zenvatia.whatsfake.room.entity.GroupMember;
import com.zenvatia.whatsfake.room.entity.Message2;
import com.zenvatia.whatsfake.room.entity.SyncCursor;
import com.zenvatia.whatsfake.room.entity.SyncRecord;
import com.zenvatia.whatsfake.room.entity.UserPresence;
import com.zenvatia.whatsfake.service.ConversationIntentService;
import com.zenvatia.whatsfake.util.MediaCache;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AppRepository {

    /**
     * Shared by every nested repository; getExecutor builds a new one whenever this is null or has
     * been shut down.
     */
    public static ThreadPoolExecutor executor;

    /**
     * With an unbounded LinkedBlockingDeque the pool never grows past its core size of 1, because
     * ThreadPoolExecutor adds threads beyond the core only when the queue refuses a task. Queued
     * writes therefore run one at a time in submission order, and the maximum of 4 and the 60
     * second keep-alive have no effect.
     */
    private static ThreadPoolExecutor getExecutor(){
        if (executor == null || executor.isShutdown())
            executor = new ThreadPoolExecutor(1, 4, 60, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());
        return executor;
    }

    /**
     * Returns the DAO's LiveData without using the executor, because Room runs the query off the
     * main thread once the LiveData is observed.
     */
    public static LiveData<List<UserPresence>> getContacts(Context context) {
        return DatabaseManager.getInstance(context).getContacts();
    }

    public static LiveData<List<ContactInfo>> getContactSummaries(Context context) {
        return DatabaseManager.getInstance(context).getContactSummaries();
    }

    /**
     * ContactsLoadTask holds the callback through a WeakReference and calls it on the main thread
     * only if it is still reachable. When includeGroups is true, both contacts and groups are
     * loaded; when it is false, only contacts are loaded.
     */
    public static void loadContacts(Context con, boolean includeGroups, DatabaseManager.ContactsLoadTask.ContactsCallback callback) {
        // begin an async task
        new DatabaseManager.ContactsLoadTask(con, includeGroups, callback).execute();
    }

    /**
     * The row id that DatabaseManager.insertContact returns is dropped here; use saveContact when
     * group members must be linked to a new contact's id.
     */
    public static void insertContact(final Context context, final UserPresence contact) {
        getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                DatabaseManager.getInstance(context).insertContact(contact);
            }
        });
    }

    /**
     * Runs on the executor because saveContact inserts or updates the contact and then its
     * members; doing that on the main thread would block it.
     */
    public static void saveContact(final Context context, final UserPresence contact,
                                    final List<GroupMember> groupMembers) {
        // Example: for a new contact with id 0 and two members with id 0, the contact is inserted
        // and both members get the generated id as refContactId before one insertAll. Members with
        // a nonzero id are updated instead.
        getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                DatabaseManager.getInstance(context).saveContact(contact, groupMembers);
            }
        });
    }

    /**
     * A null contact is ignored and nothing is queued.
     */
    public static void deleteContact(final Context context, final UserPresence contact) {
        // Clear the cached status images of the contact before deleting it; failures are ignored.
        if (contact != null) {
            getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    // The status lookup and the cache clearing share their own try block, so a
                    // failure there still lets the delete below run. The status is read before the
                    // delete because its id names the media subfolder.
                    try {
                        ChatSession chatSession = DatabaseManager.getInstance(context)
                                .getContactStatusSync(contact.getId());
                        if (chatSession != null && chatSession.getStatus() != null) {
                            // Status media are kept in a subfolder named by the status id.
                            MediaCache.getInstance().clearSubfolder(String.valueOf(chatSession.getStatus().getId()),
                                    MediaCache.MediaType.STATUS);
                        }
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                    try {
                        DatabaseManager.getInstance(context).deleteContact(contact);
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                }
            });
        }
    }

    public static void updateContact(final Context context, final UserPresence contact) {
        getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                DatabaseManager.getInstance(context).updateContact(contact);
            }
        });
    }

    public static void deleteAllContacts(final Context context) {
        getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                DatabaseManager.getInstance(context).deleteAllContacts();
            }
        });
    }

    public static LiveData<List<Message2>> getConversations(long contactId, Context context) {
        return DatabaseManager.getInstance(context).getConversationsForContact(contactId);
    }

    /**
     * Adds go through ConversationIntentService, not through the shared executor.
     */
    public static void saveConversation(Context context, Message2 message) {
        ConversationIntentService.startAdd(context, message);
    }

    /**
     * Starts the removal path of the service for the whole list.
     */
    public static void deleteConversations(Context context, ArrayList<Message2> messages) {
        ConversationIntentService.startRemove(context, messages);
    }

    /**
     * Filters by the conversation's groupMemberId column rather than by its refContactId.
     */
    public static void deleteConversationsOfMember(final Context context, final long groupMemberId) {
        getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                DatabaseManager.getInstance(context).deleteConversationsOfMember(groupMemberId);
            }
        });
    }

    public static void updateConversations(Context context, ArrayList<Message2> messages) {
        ConversationIntentService.startUpdate(context, messages);
    }

    /**
     * Sets every message of the contact to one status. DatabaseManager stores status.ordinal(), so
     * reordering the MessageStatus constants changes what the stored values mean.
     */
    public static void updateDeliveryStatus(final Context context, final long contactId, final
    Message2.MessageStatus status) {
        // Unlike the submit used elsewhere, execute lets an exception from the update reach the
        // worker thread's uncaught-exception handler instead of being held in a Future that is
        // thrown away.
        AppRepository.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                DatabaseManager.getInstance(context).updateDeliveryStatus(contactId, status);
            }
        });
    }

    /**
     * Members are keyed by refContactId, the id of the contact row that stands for the group.
     */
    public final static class GroupMemberRepository {

        public static LiveData<List<GroupMember>> getGroupMembers(Context context, long refContactId) {
            return DatabaseManager.getInstance(context).getGroupMembers(refContactId);
        }

        public static void insertGroupMember(final Context context, final GroupMember groupMember) {
            getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    DatabaseManager.getInstance(context).insertGroupMember(groupMember);
                }
            });
        }

        public static void deleteGroupMember(final Context context, final GroupMember groupMember) {
            getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    DatabaseManager.getInstance(context).deleteGroupMember(groupMember);
                }
            });
        }

        public static void updateGroupMember(final Context context, final GroupMember groupMember) {
            getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    DatabaseManager.getInstance(context).updateGroupMember(groupMember);
                }
            });
        }
    }

    /**
     * Call log reads return LiveData; writes are queued on the shared executor.
     */
    public final static class StatusRepository {

        public static LiveData<List<StatusItem>> getCalls(Context context) {
            return DatabaseManager.getInstance(context).getCalls();
        }

        public static void insertCall(final Context context, final SyncCursor call) {
            getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    DatabaseManager.getInstance(context).insertCall(call);
                }
            });
        }

        /**
         * Deletes by id alone, so the caller needs no SyncCursor object.
         */
        public static void deleteCall(final Context context, final long callId) {
            getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    DatabaseManager.getInstance(context).deleteCall(callId);
                }
            });

        }

        public static void clearCalls(final Context context) {
            getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    DatabaseManager.getInstance(context).deleteAllCalls();
                }
            });
        }
    }

    /**
     * Covers ChatSession reads, SyncRecord status rows and ChatDraft entries, all served by the
     * statusDao in DatabaseManager.
     */
    public final static class ProfileRepository {

        public static LiveData<List<ChatSession>> getStatuses(Context context) {
            return DatabaseManager.getInstance(context).getStatuses();
        }

        public static LiveData<List<ChatSession>> getContactStatuses(Context context) {
            return DatabaseManager.getInstance(context).getContactStatuses();
        }

        /**
         * A null statusId returns null instead of a LiveData, so callers must check the result
         * before observing it.
         */
        public static LiveData<ChatSession> getStatus(Context context, Long statusId) {
            return DatabaseManager.getInstance(context).getStatusById(statusId);
        }

        public static LiveData<ChatSession> getMyStatus(Context context) {
            return DatabaseManager.getInstance(context).getMyStatus();
        }

        /**
         * The row id that insertEntry returns is dropped here.
         */
        public static void insertDraft(final Context context, final ChatDraft chatDraft) {
            getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    DatabaseManager.getInstance(context).insertEntry(chatDraft);
                }
            });
        }

        public static void updateDraft(final Context context, final ChatDraft chatDraft) {
            getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    DatabaseManager.getInstance(context).updateEntry(chatDraft);
                }
            });
        }

        public static void deleteDraft(final Context context, final ChatDraft chatDraft) {
            getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    DatabaseManager.getInstance(context).deleteEntry(chatDraft);
                }
            });
        }

        /**
         * The whole list is removed in one DAO call.
         */
        public static void deleteDrafts(final Context context, final List<ChatDraft> chatDrafts) {
            getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    DatabaseManager.getInstance(context).deleteEntries(chatDrafts);
                }
            });
        }

        public static void deleteStatus(final Context context, final SyncRecord syncRecord) {
            getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    DatabaseManager.getInstance(context).deleteStatus(syncRecord);
                }
            });
        }

        public static void insertStatus(final Context context, final SyncRecord syncRecord) {
            getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    DatabaseManager.getInstance(context).insertStatus(syncRecord);
                }
            });
        }

        // Inserts a default record when no current profile exists yet.
        public static void ensureMyStatus(final Context context) {
            // Because the executor runs one task at a time, the check in a later queued call runs
            // only after any earlier call's insert has finished.
            getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    ChatSession chatSession =
                            DatabaseManager.getInstance(context).getMyStatusSync();
                    if (chatSession == null) {
                        SyncRecord syncRecord = new SyncRecord();
                        // The default record belongs to no contact, like the status row that the
                        // version 1 to 2 migration seeds.
                        syncRecord.setContactId(null);
                        DatabaseManager.getInstance(context).insertStatus(syncRecord);
                    }
                }
            });
        }

        /**
         * DatabaseManager deletes the contact statuses first and then all entries, as two separate
         * statements.
         */
        public static void clearStatuses(final Context context) {
            getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    DatabaseManager.getInstance(context).clearStatuses();
                }
            });
        }
    }
}
