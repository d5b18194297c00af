/*
 * Turns a response body into one field. The body is parsed as a JSON object, and the value under
 * the key given at construction is read as a string and handed to onSuccess. A body that is not an
 * object, or that lacks the key, shows the shared JSON error toast and then calls onParseError,
 * which does nothing unless overridden.
 */
package com.pelralia.mall.api;

import android.content.Context;
import android.support.annotation.NonNull;

import com.pelralia.mall.R;
import com.pelralia.mall.view.ToastUtil;
import com.zhy.http.okhttp.callback.StringCallback;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;

public abstract class JsonFieldCallback extends StringCallback {

    Context context;
    String key;

    public JsonFieldCallback(Context context, String key) {
        this.context = context;
        this.key = key;
    }

    public abstract void onSuccess(String data);

    /** 解析异常时调用 */
    public void onParseError() {
    }

    @Override
    public void onError(@NonNull Call call, @NonNull Exception e, int i) {
        // Skips the toast for calls cancelled through a tag in ApiService, so only real failures
        // are shown.
        if (!call.isCanceled()) {
            ToastUtil.show(context, e.getMessage());
        }
    }

    @Override
    public void onResponse(String s, int i) {
        try {
            JSONObject object = new JSONObject(s);
            // getString throws when the key is absent, which leads to the error toast below. A
            // nested object or array is passed on as its JSON text.
            String data = object.getString(key);
            onSuccess(data);
        } catch (JSONException e) {
            ToastUtil.show(context, context.getString(R.string.error_json));
            onParseError();
        }
    }
}
