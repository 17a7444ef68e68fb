/*
 * Stand-in for the OkGo HTTP client (2.x API) that the app uses under the renamed package com.obronia.okgo;
 * no registry serves it. Only the members the app calls; the real work is handed to okhttp3.
 */
package com.obronia.okgo;

import android.os.Handler;
import android.os.Looper;

import com.obronia.okgo.request.GetRequest;
import com.obronia.okgo.request.PostRequest;

import okhttp3.OkHttpClient;

public class OkGo {

    private static OkHttpClient client;
    private static Handler delivery;

    public static <T> PostRequest<T> post(String url) {
        return new PostRequest<>(url);
    }

    public static GetRequest get(String url) {
        return new GetRequest(url);
    }

    public static synchronized OkHttpClient getOkHttpClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    /** Runs the callback on the main thread. */
    public static synchronized void runOnMain(Runnable runnable) {
        if (delivery == null) {
            delivery = new Handler(Looper.getMainLooper());
        }
        delivery.post(runnable);
    }
}
