// Stand-in for okhttputils' Callback (com.zhy.http.okhttp.callback): the steps of one request,
// each called on the main thread, and the parsing of the answer (called off it).
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * This Callback has no inProgress, unlike okhttputils' Callback, so upload and download progress
 * never arrives.
 */
public abstract class Callback<T> {

    /** Before the request is sent. */
    public void onBefore(Request request, int id) {
    }

    /** After onResponse or onError, whichever ran. */
    public void onAfter(int id) {
    }

    /** Turns a 2xx answer into the result; runs on okhttp's thread. */
    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    /** Network failure, cancelled call, non-2xx answer or failed parse. */
    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);
}
