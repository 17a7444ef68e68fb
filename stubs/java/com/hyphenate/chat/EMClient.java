/*
 * Stand-in for the Hyphenate (Easemob) IM SDK, a sign-in and messaging service that can't be had here.
 * Plain: it keeps the accounts it created, with their passwords, and the signed-in user in memory, and
 * refuses a wrong password for such an account, so that the app's login, registration and logout run.
 * Only the members the app calls.
 */
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;
import com.hyphenate.exceptions.HyphenateException;

import java.util.HashMap;
import java.util.Map;

public class EMClient {

    /** Error code for an account that exists already. */
    public static final int USER_ALREADY_EXIST = 203;
    /** Error code for a wrong password. */
    public static final int USER_AUTHENTICATION_FAILED = 202;

    private static final EMClient INSTANCE = new EMClient();

    private final Map<String, String> accounts = new HashMap<>();
    private final EMChatManager chatManager = new EMChatManager();
    private String currentUser;

    public static EMClient getInstance() {
        return INSTANCE;
    }

    public synchronized void createAccount(String userName, String password) throws HyphenateException {
        if (accounts.putIfAbsent(userName, password) != null) {
            throw new HyphenateException(USER_ALREADY_EXIST, "user already exist");
        }
    }

    public void login(String userName, String password, EMCallBack callback) {
        String known;
        synchronized (this) {
            known = accounts.get(userName);
        }
        if (known != null && !known.equals(password)) {
            callback.onError(USER_AUTHENTICATION_FAILED, "invalid password");
            return;
        }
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
