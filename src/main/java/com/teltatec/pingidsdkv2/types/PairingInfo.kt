package com.teltatec.pingidsdkv2.types

import com.teltatec.pingidsdkv2.communication.models.AuthenticatorModel

/**
 * A model class that represent all authenticators objects after pairing.
 *
 * @property authenticators the paired authenticators
 */
data class PairingInfo(val authenticators: ArrayList<AuthenticatorModel>)
