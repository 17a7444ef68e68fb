/*
 * Stand-in for the Hyphenate (Easemob) IM SDK, a sign-in and messaging service that can't be had here.
 * Plain: the base of a message's content. Only the members the app calls.
 */
package com.hyphenate.chat;

public abstract class EMMessageBody {
}
