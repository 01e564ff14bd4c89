/*
 * Keeps the set of WebViews that accepted a JavaScript listener and exchanges JSON messages with
 * them through one process-wide instance. Outbound, it sends session info when a view becomes
 * ready or a new session is assigned, and sends activity times on request. Each outbound message
 * is stamped with the target view's identity hash as "webViewID" and posted on that view's thread
 * to an origin derived from its URL. Inbound, MessageListener hands parsed events to the
 * on*Message methods, which check the app ID, registration and sometimes the view ID against the
 * current session before calling into BraveMexCore. Sending and event handling run only while both
 * a core instance and a current session exist.
 */
package com.bravemex.core.webview;

import android.net.Uri;
import android.webkit.WebMessage;
import android.webkit.WebView;

import com.bravemex.core.BraveMexCore;
import com.bravemex.core.b0_2;
import com.bravemex.core.d1_2;

import da.x_2;

import java.lang.ref.WeakReference;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewRegistry {

    private static WebViewRegistry instance = null;
    private final x_2<WebView>
            webViews = new x_2<>();
    private final ea.e_2 logger = new ea.e_2("webview");
    /**
     * Weak, so the registry does not keep a session alive. Once the session is collected, each
     * runWithCurrentSession call does nothing until setCurrentSession is called again.
     */
    private WeakReference<d1_2> currentSession =
            new WeakReference<>(null);

    // Target origin for pages whose origin cannot be addressed directly (e.g. local content)
    private final Uri wildcardOrigin = Uri.parse("*");

    public static void notifyWebViewReady(final WebView webView) {
        getInstance().sendSessionInfoToView(webView);
    }

    public static void setCurrentSession(d1_2 session) {
        getInstance().assignSession(session);
    }

    public static void registerWebView(WebView webView) {
        getInstance().addWebView(webView);
    }

    public static void reportActivity(long activityTime) {
        getInstance().broadcastActivity(activityTime);
    }

    /**
     * Lazily creates the single instance; it is synchronized so that concurrent first calls can't
     * create two.
     */
    static synchronized WebViewRegistry getInstance() {
        if (instance == null) {
            instance = new WebViewRegistry();
        }
        return instance;
    }

    private void broadcastActivity(long activityTime) {
        runWithCurrentSession(session -> this.sendActivityMessage(activityTime, session));
    }

    /**
     * Calls fn only when maybeGetInstance(true) returns a core and the weak session is still set;
     * otherwise it silently does nothing.
     */
    private void runWithCurrentSession(Consumer<d1_2> fn) {
        runWithCore(BraveMexCore.maybeGetInstance(true), core -> {
            d1_2 session = currentSession.get();
            if (session != null) {
                fn.accept(session);
            }
        });
    }

    private void sendActivityMessage(final long activityTime, final d1_2 session) {
        try {
            sendToAllWebViews(new JSONObject() {
                {
                    put("type", "BRAVEMEX_WEB_VIEW_ACTIVITY");
                    put("appID", session.a);
                    put("recordingID", session.b);
                    put("sessionID", session.c);
                    put("activityTime", activityTime);
                }
            });
        } catch (JSONException ex) {
        }
    }

    /**
     * Holding the lock makes the contains check and the add one step, so a view is added at most
     * once even with concurrent callers. A view whose looper can't be found is not added.
     */
    private void addWebView(WebView webView) {
        synchronized (this) {
            if (webViews.contains(webView)) {
                logger.a(
                        "WebView has already been registered with the BraveMex SDK.");
                return;
            }
            if (MessageListener.register(webView)) {
                webViews.add(webView);
            }
        }
    }

    private void sendSessionInfoToView(WebView webView) {
        runWithCurrentSession(session ->
                this.sendSessionInfoMessage(webView, session)
        );
    }

    private void sendSessionInfoMessage(WebView webView, final d1_2 session) {
        try {
            JSONObject message = new JSONObject() {
                {
                    put("type", "BRAVEMEX_WEB_VIEW_SESSION_INFO");
                    put("appID", session.a);
                    put("recordingID", session.b);
                    put("sessionID", session.c);
                }
            };
            if (webView == null) {
                sendToAllWebViews(message);
            } else {
                sendMessage(webView, message);
            }
        } catch (JSONException ex) {
        }
    }

    private void sendToAllWebViews(JSONObject message) throws JSONException {
        for (WebView webView : webViews) {
            sendMessage(webView, message);
        }
    }

    /**
     * sendToAllWebViews reuses the same JSONObject for every view, so the string is captured into
     * the WebMessage here, right after this view's webViewID is set, and the posted runnable sends
     * that snapshot. For example, with two views whose hashes are 11 and 22, each receives its own
     * ID, while the JSONObject ends up holding 22.
     */
    private void sendMessage(WebView webView, final JSONObject message) throws JSONException {
        message.put("webViewID", System.identityHashCode(webView));
        WebMessage webMessage = new WebMessage(message.toString());

        // postWebMessage is routed through post so that it runs on the WebView's thread.
        webView.post(() -> postMessageToView(message, webView, webMessage));
    }

    private void postMessageToView(JSONObject message, WebView webView, WebMessage webMessage) {
        try {
            logger.f(String.format("Posting message %s to web view %d", message.getString("type"), System.identityHashCode(webView)));
        } catch (JSONException ignored) {
        }
        webView.postWebMessage(webMessage, targetOriginFor(webView));
    }

    private Uri targetOriginFor(WebView webView) {
        String url = webView.getUrl();
        if (url != null) {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (host != null && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
                int port = uri.getPort();
                return Uri.parse(scheme.toLowerCase() + "://" + host + (port != -1 ? ":" + port : ""));
            }
        }
        // A null URL, a URL without a host, or any scheme other than http or https falls back to
        // "*".
        return wildcardOrigin;
    }

    private void assignSession(final d1_2 session) {
        synchronized (this) {
            currentSession = new WeakReference<>(
                    session);
            logger.f("Assigned new session!");
            // Passing null to sendSessionInfoToView broadcasts the new session to every registered
            // view.
            sendSessionInfoToView(null);
        }
    }

    private void updateActivityWithCore(final WebViewActivityEvent event, BraveMexCore core) {
        runWithCurrentSession(session -> this.applyActivityUpdate(event, core, session));
    }

    /**
     * Drops the event if its appId differs from the session's. The view whose identity hash equals
     * event.webViewId hands the time to core.C0, and every other registered view gets an ACTIVITY
     * message with that time. With views 11 and 22 and an event from 11, C0 runs once and only
     * view 22 is messaged; if no view matches, all views are messaged.
     */
    private void applyActivityUpdate(final WebViewActivityEvent event, BraveMexCore core, final d1_2 session) {
        if (!session.a.equals(event.appId)) {
            logger.g(String.format("Attempted to update activity with appID %s", event.appId));
            return;
        }
        for (WebView webView : webViews) {
            if (System.identityHashCode(webView) == event.webViewId) {
                core.C0(event.activityTime);
            } else {
                try {
                    sendMessage(webView, new JSONObject() {{
                        put(
                                "type", "BRAVEMEX_WEB_VIEW_ACTIVITY");
                        put("appID", session.a);
                        put("recordingID", session.b);
                        put("sessionID", session.c);
                        put("activityTime", event.activityTime);
                    }});
                } catch (JSONException ignored) {
                }
            }
        }
    }

    private void runWithCore(BraveMexCore core, Consumer<BraveMexCore> fn) {
        if (core != null) {
            fn.accept(core);
        }
    }

    private void embedWebViewWithCore(final WebViewLinkEvent event, final WebView webView, BraveMexCore core) {
        runWithCurrentSession(session -> this.doEmbedWebView(event, webView, core, session));
    }

    /**
     * Three checks must all pass before core.l is called: a matching appId, a registered view, and
     * an identity hash equal to event.webViewId. The long ID is cast back to int, which matches
     * the type identityHashCode returns.
     */
    private void doEmbedWebView(final WebViewLinkEvent event, WebView webView, BraveMexCore core, final d1_2 session) {
        if (!session.a.equals(event.appId)) {
            logger.g(String.format("Attempted to embed a web view with appID %s", event.appId));
            return;
        }
        if (!webViews.contains(webView)) {
            logger.g(String.format("Attempted to embed an unregistered web view %d", System.identityHashCode(webView)));
            return;
        }
        if (System.identityHashCode(webView) != event.webViewId) {
            logger.g(String.format("Attempted to embed a registered web view %d with a mismatched ID %s", System.identityHashCode(webView), event.webViewId));
            return;
        }
        core.l(b0_2.WebViewInitEvent, ec.d_2.W().v((int) event.webViewId).u(event.tabId));
    }

    /**
     * Requires a matching appId and a registered view before handing recordingId and sessionId to
     * core.D0.
     */
    private void startNewSession(final WebViewNewSessionEvent event, WebView webView, BraveMexCore core, final d1_2 session) {
        if (!session.a.equals(event.appId)) {
            logger.g(String.format("Attempted to start new session from web view with appID %s", event.appId));
            return;
        }
        if (!webViews.contains(webView)) {
            logger.g(String.format("Attempted to start new session from an unregistered web view %d", System.identityHashCode(webView)));
            return;
        }
        core.D0(event.recordingId, event.sessionId);
    }

    private void startNewSessionWithCore(final WebViewNewSessionEvent event, final WebView webView, BraveMexCore core) {
        runWithCurrentSession(session -> this.startNewSession(event, webView, core, session));
    }

    /**
     * The lock is held for the whole handler, including the core call, so these handlers,
     * addWebView and assignSession don't interleave with one another.
     */
    void onNewSessionMessage(final WebView webView, final WebViewNewSessionEvent event) {
        synchronized (this) {
            runWithCore(BraveMexCore.maybeGetInstance(true), core ->
                    this.startNewSessionWithCore(event, webView, core));
        }
    }

    void onEmbedMessage(final WebView webView, final WebViewLinkEvent event) {
        synchronized (this) {
            runWithCore(BraveMexCore.maybeGetInstance(true), core -> this.embedWebViewWithCore(event, webView, core));
        }
    }

    void onActivityMessage(final WebViewActivityEvent event) {
        synchronized (this) {
            runWithCore(BraveMexCore.maybeGetInstance(true), core -> this.updateActivityWithCore(event, core));
        }
    }

    /**
     * Resends session info to a registered view when its page reports SDK init. The event's appId
     * is not read, and unregistered views are ignored.
     */
    void onSdkInitMessage(final WebView webView, WebViewSdkInitEvent event) {
        synchronized (this) {
            if (!webViews.contains(webView)) {
                return;
            }
            sendSessionInfoToView(webView);
        }
    }
}
