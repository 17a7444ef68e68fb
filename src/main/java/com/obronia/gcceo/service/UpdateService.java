/*
 * Bound service whose binder downloads an installer package with the networking library and then
 * asks the system to open it for installation. A client binds, receives the DownloadBinder from
 * onBind and calls startDownLoad with a URL; progress is reported only through short toasts.
 */
package com.obronia.gcceo.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import com.obronia.gcceo.api.MApplication;
import com.obronia.gcceo.util.ToastUtil;
import com.obronia.okgo.OkGo;
import com.obronia.okgo.callback.FileCallback;
import com.obronia.okgo.utils.OkLogger;

import java.io.File;

import okhttp3.Call;
import okhttp3.Response;

/**
 * <p>新版本安装包下载服务：下载到MApplication.filePath后打开安装界面
 */
public class UpdateService extends Service {

    /**
     * One binder per service instance, returned to every client that binds.
     */
    private DownloadBinder mBinder = new DownloadBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class DownloadBinder extends Binder {

        /**
         * 开始下载安装包
         */
        public void startDownLoad(String apkUrl) {
            ToastUtil.showMessage(UpdateService.this, "新版本开始下载");
            // The target is always update.apk under MApplication.filePath, so each download uses
            // the same path.
            OkGo.get(apkUrl).execute(new FileCallback(MApplication.filePath, "update.apk") {
                @Override
                public void onSuccess(File file, Call call, Response response) {
                    OkLogger.e("----文件下载完成----" + file);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    // Required because the activity is started from a Service rather than an
                    // Activity context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }

                @Override
                public void onError(Call call, Response response, Exception e) {
                    // The parent handler runs first, then the user sees a failure toast.
                    super.onError(call, response, e);
                    ToastUtil.showMessage(UpdateService.this, "软件下载失败！");
                }
            });
        }
    }
}
