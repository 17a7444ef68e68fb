/*
 * Process-wide singleton that keeps the signed-in chat user's name and one UserProfileManager, and
 * signs the user out of the chat client.
 */
package com.obronia.gcceo.im.chat;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;

/**
 * <p>环信帮助类：当前用户与退出登录
 */
public class DemoHelper {

    private static DemoHelper instance;

    private final UserProfileManager userProfileManager = new UserProfileManager();
    private String currentUserName;

    /**
     * Synchronized so concurrent first calls still create only one instance.
     */
    public static synchronized DemoHelper getInstance() {
        if (instance == null) {
            instance = new DemoHelper();
        }
        return instance;
    }

    public void setCurrentUserName(String userName) {
        currentUserName = userName;
    }

    public UserProfileManager getUserProfileManager() {
        return userProfileManager;
    }

    /**
     * 退出环信登录
     */
    public void logout(boolean unbindDeviceToken, EMCallBack callback) {
        // Cleared before the client call, so the name is gone whatever the logout outcome.
        currentUserName = null;
        EMClient.getInstance().logout(unbindDeviceToken, callback);
    }
}
