/*
 * Stand-in for the Hyphenate (Easemob) IM SDK, a sign-in and messaging service that can't be had here.
 * Plain: a text message from the signed-in user to another user. Only the members the app calls.
 */
package com.hyphenate.chat;

public class EMMessage {

    private final String from;
    private final String to;
    private final EMMessageBody body;

    private EMMessage(String from, String to, EMMessageBody body) {
        this.from = from;
        this.to = to;
        this.body = body;
    }

    public static EMMessage createTxtSendMessage(String content, String userName) {
        return new EMMessage(EMClient.getInstance().getCurrentUser(), userName, new EMTextMessageBody(content));
    }

    public String getFrom() {
        return from;
    }

    String getTo() {
        return to;
    }

    public EMMessageBody getBody() {
        return body;
    }
}
