package com.teltatec.pingonemfa

/** Base model class that converts itself to a JSON string  */
abstract class JsonSerializableModel() {

    fun toJsonString(): String {
        val gson = com.google.gson.Gson()
        return gson.toJson(this)
    }
}
