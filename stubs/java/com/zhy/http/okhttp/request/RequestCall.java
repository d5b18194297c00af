// Stand-in for okhttputils' RequestCall (com.zhy.http.okhttp.request): sends one built request
// through okhttp and answers the callback on the main thread: onBefore, then onResponse or
// onError (any non-2xx answer is an error), then onAfter.
package com.zhy.http.okhttp.request;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class RequestCall {

    private final Request request;
    /**
     * The id is always 0, because these builders have no id(int). In okhttputils, the builder's id
     * reaches every callback.
     */
    private final int id = 0;

    public RequestCall(Request request) {
        this.request = request;
    }

    public <T> void execute(final Callback<T> callback) {
        final OkHttpUtils utils = OkHttpUtils.getInstance();
        utils.runOnMain(new Runnable() {
            @Override
            public void run() {
                callback.onBefore(request, id);
            }
        });
        utils.getOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendError(callback, call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (call.isCanceled()) {
                        sendError(callback, call, new IOException("Canceled"));
                    } else if (!response.isSuccessful()) {
                        // For a non-2xx answer, okhttputils builds the error from the status code
                        // alone. This stub prefers the body's message field.
                        sendError(callback, call, new IOException(errorMessage(response)));
                    } else {
                        sendResponse(callback, callback.parseNetworkResponse(response, id));
                    }
                } catch (Exception e) {
                    sendError(callback, call, e);
                } finally {
                    response.close();
                }
            }
        });
    }

    /** The server's "message" field when the body has one, else the HTTP status. */
    private static String errorMessage(Response response) {
        try {
            String message = new JSONObject(response.body().string()).optString("message");
            if (message.length() > 0) {
                return message;
            }
        } catch (Exception ignored) {
            // not JSON: fall back to the status
        }
        return "HTTP " + response.code() + " " + response.message();
    }

    private <T> void sendError(final Callback<T> callback, final Call call, final Exception e) {
        OkHttpUtils.getInstance().runOnMain(new Runnable() {
            @Override
            public void run() {
                callback.onError(call, e, id);
                callback.onAfter(id);
            }
        });
    }

    private <T> void sendResponse(final Callback<T> callback, final T result) {
        OkHttpUtils.getInstance().runOnMain(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(result, id);
                callback.onAfter(id);
            }
        });
    }
}
