/*
 * Generic list adapter over a caller-supplied List: subclasses give an item layout id and fill one
 * row in bindViewDatas. getView inflates a row only when no recycled view is passed and keeps a
 * ViewHolder in the row's tag. The holder caches child views by id, so each lookup searches the
 * row tree once.
 */
package com.obronia.gcceo.base;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * <p>列表适配器基类：子类只需给出条目布局并绑定数据
 */
public abstract class SuperBaseAdapter<T> extends BaseAdapter {

    protected Context context;
    private List<T> listData;

    public SuperBaseAdapter(Context context, List<T> listData) {
        this.context = context;
        // The list is held by reference, and the adapter reads it directly on each call.
        this.listData = listData;
    }

    protected abstract int getLayoutId();

    protected abstract void bindViewDatas(ViewHolder viewHolder, T data, int position);

    public List<T> getListData() {
        return listData;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return listData == null ? 0 : listData.size();
    }

    @Override
    public T getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay with items that move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A recycled row already carries the holder set in its tag when it was first inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(getLayoutId(), parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Runs for new and recycled rows alike, so bindViewDatas must set every view it uses.
        bindViewDatas(viewHolder, getItem(position), position);
        return convertView;
    }

    public static class ViewHolder {
        private final View convertView;
        private final SparseArray<View> views = new SparseArray<>();

        public ViewHolder(View convertView) {
            this.convertView = convertView;
        }

        @SuppressWarnings("unchecked")
        public <V extends View> V getView(int viewId) {
            View v = views.get(viewId);
            // Only a miss searches the tree, and the result is stored even if null.
            if (v == null) {
                v = convertView.findViewById(viewId);
                views.put(viewId, v);
            }
            // Unchecked cast: V must match the view's real class, or the caller gets a
            // ClassCastException.
            return (V) v;
        }
    }
}
