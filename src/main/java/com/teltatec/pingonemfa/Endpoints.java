package com.teltatec.pingonemfa;

/**
 * The MFA service of each region. No address is built in: a region's base URL is read from the
 * JVM system property "pingone.mfa.baseUrl." followed by the constant's name (for example
 * pingone.mfa.baseUrl.NA=https://localhost:8443/NA), once, when this enum is first used.
 */
public enum Endpoints {
    NA, EU, CA, AU;

    public final String baseUrl = System.getProperty("pingone.mfa.baseUrl." + name());

    /** The server's code for the region, as in RegionUtils.regionFromServerValue. */
    public final String region = name();
}
