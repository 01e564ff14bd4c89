/*
 * Tests WebViewRegistry under Robolectric with real WebView subclasses that record what the
 * registry posts to their pages, and with the "BraveMexMobile" JavaScript interface standing in
 * for the page's own calls. setUp makes d1_2("app-1", "rec-1", 42) the registry's current session,
 * so every outgoing message is checked against those three values. Page messages carry recording
 * "rec-9" and session 9 instead, so a test can tell which values the core took from the page. Each
 * step idles the main looper before asserting, and the BraveMexCore instance is read back to see
 * what incoming messages changed.
 */
package com.bravemex.core.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebMessage;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.bravemex.core.BraveMexCore;
import com.bravemex.core.b0_2;
import com.bravemex.core.d1_2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

// The bridge is a library of its own: a plain Application hosts it.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebViewRegistryTest {

    /** The real WebView; keeps what is posted to its page (Robolectric's shadow drops postWebMessage). */
    static class PageWebView extends WebView {
        /**
         * Parsed data of each posted message, in posting order; index 0 is the first post since
         * the last clear.
         */
        final List<JSONObject> messages = new ArrayList<>();
        /**
         * Kept in step with messages, so origins.get(i) is the target origin of messages.get(i).
         */
        final List<String> origins = new ArrayList<>();

        PageWebView(Context context) {
            super(context);
        }

        @Override
        public void postWebMessage(WebMessage message, Uri targetOrigin) {
            try {
                // A post whose data is not JSON fails the test at once through AssertionError
                // instead of being dropped.
                messages.add(new JSONObject(message.getData()));
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
            // Stored as a string, so the "*" expected for non-web pages is compared by its text
            // form.
            origins.add(targetOrigin.toString());
        }
    }

    /**
     * Every outgoing message is expected to carry this appID, recordingID and sessionID (see
     * assertMessage), whatever the page sent.
     */
    private final d1_2 session = new d1_2("app-1", "rec-1", 42);
    /**
     * Read after page messages arrive: lastActivityTime, recordingId, sessionId and events.
     */
    private final BraveMexCore core = BraveMexCore.maybeGetInstance(true);
    private FrameLayout root;

    @Before
    public void setUp() {
        // A started activity holds the views, so they are attached to a window and share its
        // context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
        WebViewRegistry.setCurrentSession(session);
    }

    /**
     * Registers a view, then clears what registration posted, so later assertions count only the
     * messages the test step itself caused.
     */
    private PageWebView registeredView(String url) {
        PageWebView view = new PageWebView(root.getContext());
        view.loadUrl(url);
        root.addView(view);
        WebViewRegistry.registerWebView(view);
        idle();
        view.messages.clear();
        view.origins.clear();
        return view;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Calls postMessage on the view's JavaScript interface as the page's script would, then idles
     * so the registry's replies and forwards have been posted.
     */
    private static void send(WebView from, String json) {
        ((MessageListener) shadowOf(from).getJavascriptInterface("BraveMexMobile")).postMessage(json);
        idle();
    }

    /**
     * webViewID is the view's identity hash, the same value assertMessage expects back. appID
     * matches the session, but recordingID and sessionID deliberately differ from it.
     */
    private static String message(String type, WebView view) {
        return "{\"type\":\"BRAVEMEX_WEB_VIEW_" + type + "\",\"appID\":\"app-1\",\"recordingID\":\"rec-9\",\"sessionID\":9,"
                + "\"tabID\":\"tab-1\",\"activityTime\":5000,\"webViewID\":" + System.identityHashCode(view) + "}";
    }

    /**
     * Checks the message type with its "BRAVEMEX_WEB_VIEW_" prefix, the setUp session's three
     * values, the view's identity hash and the target origin at the same index.
     */
    private static void assertMessage(PageWebView view, int index, String type, String origin) throws JSONException {
        JSONObject message = view.messages.get(index);
        assertEquals("BRAVEMEX_WEB_VIEW_" + type, message.getString("type"));
        assertEquals("app-1", message.getString("appID"));
        assertEquals("rec-1", message.getString("recordingID"));
        assertEquals(42, message.getInt("sessionID"));
        assertEquals(System.identityHashCode(view), message.getInt("webViewID"));
        assertEquals(origin, view.origins.get(index));
    }

    /**
     * True when any "webview" log entry has that level and contains the text as a substring.
     */
    private static boolean logged(int level, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("webview")) {
            if (item.type == level && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void registerWebViewAddsTheInterfaceAndRefusesASecondRegistration() throws JSONException {
        PageWebView view = new PageWebView(root.getContext());
        view.loadUrl("https://shop.example.com/cart");
        root.addView(view);

        // The first registration attaches a MessageListener and posts SESSION_INFO to the page's
        // origin: scheme and host, with the "/cart" path dropped.
        WebViewRegistry.registerWebView(view);
        idle();
        Object listener = shadowOf(view).getJavascriptInterface("BraveMexMobile");
        assertTrue(listener instanceof MessageListener);
        assertEquals(1, view.messages.size());
        assertMessage(view, 0, "SESSION_INFO", "https://shop.example.com");

        // A second registration of the same view keeps the same interface object, posts nothing
        // and only logs at INFO.
        WebViewRegistry.registerWebView(view);
        idle();
        assertSame(listener, shadowOf(view).getJavascriptInterface("BraveMexMobile"));
        assertEquals(1, view.messages.size());
        assertTrue(logged(Log.INFO, "already been registered"));
    }

    @Test
    public void sessionAndActivityArePostedToEveryViewWithItsOrigin() throws JSONException {
        PageWebView shop = registeredView("https://shop.example.com:8443/cart?id=1");
        PageWebView local = registeredView("file:///android_asset/help.html");

        // Setting the same session again still posts SESSION_INFO to every view; reportActivity
        // then adds ACTIVITY, so each view ends with exactly two messages.
        WebViewRegistry.setCurrentSession(session);
        WebViewRegistry.reportActivity(1234L);
        idle();

        for (PageWebView view : new PageWebView[] {shop, local}) {
            String origin = view == shop ? "https://shop.example.com:8443" : "*";
            assertEquals(2, view.messages.size());
            assertMessage(view, 0, "SESSION_INFO", origin);
            assertMessage(view, 1, "ACTIVITY", origin);
            assertEquals(1234L, view.messages.get(1).getLong("activityTime"));
        }
    }

    @Test
    public void sdkInitAnswersTheSenderAndActivityIsForwardedToTheOthers() throws JSONException {
        PageWebView a = registeredView("https://a.example.com/");
        PageWebView b = registeredView("https://b.example.com/");

        // WEB_SDK_INIT is answered only to the sender; the other registered view gets nothing.
        send(a, message("WEB_SDK_INIT", a));
        assertEquals(1, a.messages.size());
        assertMessage(a, 0, "SESSION_INFO", "https://a.example.com");
        assertTrue(b.messages.isEmpty());

        // The core takes activityTime 5000 from the page. The ACTIVITY is forwarded to every other
        // view with that time, but not echoed back to the sender.
        send(a, message("ACTIVITY", a));
        assertEquals(5000L, core.lastActivityTime);
        assertEquals(1, a.messages.size());
        assertEquals(1, b.messages.size());
        assertMessage(b, 0, "ACTIVITY", "https://b.example.com");
        assertEquals(5000L, b.messages.get(0).getLong("activityTime"));
    }

    @Test
    public void newSessionAndLinkViewReachTheCore() {
        PageWebView view = registeredView("https://a.example.com/");

        // NEW_SESSION makes the core take the page's recording "rec-9" and session 9.
        send(view, message("NEW_SESSION", view));
        assertEquals("rec-9", core.recordingId);
        assertEquals(9, core.sessionId);

        // LINK_VIEW appends exactly one event, keyed WebViewInitEvent, whose value carries the
        // webViewID and tabID of the message.
        int before = core.events.size();
        send(view, message("LINK_VIEW", view));
        assertEquals(before + 1, core.events.size());
        Map.Entry<b0_2, ec.d_2> event = core.events.get(before);
        assertSame(b0_2.WebViewInitEvent, event.getKey());
        assertEquals(System.identityHashCode(view), event.getValue().webViewId);
        assertEquals("tab-1", event.getValue().tabId);
    }

    @Test
    public void foreignAppUnregisteredViewAndMalformedMessagesAreIgnoredAndLogged() {
        PageWebView view = registeredView("https://a.example.com/");
        core.D0("rec-1", 42);

        // Swapping only the appID makes the same NEW_SESSION be refused with a warning that names
        // the foreign app.
        send(view, message("NEW_SESSION", view).replace("app-1", "app-2"));
        assertTrue(logged(Log.WARN, "new session from web view with appID app-2"));

        // This view has the interface attached through MessageListener.register but was never
        // registered with WebViewRegistry. Its NEW_SESSION is logged as coming from an
        // unregistered view, and the recording stays "rec-1".
        PageWebView stranger = new PageWebView(root.getContext());
        root.addView(stranger);
        MessageListener.register(stranger);
        send(stranger, message("NEW_SESSION", stranger));
        assertTrue(logged(Log.WARN, "unregistered web view " + System.identityHashCode(stranger)));
        assertEquals("rec-1", core.recordingId);

        // Input that is not JSON is logged at ERROR with the raw text quoted, and the test goes on
        // without an exception.
        send(view, "{not json");
        assertTrue(logged(Log.ERROR, "Error handling Web Message '{not json'"));
    }
}
