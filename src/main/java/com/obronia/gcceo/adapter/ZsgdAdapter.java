/*
 * Reuses FjqyAdapter's row binding; the unchecked cast lets callers pass a list of any ZmqyModel
 * subtype, which the parent then handles as a List<ZmqyModel>.
 */
package com.obronia.gcceo.adapter;

import android.content.Context;

import com.obronia.gcceo.model.ZmqyModel;

import java.util.List;

/**
 * <p>附近施工队适配器：与附近企业相同（施工队数据也是企业资料）
 */
public class ZsgdAdapter extends FjqyAdapter {

    @SuppressWarnings("unchecked")
    public ZsgdAdapter(Context context, List<? extends ZmqyModel> listData) {
        super(context, (List<ZmqyModel>) listData);
    }
}
