/*
 * Gson target that holds one string taken from the JSON "id" key.
 */
package com.teltatec.pingonemfa;

public final class IdHolder {

    @com.google.gson.annotations.SerializedName("id")
    private String id;

    public String getId() { return id; }

}
