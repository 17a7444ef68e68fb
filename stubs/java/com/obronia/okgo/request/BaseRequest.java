/*
 * Stand-in for the OkGo HTTP client (2.x API) that the app uses under the renamed package com.obronia.okgo;
 * no registry serves it. Only the members the app calls; the real work is handed to okhttp3.
 */
package com.obronia.okgo.request;

import com.obronia.okgo.OkGo;
import com.obronia.okgo.callback.AbsCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public abstract class BaseRequest {

    protected final String url;

    protected BaseRequest(String url) {
        this.url = url;
    }

    protected abstract Request generateRequest();

    /**
     * Sends the request; onBefore runs at once, onSuccess or onError later on the main thread.
     */
    public <T> void execute(final AbsCallback<T> callback) {
        callback.onBefore(this);
        final Request request;
        try {
            request = generateRequest();
        } catch (RuntimeException e) {
            OkGo.runOnMain(() -> callback.onError(null, null, e));
            return;
        }
        OkGo.getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                OkGo.runOnMain(() -> callback.onError(call, null, e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    T t = callback.convertSuccess(response);
                    OkGo.runOnMain(() -> callback.onSuccess(t, call, response));
                } catch (Exception e) {
                    OkGo.runOnMain(() -> callback.onError(call, response, e));
                } finally {
                    response.close();
                }
            }
        });
    }
}
