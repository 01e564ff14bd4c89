package com.teltatec.pingonemfa

/**
 * A Data Model to hold Simple User object
 *
 * @property id the identifier of the user.
 */
data class PingOneSimpleUserModel(var id: String? = null)
