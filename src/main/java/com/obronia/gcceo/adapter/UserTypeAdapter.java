package com.obronia.gcceo.adapter;

import android.content.Context;
import android.widget.TextView;

import com.obronia.gcceo.R;
import com.obronia.gcceo.base.SuperBaseAdapter;

import java.util.Arrays;

/**
 * <p>弹出框中的价格套餐列表（如“30/月”，不提供的为“暂不支持”）
 */
public class UserTypeAdapter extends SuperBaseAdapter<String> {

    public UserTypeAdapter(Context context, String[] prices) {
        super(context, Arrays.asList(prices));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_item_pop_list;
    }

    @Override
    protected void bindViewDatas(ViewHolder viewHolder, String data, int position) {
        TextView price = viewHolder.getView(R.id.tv_popItem);
        price.setText(data);
    }
}
