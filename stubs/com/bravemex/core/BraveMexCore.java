// Stand-in for the web-view vendor core's BraveMexCore: only the members the web-view bridge calls.
package com.bravemex.core;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class BraveMexCore {
    private static BraveMexCore instance;

    /** Last activity time recorded (C0). */
    public volatile long lastActivityTime;
    /** Recording and session the core runs after the web view announced a new one (D0). */
    public volatile String recordingId;
    public volatile int sessionId;
    /** Events recorded (l), in order. */
    public final List<Map.Entry<b0_2, ec.d_2>> events = new CopyOnWriteArrayList<>();

    /** The running core; with {@code create} a core is started when none runs yet, otherwise null. */
    public static synchronized BraveMexCore maybeGetInstance(boolean create) {
        if (instance == null && create) {
            instance = new BraveMexCore();
        }
        return instance;
    }

    /** Records user activity at {@code activityTime}. */
    public void C0(long activityTime) {
        lastActivityTime = activityTime;
    }

    /** Starts the session announced by a web view. */
    public synchronized void D0(String recordingID, int sessionID) {
        this.recordingId = recordingID;
        this.sessionId = sessionID;
    }

    /** Records an event of {@code type} built by {@code builder}. */
    public void l(b0_2 type, ec.d_2 builder) {
        events.add(new AbstractMap.SimpleImmutableEntry<>(type, builder));
    }
}
