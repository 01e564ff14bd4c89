// Stand-in for the web-view vendor core's session identity: only the fields the web-view bridge reads.
package com.bravemex.core;

public class d1_2 {
    /** appID */
    public final String a;
    /** recordingID */
    public final String b;
    /** sessionID */
    public final int c;

    public d1_2(String appID, String recordingID, int sessionID) {
        this.a = appID;
        this.b = recordingID;
        this.c = sessionID;
    }
}
