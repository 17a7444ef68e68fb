/*
 * Stand-in for the OkGo HTTP client (2.x API) that the app uses under the renamed package com.obronia.okgo;
 * no registry serves it. Only the members the app calls; the real work is handed to okhttp3.
 */
package com.obronia.okgo.callback;

import com.obronia.okgo.request.BaseRequest;

import okhttp3.Call;
import okhttp3.Response;

public abstract class AbsCallback<T> {

    public void onBefore(BaseRequest request) {
    }

    /** Turns the response into the result, on the network thread. */
    public abstract T convertSuccess(Response response) throws Exception;

    public abstract void onSuccess(T t, Call call, Response response);

    public void onError(Call call, Response response, Exception e) {
        if (e != null) {
            e.printStackTrace();
        }
    }

    public void downloadProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
    }
}
