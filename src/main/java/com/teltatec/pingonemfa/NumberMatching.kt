/*
 * Mutable holder for one optional integer, null when no number is set.
 */
package com.teltatec.pingonemfa

data class NumberMatching(var number: Int? = null)
