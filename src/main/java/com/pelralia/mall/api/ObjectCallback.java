/*
 * Parses a response body into one dataClass object with fastjson and passes it to onSuccess,
 * mirroring ListCallback except that it reads an object rather than an array. Exceptions from
 * parsing or from onSuccess are logged, shown as a JSON error toast and reported through
 * onParseError. Errors on cancelled calls are dropped silently.
 */
package com.pelralia.mall.api;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.pelralia.mall.R;
import com.pelralia.mall.view.ToastUtil;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

public abstract class ObjectCallback<T> extends StringCallback {

    Class<T> dataClass;
    private Context context;

    public ObjectCallback(Context context, Class<T> dataClass) {
        this.context = context;
        this.dataClass = dataClass;
    }

    public abstract void onSuccess(T response);

    /** 解析异常时调用 */
    public void onParseError() {
    }

    @Override
    public void onError(@NonNull Call call, @NonNull Exception e, int i) {
        if (!call.isCanceled()) {
            ToastUtil.show(context, e.getMessage());
        }
    }

    @Override
    public void onResponse(String s, int i) {
        try {
            // The class given at construction stands in for the erased T, so fastjson knows which
            // type to build.
            T data = JSON.parseObject(s, dataClass);
            onSuccess(data);
        } catch (Exception e) {
            Log.d("mall", String.valueOf(e.getLocalizedMessage()));
            ToastUtil.show(context, context.getString(R.string.error_json));
            onParseError();
        }
    }
}
