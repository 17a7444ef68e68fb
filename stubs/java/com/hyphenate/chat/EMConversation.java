/*
 * Stand-in for the Hyphenate (Easemob) IM SDK, a sign-in and messaging service that can't be had here.
 * Plain: a conversation holds its messages in memory. Only the members the app calls.
 */
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {

    private final List<EMMessage> messages = new ArrayList<>();

    void add(EMMessage message) {
        messages.add(message);
    }

    public List<EMMessage> getAllMessages() {
        return new ArrayList<>(messages);
    }
}
