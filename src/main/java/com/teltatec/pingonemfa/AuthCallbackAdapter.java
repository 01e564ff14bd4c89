package com.teltatec.pingonemfa;

import com.teltatec.pingidsdkv2.PingOneSDKError;

import java.util.ArrayList;

import kotlin.Pair;

/**
 * Auth callback adapter providing an easier callback
 */
public abstract class AuthCallbackAdapter implements ResponseCallback {

    /**
     * Triggred when callback completes
     * @param responses list of results, each with the region that answered
     * @param errors array of errors
     */
    public abstract void onResult(ArrayList<Pair<Region, String>> responses, PingOneSDKError... errors);

    /**
     * The default handlers ignore exceptions, successes and error codes, so subclasses need only
     * implement onResult.
     */
    @Override
    public void onException(final Throwable error) {}

    @Override
    public void onSuccess(final String requestType) {
        // no op
    }

    @Override
    public void onError(final int code, final String requestType) {
        // no op
    }
}
