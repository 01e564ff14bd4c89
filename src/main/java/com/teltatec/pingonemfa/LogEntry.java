/*
 * Read-only record filled by Gson from the JSON keys status, level, receivedAt and supportId. Keys
 * missing from the JSON leave the field null, or zero for receivedAt.
 */
package com.teltatec.pingonemfa;

import com.google.gson.annotations.SerializedName;

public final class LogEntry {

    @SerializedName("status")
    private String status;
    @SerializedName("level")
    private String level;
    @SerializedName("receivedAt")
    private long receivedAt;
    @SerializedName("supportId")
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
