/*
 * Static start methods pack one message or a list into an Intent tagged with an action and hand it
 * to the service; onHandleIntent then runs on the service's worker thread, unpacks the extras and
 * calls the matching DatabaseManager method. The start methods return at once, so the write has
 * not happened yet when startAdd, startUpdate or startRemove returns.
 */
package com.zenvatia.whatsfake.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.zenvatia.whatsfake.room.dao2.DatabaseManager;
import com.zenvatia.whatsfake.room.entity.Message2;

import java.util.ArrayList;

/**
 * Writes conversation messages off the main thread. Intents are handled one at a time in the order
 * they were started.
 */
public class ConversationIntentService extends IntentService {

    /**
     * onHandleIntent matches these strings with equals; an intent whose action matches none of the
     * three is silently ignored.
     */
    private static final String ACTION_ADD = "com.zenvatia.whatsfake.service.action.ADD";
    private static final String ACTION_UPDATE = "com.zenvatia.whatsfake.service.action.UPDATE";
    private static final String ACTION_REMOVE = "com.zenvatia.whatsfake.service.action.REMOVE";

    private static final String EXTRA_MESSAGE = "com.zenvatia.whatsfake.service.extra.MESSAGE";
    private static final String EXTRA_MESSAGES = "com.zenvatia.whatsfake.service.extra.MESSAGES";

    public ConversationIntentService() {
        super("ConversationIntentService");
    }

    /**
     * Inserts a new message, or updates it when it already has an id.
     */
    public static void startAdd(Context context, Message2 message) {
        Intent intent = new Intent(context, ConversationIntentService.class);
        intent.setAction(ACTION_ADD);
        // The message goes in as a Parcelable, so the service works on the copy rebuilt from the
        // Intent, not the caller's object.
        intent.putExtra(EXTRA_MESSAGE, message);
        context.startService(intent);
    }

    public static void startUpdate(Context context, ArrayList<Message2> messages) {
        Intent intent = new Intent(context, ConversationIntentService.class);
        intent.setAction(ACTION_UPDATE);
        // The whole list is parcelled into one Intent, so the update runs as a single queued job.
        intent.putParcelableArrayListExtra(EXTRA_MESSAGES, messages);
        context.startService(intent);
    }

    public static void startRemove(Context context, ArrayList<Message2> messages) {
        Intent intent = new Intent(context, ConversationIntentService.class);
        intent.setAction(ACTION_REMOVE);
        intent.putParcelableArrayListExtra(EXTRA_MESSAGES, messages);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The platform may pass a null intent; it is ignored rather than dereferenced.
        if (intent == null) return;
        DatabaseManager databaseManager = DatabaseManager.getInstance(getApplicationContext());
        if (ACTION_ADD.equals(intent.getAction())) {
            Message2 message = intent.getParcelableExtra(EXTRA_MESSAGE);
            databaseManager.saveConversation(message);
        } else if (ACTION_UPDATE.equals(intent.getAction())) {
            // A missing list extra yields null, which skips the update rather than failing.
            ArrayList<Message2> messages = intent.getParcelableArrayListExtra(EXTRA_MESSAGES);
            // updateConversations writes each message's current values back to its row.
            if (messages != null) databaseManager.updateConversations(messages);
        } else if (ACTION_REMOVE.equals(intent.getAction())) {
            ArrayList<Message2> messages = intent.getParcelableArrayListExtra(EXTRA_MESSAGES);
            // deleteConversations removes the given messages by their conversation id.
            if (messages != null) databaseManager.deleteConversations(messages);
        }
    }
}
