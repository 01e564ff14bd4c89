package com.teltatec.pingonemfa;

/**
 * A read-only approval record. Values come only through the annotated key bindings, because there
 * are no setters.
 */
public final class PendingApproval {

    @o9.c_2("status")
    private String status;
    @o9.c_2("code")
    private String code;
    @o9.c_2("clientContext")
    private String clientContext;
    @o9.c_2("id")
    private String id;
    @o9.c_2("userApproval")
    private String userApproval;

    @o9.c_2("users")
    private n9.e_2 users;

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

    public n9.e_2 getUsers() {
        return users;
    }
}
