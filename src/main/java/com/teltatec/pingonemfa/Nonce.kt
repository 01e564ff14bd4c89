/*
 * Value holder for a nonce, its random and its jti. Equality compares all three fields, and
 * hashCode combines them with multiplier 31, so equal nonces hash alike.
 */
package com.teltatec.pingonemfa

class Nonce(val nonce: String, val random: String, val jti: String) {
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o !is Nonce) return false

        if (nonce != o.nonce) return false
        if (random != o.random) return false
        return if (jti != o.jti) false else true
    }

    override fun hashCode(): Int {
        var result = nonce.hashCode()
        result = 31 * result + random.hashCode()
        result = 31 * result + jti.hashCode()
        return result
    }

    override fun toString(): String {
        return "Nonce(nonce=$nonce, random=$random, jti=$jti)"
    }
}
