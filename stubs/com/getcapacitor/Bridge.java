// Stands in for Capacitor's Bridge (Capacitor can't be had here): see README.md.
package com.getcapacitor;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Bridge {

    /** The app's web assets; the start page and the error page are looked up here. */
    private static final String LOCAL_URL = "file:///android_asset/public/";

    private final WebView webView;
    private final String errorUrl;
    private final List<WebViewListener> webViewListeners = new ArrayList<>();

    Bridge(WebView webView, CapConfig config) {
        this.webView = webView;
        JSONObject server = config.json.optJSONObject("server");
        if (server == null) server = new JSONObject();
        String errorPath = server.optString("errorPath", null);
        errorUrl = errorPath == null ? null : LOCAL_URL + errorPath;
        String serverUrl = server.optString("url", null);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(
            new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    for (WebViewListener listener : webViewListeners) listener.onPageLoaded(view);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    if (request.isForMainFrame() && errorUrl != null) view.loadUrl(errorUrl);
                }
            }
        );
        webView.loadUrl(serverUrl != null ? serverUrl : LOCAL_URL + "index.html");
    }

    public WebView getWebView() {
        return webView;
    }

    public void addWebViewListener(WebViewListener webViewListener) {
        webViewListeners.add(webViewListener);
    }

    /** The configured error page (server.errorPath) among the app's web assets, or null. */
    public String getErrorUrl() {
        return errorUrl;
    }
}
