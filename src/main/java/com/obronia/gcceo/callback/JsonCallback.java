/*
 * Response converter for the networking library that reads the whole body and parses it with Gson.
 */
package com.obronia.gcceo.callback;

import com.google.gson.Gson;
import com.obronia.okgo.callback.AbsCallback;

import okhttp3.Response;

/**
 * <p>返回JSON的请求回调：响应体由Gson解析为对象
 */
public abstract class JsonCallback<T> extends AbsCallback<T> {

    @SuppressWarnings("unchecked")
    @Override
    public T convertSuccess(Response response) throws Exception {
        // Parsing into Object.class yields Gson's generic maps, lists, strings and numbers, cast
        // to T unchecked.
        return (T) new Gson().fromJson(response.body().string(), Object.class);
    }
}
