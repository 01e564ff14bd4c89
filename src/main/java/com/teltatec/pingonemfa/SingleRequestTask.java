/*
 * Sends one BaseRequest through ApiClient and routes the status to the callback. 200 and 201 go to
 * onSuccess, 417 goes to onPending and any other status goes to onError. Any exception, including
 * one thrown by a callback, goes to onException. Set request, callback and context before run.
 */
package com.teltatec.pingonemfa;

import android.content.Context;
import android.util.Pair;

import javax.net.ssl.HttpsURLConnection;

public final class SingleRequestTask implements Runnable {

    public final ApiClient client;

    public BaseRequest request;
    public ResponseCallback callback;
    public Context context;

    public SingleRequestTask(ApiClient client) {
        this.client = client;
    }

    @SuppressWarnings("AssignmentOrReturnOfFieldWithMutableType")
    @Override
    public final void run() {
        try {
            Pair<Integer, String> response = client.sendRequest(context, request);
            // A null status fails unboxing here, and the resulting NullPointerException lands in
            // the catch and reaches onException.
            switch (response.first) { /* status code */
                case HttpsURLConnection.HTTP_CREATED:
                case HttpsURLConnection.HTTP_OK:
                    callback.onSuccess(response.second); // body
                    break;
                case 417:
                    callback.onPending(response.second); // body
                    break;
                default:
                    callback.onError(response.first, response.second); // statusCode and body
            }
        } catch (Exception e) {
            ApiClient.LOG.error("flow=[HTTPS_COMMUNICATION] region={}",
                    client.getRegion(),
                    e);
            callback.onException(e);
        }
        // Runs after both success and failure, so a pairing request clears blockingPending
        // whatever its result.
        if (client.blockingPending && request instanceof PairingRequest) {
            client.blockingPending = false;
        }
    }

}
