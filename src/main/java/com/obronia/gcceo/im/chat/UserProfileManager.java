/*
 * Keeps the chat client's current user id in a field, read on demand from the client.
 */
package com.obronia.gcceo.im.chat;

import com.hyphenate.chat.EMClient;

/**
 * <p>环信当前用户资料
 */
public class UserProfileManager {

    private String currentUserNick;

    /**
     * 取得当前登录用户的资料
     */
    public void asyncGetCurrentUserInfo() {
        currentUserNick = EMClient.getInstance().getCurrentUser();
    }
}
