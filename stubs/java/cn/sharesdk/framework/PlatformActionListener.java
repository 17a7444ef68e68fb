/*
 * Stand-in for ShareSDK with its OnekeyShare panel (MobTech, 2.x API), outside code that can't be had here.
 * It hands the title, text and link to Android's own share intent (ACTION_SEND chooser) and reports to the
 * listener: completed once the user picks an app, failed when no share screen can be started. Only the members
 * the app calls.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {

    void onComplete(Platform platform, int action, HashMap<String, Object> res);

    void onError(Platform platform, int action, Throwable throwable);

    void onCancel(Platform platform, int action);
}
