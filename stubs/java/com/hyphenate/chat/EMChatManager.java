/*
 * Stand-in for the Hyphenate (Easemob) IM SDK, a sign-in and messaging service that can't be had here.
 * Plain: it keeps the accounts it created, with their passwords, and the signed-in user in memory, and
 * refuses a wrong password for such an account, so that the app's login, registration and logout run.
 * Only the members the app calls.
 * Chat: a sent message is kept in memory in the conversation with its receiver; nothing is delivered.
 */
package com.hyphenate.chat;

import java.util.HashMap;
import java.util.Map;

public class EMChatManager {

    private final Map<String, EMConversation> conversations = new HashMap<>();

    public void loadAllConversations() {
    }

    /** The conversation with that user, or null before any message. */
    public synchronized EMConversation getConversation(String userName) {
        return conversations.get(userName);
    }

    public synchronized void sendMessage(EMMessage message) {
        EMConversation conversation = conversations.get(message.getTo());
        if (conversation == null) {
            conversation = new EMConversation();
            conversations.put(message.getTo(), conversation);
        }
        conversation.add(message);
    }
}
