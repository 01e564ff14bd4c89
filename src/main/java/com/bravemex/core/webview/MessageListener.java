/*
 * Bridges JavaScript running in a WebView to the native registry. register finds the thread that
 * owns the WebView, installs a listener object under the name "BraveMexMobile" on that thread, and
 * then asks WebViewRegistry to push the current session info to the page. The page later calls
 * postMessage with a JSON string whose "type" field selects one of four registry handlers. The
 * listener holds its WebView only weakly, so messages that arrive after the view has been
 * collected are dropped.
 */
package com.bravemex.core.webview;

import android.os.Build;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.Keep;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

import org.json.JSONObject;

class MessageListener {
    /**
     * Weak so that the object exposed to JavaScript does not keep the WebView alive; because of
     * this, postMessage must check for null.
     */
    private final WeakReference<WebView> viewRef;
    private final ea.e_2 logger = new ea.e_2("webview");

    private MessageListener(WebView webView) {
        this.viewRef = new WeakReference<>(webView);
    }

    /**
     * Returns null when the looper can't be found, and register then refuses the WebView. Before
     * API 28 it reads the field named "mWebViewThread" by reflection; a null field lookup or an
     * IllegalAccessException both leave the result null.
     */
    private static Looper getWebViewLooper(WebView webView) {
        Looper result = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // WebView.getWebViewLooper() is available from API 28.
            result = webView.getWebViewLooper();
        } else {
            Field mWebViewThread =
                    da.q_2.i(webView.getClass(), "mWebViewThread");
            if (mWebViewThread != null) {
                try {
                    result = (Looper) mWebViewThread.get(webView);
                } catch (IllegalAccessException ex) {
                    // ignore
                }
            }
        }
        return result;
    }

    /**
     * Runs the same two steps, in the same order, as the in-thread branch of register: the
     * interface is added first, then the registry is notified.
     */
    private static void registerJavascriptInterface(WebView webView, MessageListener listener) {
        webView.addJavascriptInterface(listener, "BraveMexMobile");
        WebViewRegistry.notifyWebViewReady(webView);
    }

    /**
     * Returns true once registration is done or queued, and false only when no looper is found.
     * WebViewRegistry.addWebView adds the view to its set only on true.
     */
    static boolean register(WebView webView) {
        ea.d_2 logger = new ea.e_2("webview");
        Looper webViewLooper = getWebViewLooper(webView);
        if (webViewLooper == null) {
            logger.b(
                    "Unable to determine the Looper for the Web View, registration aborted.");
            return false;
        }

        final MessageListener listener = new MessageListener(webView);
        // WebView calls must come from its own looper's thread, so the work runs inline when
        // already there and is posted otherwise.
        if (Thread.currentThread() == webViewLooper.getThread()) {
            logger.f(String.format("Registering WebView %d in current thread", System.identityHashCode(webView)));
            webView.addJavascriptInterface(listener, "BraveMexMobile");
            WebViewRegistry.notifyWebViewReady(webView);
        } else {
            // Run this on the Web View's thread
            logger.f(String.format("Registering WebView %d in WebView thread", System.identityHashCode(webView)));
            webView.post(() -> registerJavascriptInterface(webView, listener));
        }
        return true;
    }

    @Keep
    @JavascriptInterface
    public void postMessage(final String message) {
        WebView webView = viewRef.get();
        if (webView == null) {
            logger.g(String.format("Received a message on a garbage collected web view? %s", message));
            return;
        }
        try {
            logger.f(String.format("Got message from web view %d: %s", System.identityHashCode(webView), message));
            // A missing "type", a non-JSON string or a failing fromJson all throw into the catch
            // below, so no exception reaches the calling page. An unrecognised type matches no
            // case and is ignored.
            JSONObject jsonObject = new JSONObject(message);
            String eventType = jsonObject.getString("type");
            switch (eventType) {
                case "BRAVEMEX_WEB_VIEW_WEB_SDK_INIT":
                    WebViewRegistry.getInstance()
                            .onSdkInitMessage(webView, WebViewSdkInitEvent.fromJson(jsonObject));
                    break;
                case "BRAVEMEX_WEB_VIEW_NEW_SESSION":
                    WebViewRegistry.getInstance()
                            .onNewSessionMessage(webView, WebViewNewSessionEvent.fromJson(jsonObject));
                    break;
                case "BRAVEMEX_WEB_VIEW_LINK_VIEW":
                    WebViewRegistry.getInstance().onEmbedMessage(webView, WebViewLinkEvent.fromJson(jsonObject));
                    break;
                case "BRAVEMEX_WEB_VIEW_ACTIVITY":
                    WebViewRegistry.getInstance().onActivityMessage(WebViewActivityEvent.fromJson(jsonObject));
                    break;
            }
        } catch (Throwable e) {
            logger.c(String.format(
                    "Error handling Web Message '%s'", message), e);
        }
    }
}
