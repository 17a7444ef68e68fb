/*
 * Stand-in for the OkGo HTTP client (2.x API) that the app uses under the renamed package com.obronia.okgo;
 * no registry serves it. Only the members the app calls; the real work is handed to okhttp3.
 */
package com.obronia.okgo.utils;

import android.util.Log;

public class OkLogger {

    public static void e(String msg) {
        Log.e("OkGo", msg);
    }
}
