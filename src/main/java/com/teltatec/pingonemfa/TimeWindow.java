package com.teltatec.pingonemfa;

/**
 * Time window info for TOTP codes
 */
public final class TimeWindow {
    /**
     * The OTP code
     */
    public final String code;
    /**
     * Time stamp of when code is valid.
     */
    public final long startMillis;
    /**
     * Time stamp of when code expires.
     */
    public final long endMillis;
    public TimeWindow nextWindow;

    /**
     * Creates the window
     */
    public TimeWindow(final String code, final long startTimeMs, final long endTimeMs) {
        this.code = code;
        this.startMillis = startTimeMs;
        this.endMillis = endTimeMs;
    }

    /**
     * Get the valid time window for time stamp.
     * @param timestamp the time stamp
     * @return the time window valid for that time stamp.
     */
    public final TimeWindow windowFor(final long timestamp) {
        // The start is inclusive and the end exclusive, so a timestamp equal to endMillis moves on
        // to nextWindow.
        if (timestamp >= startMillis && timestamp < endMillis) {
            return this;
        } else if (nextWindow == null) {
            // Returns null when no window in the chain covers the timestamp.
            return null;
        }
        return nextWindow.windowFor(timestamp);
    }
}
