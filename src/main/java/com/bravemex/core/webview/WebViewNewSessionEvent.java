/*
 * Parses a "BRAVEMEX_WEB_VIEW_NEW_SESSION" message. "appID", "recordingID", "sessionID" and
 * "webViewID" are all required, and any missing or ill-typed one raises JSONException.
 * WebViewRegistry compares appId with the current session and passes recordingId and sessionId on
 * to the core.
 */
package com.bravemex.core.webview;

import org.json.JSONException;
import org.json.JSONObject;

class WebViewNewSessionEvent {
    final String appId;
    final String recordingId;
    final int sessionId;
    final long webViewId;

    private WebViewNewSessionEvent(String appID, String recordingID, int sessionID, long webViewID) {
        this.appId = appID;
        this.recordingId = recordingID;
        this.sessionId = sessionID;
        this.webViewId = webViewID;
    }

    static WebViewNewSessionEvent fromJson(JSONObject jsonObject) throws JSONException {
        final String appID = jsonObject.getString("appID");
        final String recordingID = jsonObject.getString("recordingID");
        final int sessionID = jsonObject.getInt("sessionID");
        final long webViewID = jsonObject.getLong("webViewID");
        return new WebViewNewSessionEvent(appID, recordingID, sessionID, webViewID);
    }
}
