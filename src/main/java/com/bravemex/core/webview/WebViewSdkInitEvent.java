/*
 * Parses a "BRAVEMEX_WEB_VIEW_WEB_SDK_INIT" message, which requires "appID";
 * WebViewRegistry.onSdkInitMessage does not read the parsed value.
 */
package com.bravemex.core.webview;

import org.json.JSONException;
import org.json.JSONObject;

class WebViewSdkInitEvent {
    final String appId;

    private WebViewSdkInitEvent(String appId) {
        this.appId = appId;
    }

    static WebViewSdkInitEvent fromJson(JSONObject jsonObject) throws JSONException {
        return new WebViewSdkInitEvent(
                jsonObject.getString("appID"));
    }
}
