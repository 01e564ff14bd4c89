/*
 * Holds an activity message parsed from page JSON. fromJson reads the "appID", "webViewID" and
 * "activityTime" keys and throws JSONException if any is absent or of the wrong type;
 * MessageListener.postMessage catches that exception.
 */
package com.bravemex.core.webview;

import org.json.JSONException;
import org.json.JSONObject;

class WebViewActivityEvent {
    final String appId;
    final long webViewId;
    final long activityTime;

    private WebViewActivityEvent(String appID, long webViewID, long activityTime) {
        this.appId = appID;
        this.webViewId = webViewID;
        this.activityTime = activityTime;
    }

    static WebViewActivityEvent fromJson(JSONObject jsonObject) throws JSONException {
        final String appID = jsonObject.getString("appID");
        final long webViewID = jsonObject.getLong("webViewID");
        final long activityTime = jsonObject.getLong("activityTime");
        return new WebViewActivityEvent(appID, webViewID, activityTime);
    }
}
