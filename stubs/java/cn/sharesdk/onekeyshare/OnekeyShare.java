/*
 * Stand-in for ShareSDK with its OnekeyShare panel (MobTech, 2.x API), outside code that can't be had here.
 * It hands the title, text and link to Android's own share intent (ACTION_SEND chooser) and reports to the
 * listener: completed once the user picks an app, failed when no share screen can be started. Only the members
 * the app calls.
 */
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.os.Build;

import cn.sharesdk.framework.PlatformActionListener;

import java.util.HashMap;

public class OnekeyShare {

    /** ShareSDK's Platform.ACTION_SHARE, the action reported to the listener */
    private static final int ACTION_SHARE = 9;
    /** Broadcast that the chooser sends back once the user has picked an app; one action per share */
    private static final String ACTION_CHOSEN = "cn.sharesdk.onekeyshare.CHOSEN.";
    private static int shares;

    private String title;
    private String text;
    private String url;
    private PlatformActionListener callback;

    /** The system share has no single sign-on to switch off. */
    public void disableSSOWhenAuthorize() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** The system share sends text only, so the image link is not passed on. */
    public void setImageUrl(String imageUrl) {
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    /** Opens the system share chooser with the title as subject and the text and link as text. */
    public void show(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        send.putExtra(Intent.EXTRA_TEXT, url == null || url.equals(text) ? text : text + "\n" + url);
        Intent chooser = callback == null ? Intent.createChooser(send, title)
                : Intent.createChooser(send, title, chosenSender(context, callback));
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            if (callback != null) {
                callback.onError(null, ACTION_SHARE, e);
            }
        }
    }

    /** Told by the chooser which app the user picked: the share is then reported complete. */
    private static IntentSender chosenSender(Context context, final PlatformActionListener listener) {
        final Context app = context.getApplicationContext();
        String action = ACTION_CHOSEN + (++shares);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                app.unregisterReceiver(this);
                listener.onComplete(null, ACTION_SHARE, new HashMap<String, Object>());
            }
        };
        if (Build.VERSION.SDK_INT >= 33) {
            app.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(receiver, new IntentFilter(action));
        }
        Intent chosen = new Intent(action).setPackage(app.getPackageName());
        return PendingIntent.getBroadcast(app, 0, chosen, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE)
                .getIntentSender();
    }
}
