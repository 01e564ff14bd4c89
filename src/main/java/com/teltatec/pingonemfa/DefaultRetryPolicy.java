package com.teltatec.pingonemfa;

public final class DefaultRetryPolicy extends ConfigProvider {

    /**
     * Uses the shared DefaultRetryPolicyConfig.INSTANCE.
     */
    public DefaultRetryPolicy() {
        super(DefaultRetryPolicyConfig.INSTANCE);
    }
}
