/*
 * Singleton client bound to the European region: requests use Endpoints.EU and replies are
 * verified for Region.EUROPE.
 */
package com.teltatec.pingonemfa;

public final class EuropeApiClient extends ApiClient {

    public static final EuropeApiClient INSTANCE = new EuropeApiClient();

    @Override
    public final Endpoints getEndpoints() {
        return Endpoints.EU;
    }

    @Override
    public final Region getRegion() {
        return Region.EUROPE;
    }
}
