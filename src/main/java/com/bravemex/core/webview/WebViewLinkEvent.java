/*
 * Parses a "BRAVEMEX_WEB_VIEW_LINK_VIEW" message into final fields. All five keys are required,
 * and getInt/getLong throw JSONException for missing or non-numeric values. WebViewRegistry uses
 * webViewId to match the sending view and forwards tabId and that ID on success.
 */
package com.bravemex.core.webview;

import org.json.JSONException;
import org.json.JSONObject;

class WebViewLinkEvent {
    final String appId;
    final String recordingId;
    final int sessionId;
    final String tabId;
    final long webViewId;

    private WebViewLinkEvent(String appID, String recordingID, int sessionID, String tabID, long webViewID) {
        this.appId = appID;
        this.recordingId = recordingID;
        this.sessionId = sessionID;
        this.tabId = tabID;
        this.webViewId = webViewID;
    }

    static WebViewLinkEvent fromJson(JSONObject jsonObject) throws JSONException {
        final String appID = jsonObject.getString("appID");
        final String recordingID = jsonObject.getString("recordingID");
        final int sessionID = jsonObject.getInt("sessionID");
        final String tabID = jsonObject.getString("tabID");
        final long webViewID = jsonObject.getLong("webViewID");
        return new WebViewLinkEvent(appID, recordingID, sessionID, tabID, webViewID);
    }
}
