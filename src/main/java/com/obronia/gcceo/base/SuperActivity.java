/*
 * Base for screens: onCreate sets up shared helpers, inflates the layout from getLayoutId and then
 * calls four hooks in a fixed order that subclasses override. It also wraps opening other screens
 * with optional extras, and closing with or without a result.
 */
package com.obronia.gcceo.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obronia.gcceo.util.CheckNetUtil;
import com.obronia.gcceo.util.DialogUtil;

/**
 * <p>所有界面的基类：依次设置布局、初始化数据、初始化控件、处理逻辑、设置监听
 */
public abstract class SuperActivity extends Activity {

    protected Activity activity;
    protected Intent intent;
    protected CheckNetUtil checkNet;
    protected DialogUtil dialogUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Helpers are created before the layout and hooks, so any hook can use checkNet and
        // dialogUtil.
        activity = this;
        checkNet = new CheckNetUtil(this);
        dialogUtil = new DialogUtil(this);
        // The content view is set before the hooks, so initView can look up views.
        setContentView(getLayoutId());
        initData();
        initView();
        initCodeLogic();
        setListener();
    }

    /**
     * 布局文件
     */
    protected abstract int getLayoutId();

    /**
     * 初始化数据
     */
    protected void initData() {
    }

    /**
     * 初始化控件
     */
    protected void initView() {
    }

    /**
     * 处理逻辑
     */
    protected void initCodeLogic() {
    }

    /**
     * 设置监听
     */
    protected void setListener() {
    }

    /**
     * 打开界面
     */
    public void startActivity(Class<?> cls, Bundle extras) {
        startActivity(newIntent(this, cls, extras));
    }

    /**
     * 打开界面并等待返回结果
     */
    public void startActivityForResult(Class<?> cls, Bundle extras, int requestCode) {
        startActivityForResult(newIntent(this, cls, extras), requestCode);
    }

    /**
     * 打开cls界面的Intent，附带extras（本类与SuperFragment共用）
     */
    static Intent newIntent(Context context, Class<?> cls, Bundle extras) {
        // Package-private so SuperFragment in the same package builds the same Intent; a null
        // extras adds nothing.
        Intent i = new Intent(context, cls);
        if (extras != null) {
            i.putExtras(extras);
        }
        return i;
    }

    /**
     * 关闭界面（返回）
     */
    public void activityFinish() {
        finish();
        // Runs right after finish so the closing screen slides out to the right.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    /**
     * 返回结果并关闭界面
     */
    public void activityFinishForResult(Bundle extras) {
        Intent i = new Intent();
        if (extras != null) {
            i.putExtras(extras);
        }
        // RESULT_OK is always sent, with an empty Intent when extras is null.
        setResult(RESULT_OK, i);
        activityFinish();
    }

    /**
     * 返回结果并关闭界面
     */
    public void finishActivityForResult(Bundle extras) {
        // Behaves exactly like activityFinishForResult.
        activityFinishForResult(extras);
    }

    /**
     * 打开下一个界面后关闭本界面
     */
    public void finishActivity() {
        // Unlike activityFinish, no slide transition is set.
        finish();
    }
}
