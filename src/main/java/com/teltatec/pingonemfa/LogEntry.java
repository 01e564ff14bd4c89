package com.teltatec.pingonemfa;

import json.JsonField;

/**
 * Status record mapped from JSON. receivedAt stays 0 when the field is not set.
 */
public final class LogEntry {

    @JsonField("status")
    private String status;
    @JsonField("level")
    private String level;
    @JsonField("receivedAt")
    private long receivedAt;
    @JsonField("supportId")
    private String supportId;

    public String getLevel() {
        return level;
    }

    public long getReceivedAt() {
        return receivedAt;
    }

    public String getStatus() {
        return status;
    }

    public String getSupportId() {
        return supportId;
    }
}
