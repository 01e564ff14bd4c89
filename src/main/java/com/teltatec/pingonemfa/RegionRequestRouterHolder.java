package com.teltatec.pingonemfa;

import android.content.Context;

public final class RegionRequestRouterHolder extends LazyHolder<Context, RegionRequestRouter> {

    /**
     * Builds the router with a ClientFactory, once per process.
     */
    public RegionRequestRouterHolder() {
        super(new ClientFactory());
    }
}
