package com.teltatec.pingonemfa

/** Base model class that converts itself to a JSON string  */
abstract class JsonSerializableModel() {

    fun toJsonString(): String {
        val gson = n9.d_2()
        return gson.r(this)
    }
}
