/*
 * Builds a value once from the first argument given and caches it; later calls return the cached
 * value and ignore their argument.
 */
package com.teltatec.pingonemfa

open class LazyHolder<in A, B : Any>(creator: (A) -> B) {
    @Volatile
    private var cachedValue: B? = null
    private var creator: ((A) -> B)? = creator
    fun getOrCreate(arg: A): B =
        cachedValue ?: synchronized(this) {
            cachedValue ?: creator!!(arg).also {
                cachedValue = it
                creator = null
            }
        }
}
