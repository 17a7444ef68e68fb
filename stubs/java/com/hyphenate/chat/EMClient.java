/*
 * Stand-in for the Hyphenate (Easemob) IM SDK, a sign-in and messaging service that can't be had here.
 * Plain: it keeps accounts and the signed-in user in memory and does not authenticate, so that the app's
 * login, registration and logout run. Only the members the app calls.
 */
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;
import com.hyphenate.exceptions.HyphenateException;

import java.util.HashSet;
import java.util.Set;

public class EMClient {

    /** Error code for an account that exists already. */
    public static final int USER_ALREADY_EXIST = 203;

    private static final EMClient INSTANCE = new EMClient();

    private final Set<String> accounts = new HashSet<>();
    private final EMChatManager chatManager = new EMChatManager();
    private String currentUser;

    public static EMClient getInstance() {
        return INSTANCE;
    }

    public synchronized void createAccount(String userName, String password) throws HyphenateException {
        if (!accounts.add(userName)) {
            throw new HyphenateException(USER_ALREADY_EXIST, "user already exist");
        }
    }

    public void login(String userName, String password, EMCallBack callback) {
        currentUser = userName;
        callback.onSuccess();
    }

    public void logout(boolean unbindToken, EMCallBack callback) {
        currentUser = null;
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public String getCurrentUser() {
        return currentUser;
    }

    public EMChatManager chatManager() {
        return chatManager;
    }
}
