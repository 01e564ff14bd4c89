package com.teltatec.pingonemfa;

import android.content.Context;

public final class DefaultRetryPolicy extends LazyHolder<Context, RegionRequestRouter> {

    /**
     * Builds the router with a ClientFactory, once per process.
     */
    public DefaultRetryPolicy() {
        super(new ClientFactory());
    }
}
