/*
 * Singleton client bound to the Canadian region: requests use Endpoints.CA and replies are
 * verified for Region.CANADA.
 */
package com.teltatec.pingonemfa;

public final class CanadaApiClient extends ApiClient {

    public static final CanadaApiClient INSTANCE = new CanadaApiClient();

    @Override
    public final Endpoints getEndpoints() {
        return Endpoints.CA;
    }

    @Override
    public final Region getRegion() {
        return Region.CANADA;
    }
}
