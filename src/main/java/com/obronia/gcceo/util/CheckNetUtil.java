/*
 * Reports whether the device has a connected active network, using the context given at
 * construction.
 */
package com.obronia.gcceo.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * <p>网络检查
 */
public class CheckNetUtil {

    private Context context;

    public CheckNetUtil(Context context) {
        this.context = context;
    }

    /**
     * @return 当前是否有可用网络
     */
    public boolean checkNet() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
