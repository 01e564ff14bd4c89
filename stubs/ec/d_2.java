// Stand-in for the web-view vendor core's web-view event builder: only the members the web-view bridge calls.
package ec;

public class d_2 {
    public int webViewId;
    public String tabId;

    /** A new builder. */
    public static d_2 W() {
        return new d_2();
    }

    /** Sets the web view id. */
    public d_2 v(int webViewId) {
        this.webViewId = webViewId;
        return this;
    }

    /** Sets the tab id. */
    public d_2 u(String tabId) {
        this.tabId = tabId;
        return this;
    }
}
