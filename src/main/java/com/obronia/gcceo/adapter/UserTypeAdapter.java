/*
 * Shows price option strings with the same row binding as UserAddAdapter; it only passes the array
 * on to the parent.
 */
package com.obronia.gcceo.adapter;

import android.content.Context;

/**
 * <p>弹出框中的价格套餐列表（如“30/月”，不提供的为“暂不支持”），与类别列表相同
 */
public class UserTypeAdapter extends UserAddAdapter {

    public UserTypeAdapter(Context context, String[] prices) {
        super(context, prices);
    }
}
