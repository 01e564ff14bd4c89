/*
 * Empty abstract class; it declares no fields or methods.
 */
package com.bravemex.core.webview;

public abstract class WebViewBase {
}
