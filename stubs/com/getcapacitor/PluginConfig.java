// Stands in for Capacitor's PluginConfig (Capacitor can't be had here): see README.md.
package com.getcapacitor;

import org.json.JSONObject;

public class PluginConfig {

    private final JSONObject config;

    PluginConfig(JSONObject config) {
        this.config = config;
    }

    /** The plugin's own object in the app's config: what is put into it stays in that config. */
    public JSONObject getConfigJSON() {
        return config;
    }
}
