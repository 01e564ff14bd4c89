/*
 * Maps regions to their API clients and resolves a region from either a server code or the payload
 * of a dot-separated token.
 */
package com.teltatec.pingonemfa

import android.util.Base64
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.nio.charset.StandardCharsets

internal object RegionUtils {

    fun getRegionConfig(region: Region): ApiClient {
        return when (region) {
            Region.EUROPE -> {
                EuropeApiClient.INSTANCE
            }

            Region.AUSTRALIA -> {
                AustraliaApiClient.INSTANCE
            }

            Region.CANADA -> {
                CanadaApiClient.INSTANCE
            }

            Region.NORTH_AMERICA -> {
                NorthAmericaApiClient.INSTANCE
            }
        }
    }

    /**
     * Takes the second dot-separated segment, decodes it as URL-safe Base64 into UTF-8 JSON, and
     * reads its region field. A token without a dot throws IndexOutOfBoundsException.
     */
    fun parseRegionFromToken(encodedRemoteMessage: String): Region {
        val payloadBase64 = encodedRemoteMessage.split('.')[1]
        val payload = Base64.decode(payloadBase64, Base64.URL_SAFE)
        val payloadStr = String(payload, StandardCharsets.UTF_8)
        val remoteMessage = Gson().fromJson(payloadStr, JsonObject::class.java)
        val serverEnumValue = remoteMessage["region"].asString
        return regionFromServerValue(serverEnumValue)
    }

    fun regionFromServerValue(serverEnumValue: String): Region {
        // Any code other than AU, EU or CA, including NA itself, yields NORTH_AMERICA.
        return when (serverEnumValue) {
            "AU" -> Region.AUSTRALIA
            "EU" -> Region.EUROPE
            "CA" -> Region.CANADA
            "NA" -> Region.NORTH_AMERICA
            else -> Region.NORTH_AMERICA
        }
    }
}
