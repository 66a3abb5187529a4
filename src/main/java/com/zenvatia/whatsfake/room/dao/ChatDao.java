package com.zenvatia.whatsfake.room.dao;

import android.arch.lifecycle.LiveData;

import com.zenvatia.whatsfake.model.ChatSession;
import com.zenvatia.whatsfake.room.entity.ChatDraft;
import com.zenvatia.whatsfake.room.entity.SyncRecord;

import java.util.List;

/**
 * Chats are read back as ChatSession. Writes take SyncRecord for chats and ChatDraft for messages.
 */
public interface ChatDao {

    public LiveData<List<ChatSession>> getChatSummaries();

    /**
     * The id is a boxed Long, unlike the long ids used by the other DAOs.
     */
    public LiveData<ChatSession> getLiveChatSummary(Long statusId);

    public LiveData<List<ChatSession>> getChatSummaryList();

    public ChatSession getChat(Long contactId);

    public ChatSession getFirstChat();

    public LiveData<ChatSession> getLiveFirstChat();

    /**
     * Returns a long from the insert.
     */
    long insertChat(SyncRecord syncRecord);

    long insertMessage(ChatDraft chat);

    public void updateMessage(ChatDraft chat);


    /**
     * Takes a whole list of ChatDraft messages in one call.
     */
    void deleteMessages(List<ChatDraft> chats);

    void deleteChat(SyncRecord chat);

    public void deleteMessage(ChatDraft chat);

    /**
     * Covers every message, with no filter argument.
     */
    public void deleteAllMessages();


    public void deleteAllChats();

}
