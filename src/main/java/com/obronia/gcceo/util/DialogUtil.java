/*
 * Per-activity dialog helper: one non-cancelable progress dialog whose message depends on the show
 * method called, and a prompt that opens wireless settings when there is no network. Each show
 * method replaces any dialog already held, and callers end it with closeDialog.
 */
package com.obronia.gcceo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * <p>等待对话框与无网络提示
 */
public class DialogUtil {

    private Activity activity;
    private ProgressDialog progressDialog;

    public DialogUtil(Activity activity) {
        this.activity = activity;
    }

    /**
     * 无网络时提示打开网络设置
     */
    public void showNetworkDialog() {
        // The cancel button has no listener, so it only dismisses the prompt.
        new AlertDialog.Builder(activity)
                .setTitle("网络不可用")
                .setMessage("当前没有可用的网络，是否进行设置？")
                .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    public void showSubmitDialog() {
        showProgress("数据提交中，请稍候...");
    }

    public void showLoadDialog() {
        showProgress("数据加载中，请稍候...");
    }

    public void showLoginDialog() {
        showProgress("用户登录中，请稍候...");
    }

    public void showUpdateDialog() {
        showProgress("正在检查更新，请稍候...");
    }

    public void showDownloadDialog() {
        showProgress("正在下载，请稍候...");
    }

    public void showLogoutDialog() {
        showProgress("用户退出中，请稍候...");
    }

    private void showProgress(String message) {
        // Dismisses a previous dialog first, so at most one is held and none is left behind.
        closeDialog();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(message);
        // Back cannot dismiss it, so closeDialog must be called when the work ends.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void closeDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cleared even if it was not showing, so repeated calls do nothing more.
        progressDialog = null;
    }
}
