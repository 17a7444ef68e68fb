/*
 * Lists the given strings as popup rows, setting each one into the row's tv_popItem.
 */
package com.obronia.gcceo.adapter;

import android.content.Context;
import android.widget.TextView;

import com.obronia.gcceo.R;
import com.obronia.gcceo.base.SuperBaseAdapter;

import java.util.Arrays;

/**
 * <p>弹出框中的类别列表
 */
public class UserAddAdapter extends SuperBaseAdapter<String> {

    public UserAddAdapter(Context context, String[] items) {
        // Arrays.asList wraps the array without copying, so the list has a fixed size and follows
        // later writes to the array.
        super(context, Arrays.asList(items));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_item_pop_list;
    }

    @Override
    protected void bindViewDatas(ViewHolder viewHolder, String data, int position) {
        TextView item = viewHolder.getView(R.id.tv_popItem);
        item.setText(data);
    }
}
