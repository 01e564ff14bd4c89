/*
 * Singleton client bound to the Australian region: requests use Endpoints.AU and replies are
 * verified for Region.AUSTRALIA.
 */
package com.teltatec.pingonemfa;

public final class AustraliaApiClient extends ApiClient {

    public static final AustraliaApiClient INSTANCE = new AustraliaApiClient();

    @Override
    public final Endpoints getEndpoints() {
        return Endpoints.AU;
    }

    @Override
    public final Region getRegion() {
        return Region.AUSTRALIA;
    }
}
