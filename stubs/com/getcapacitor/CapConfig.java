// Stands in for Capacitor's CapConfig (Capacitor can't be had here): see README.md.
package com.getcapacitor;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class CapConfig {

    final JSONObject json;

    private CapConfig(JSONObject json) {
        this.json = json;
    }

    /** Reads assets/capacitor.config.json; an absent file gives an empty config. */
    public static CapConfig loadDefault(Context context) {
        try (InputStream input = context.getAssets().open("capacitor.config.json")) {
            return new CapConfig(new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException exception) {
            return new CapConfig(new JSONObject());
        } catch (JSONException exception) {
            throw new IllegalStateException("capacitor.config.json is not valid JSON", exception);
        }
    }

    /** The object under plugins.NAME, created when absent. */
    public PluginConfig getPluginConfiguration(String pluginId) {
        try {
            JSONObject plugins = json.optJSONObject("plugins");
            if (plugins == null) json.put("plugins", plugins = new JSONObject());
            JSONObject plugin = plugins.optJSONObject(pluginId);
            if (plugin == null) plugins.put(pluginId, plugin = new JSONObject());
            return new PluginConfig(plugin);
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
