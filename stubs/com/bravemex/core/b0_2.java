// Stand-in for the web-view vendor core's event types: only the constant the web-view bridge uses.
package com.bravemex.core;

public enum b0_2 {
    WebViewInitEvent
}
