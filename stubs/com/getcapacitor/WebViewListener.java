// Stands in for Capacitor's WebViewListener (Capacitor can't be had here): see README.md.
package com.getcapacitor;

import android.webkit.WebView;

public abstract class WebViewListener {

    /** Called by the bridge each time a page has finished loading in its WebView. */
    public void onPageLoaded(WebView webView) {}
}
