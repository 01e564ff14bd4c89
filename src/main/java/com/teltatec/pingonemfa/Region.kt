package com.teltatec.pingonemfa

/**
 * The data centers the SDK talks to. The order matters: callers index regions by ordinal.
 */
enum class Region {
    NORTH_AMERICA, EUROPE, CANADA, AUSTRALIA
}
