// Stands in for Capacitor's BridgeActivity (Capacitor can't be had here): see README.md.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class BridgeActivity extends Activity {

    private Bridge bridge;
    protected CapConfig config;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        load();
    }

    /** Creates the bridge; a subclass may set config before calling this. */
    protected void load() {
        if (config == null) config = CapConfig.loadDefault(this);
        bridge = new Bridge(webView, config);
    }

    public Bridge getBridge() {
        return bridge;
    }
}
