package com.teltatec.pingidsdkv2

/**
 * The geography an application is configured for; each maps to the [com.teltatec.pingonemfa.Region]
 * of the same name.
 */
enum class PingOneGeo {
    NORTH_AMERICA, EUROPE, CANADA, AUSTRALIA
}
