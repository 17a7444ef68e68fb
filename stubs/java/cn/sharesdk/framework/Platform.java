/*
 * Stand-in for ShareSDK with its OnekeyShare panel (MobTech, 2.x API), outside code that can't be had here.
 * It hands the title, text and link to Android's own share intent (ACTION_SEND chooser) and reports to the
 * listener: completed once the user picks an app, failed when no share screen can be started. Only the members
 * the app calls.
 */
package cn.sharesdk.framework;

/** The platform shared to; the system chooser does not tell which, so listeners get null. */
public abstract class Platform {
}
