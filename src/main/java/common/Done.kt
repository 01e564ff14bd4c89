package common

/**
 * The value an androidx.startup Initializer returns once its work is done.
 */
object Done
