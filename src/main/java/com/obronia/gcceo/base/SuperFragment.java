/*
 * Fragment counterpart of SuperActivity: onCreateView gathers the host activity and helpers,
 * inflates the layout into view and runs the same four hooks before returning it. Opening screens
 * reuses SuperActivity.newIntent with the host activity as context.
 */
package com.obronia.gcceo.base;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obronia.gcceo.util.CheckNetUtil;
import com.obronia.gcceo.util.DialogUtil;

/**
 * <p>所有碎片的基类：依次设置布局、初始化数据、初始化控件、处理逻辑、设置监听
 */
public abstract class SuperFragment extends Fragment {

    protected Activity activity;
    protected View view;
    protected Intent intent;
    protected CheckNetUtil checkNet;
    protected DialogUtil dialogUtil;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs on each view creation, so these fields are refreshed if the view is recreated.
        activity = getActivity();
        checkNet = new CheckNetUtil(activity);
        dialogUtil = new DialogUtil(activity);
        // attachToRoot is false because the fragment framework adds the returned view itself.
        view = inflater.inflate(getLayoutId(), container, false);
        // Hooks run before the view is in the activity's hierarchy, so they must find children
        // through view.
        initData();
        initView();
        initCodeLogic();
        setListener();
        return view;
    }

    protected abstract int getLayoutId();

    protected void initData() {
    }

    protected void initView() {
    }

    protected void initCodeLogic() {
    }

    protected void setListener() {
    }

    public void startActivity(Class<?> cls, Bundle extras) {
        startActivity(SuperActivity.newIntent(activity, cls, extras));
    }

    /**
     * 结果返回到本碎片的onActivityResult
     */
    public void startActivityForResult(Class<?> cls, Bundle extras, int requestCode) {
        startActivityForResult(SuperActivity.newIntent(activity, cls, extras), requestCode);
    }

    /**
     * 关闭所在的界面
     */
    public void finishActivity() {
        // No transition animation or result is set.
        activity.finish();
    }
}
