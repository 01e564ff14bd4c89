/*
 * Gson model of a pending approval with status, code, client context, id and user approval as
 * plain strings. Users are kept as a raw JsonArray, so callers parse each element themselves.
 */
package com.teltatec.pingonemfa;

public final class PendingApproval {

    @com.google.gson.annotations.SerializedName("status")
    private String status;
    @com.google.gson.annotations.SerializedName("code")
    private String code;
    @com.google.gson.annotations.SerializedName("clientContext")
    private String clientContext;
    @com.google.gson.annotations.SerializedName("id")
    private String id;
    @com.google.gson.annotations.SerializedName("userApproval")
    private String userApproval;

    /**
     * Held as a JsonArray rather than a typed list, so Gson does not check the shape of its
     * elements.
     */
    @com.google.gson.annotations.SerializedName("users")
    private com.google.gson.JsonArray users;

    public String getClientContext() {
        return clientContext;
    }

    public String getCode() {
        return code;
    }

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public String getUserApproval() {
        return userApproval;
    }

    public com.google.gson.JsonArray getUsers() {
        return users;
    }
}
