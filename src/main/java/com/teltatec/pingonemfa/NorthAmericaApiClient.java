/*
 * Singleton client bound to the North American region: requests use Endpoints.NA and replies are
 * verified for Region.NORTH_AMERICA.
 */
package com.teltatec.pingonemfa;

public final class NorthAmericaApiClient extends ApiClient {

    public static final NorthAmericaApiClient INSTANCE = new NorthAmericaApiClient();

    @Override
    public final Endpoints getEndpoints() {
        return Endpoints.NA;
    }

    @Override
    public final Region getRegion() {
        return Region.NORTH_AMERICA;
    }
}
