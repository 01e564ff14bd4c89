package com.teltatec.pingonemfa;

public final class ActivityRecord {

    @o9.c_2("application")
    private ApplicationModel application;

    /**
     * createdAt and updatedAt are primitive longs, so an unset value reads as 0 rather than null.
     */
    @o9.c_2("createdAt")
    private long createdAt;

    @o9.c_2("environment")
    private IdHolder environment;

    @o9.c_2("id")
    private String id;

    /**
     * The "logs" key maps to a single LogEntry, not a list.
     */
    @o9.c_2("logs")
    private LogEntry log;

    @o9.c_2("status")
    private String status;

    @o9.c_2("updatedAt")
    private long updatedAt;

    @o9.c_2("user")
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
