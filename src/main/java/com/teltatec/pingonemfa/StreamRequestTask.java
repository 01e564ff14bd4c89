/*
 * Passes an in-memory byte stream to ApiClient.uploadLogs for the given URL and reports the result
 * to the callback. Assign callback and context before run.
 */
package com.teltatec.pingonemfa;

import android.content.Context;
import android.util.Pair;

import java.io.ByteArrayOutputStream;

import javax.net.ssl.HttpsURLConnection;

public final class StreamRequestTask implements Runnable {

    public final ApiClient client;
    public final String url;
    public final ByteArrayOutputStream output;

    public ResponseCallback callback;
    public Context context;

    public StreamRequestTask(ApiClient client, String url, ByteArrayOutputStream output) {
        this.client = client;
        this.url = url;
        this.output = output;
    }

    @Override
    public final void run() {
        try {
            Pair<Integer, String> response = client.uploadLogs(context, url, output, callback);
            // A null pair ends the task without calling the callback.
            if (response == null) return;
            if (response.first != null && (response.first.equals(HttpsURLConnection.HTTP_OK) || response.first.equals(HttpsURLConnection.HTTP_CREATED))) {
                callback.onSuccess(response.second);
            } else {
                // A null status falls back to HTTP_INTERNAL_ERROR through
                // ObjectUtils.defaultIfNull, so onError receives 500. A 404 passes through as
                // onError(404, body).
                callback.onError(ObjectUtils.defaultIfNull(response.first, HttpsURLConnection.HTTP_INTERNAL_ERROR), response.second);
            }
        } catch (Exception e) {
            ApiClient.LOG.error("flow=[HTTPS_COMMUNICATION] message=\"exception in SDK\"", e);
            callback.onException(e);
        }
    }

}
