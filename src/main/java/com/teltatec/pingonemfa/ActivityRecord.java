/*
 * Gson-bound, read-only record of one activity: the application, environment and user it concerns,
 * an id, a status string, and created and updated times. It has no setters or constructor, so
 * every value comes from deserialization, and keys missing from the JSON leave nulls and zeros.
 */
package com.teltatec.pingonemfa;

public final class ActivityRecord {

    @com.google.gson.annotations.SerializedName("application")
    private ApplicationModel application;

    @com.google.gson.annotations.SerializedName("createdAt")
    private long createdAt;

    @com.google.gson.annotations.SerializedName("environment")
    private IdHolder environment;

    @com.google.gson.annotations.SerializedName("id")
    private String id;

    /**
     * The logs key is read into one LogEntry object rather than into a collection.
     */
    @com.google.gson.annotations.SerializedName("logs")
    private LogEntry log;

    @com.google.gson.annotations.SerializedName("status")
    private String status;

    @com.google.gson.annotations.SerializedName("updatedAt")
    private long updatedAt;

    @com.google.gson.annotations.SerializedName("user")
    private PingOneSimpleUserModel user;

    public ApplicationModel getApplication() {
        return application;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public IdHolder getEnvironment() {
        return environment;
    }

    public String getId() {
        return id;
    }

    public LogEntry getLog() {
        return log;
    }

    public String getStatus() {
        return status;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public PingOneSimpleUserModel getUser() {
        return user;
    }
}
