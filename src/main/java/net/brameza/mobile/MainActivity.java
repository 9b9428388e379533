/*
 * Hosts the Capacitor web app and covers its WebView with a startup animation until the page calls
 * startupReady or the bridge's error page loads. Downloads started in the WebView are sent to the
 * system DownloadManager. A JavaScript object named BrameZaNative gives the page a launch id,
 * haptics and a checked browser launch for sign-in. The startupOverlay field is shared state:
 * showStartupOverlay creates the overlay only when the field is null, and hideStartupOverlay
 * clears it, so each overlay is shown and faded once.
 */
package net.brameza.mobile;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.view.WindowCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;
import com.getcapacitor.WebViewListener;

import java.util.UUID;

public class MainActivity extends BridgeActivity {

    /**
     * Generated when each activity instance is constructed, so a recreated activity reports a
     * different id to the page.
     */
    private final String launchId = UUID.randomUUID().toString();
    private View startupOverlay;
    /**
     * -1 means no scene has been picked yet; any value in range is kept through recreation so the
     * same scene plays again.
     */
    private int startupScene = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so the restored scene is already set if the overlay is
        // created during the superclass setup, and the stored counter does not advance.
        if (savedInstanceState != null) {
            startupScene = savedInstanceState.getInt("brameza.startup.scene", -1);
        }
        super.onCreate(savedInstanceState);
        getBridge().getWebView().setVerticalScrollBarEnabled(false);
        getBridge().getWebView().setHorizontalScrollBarEnabled(false);
        getBridge().getWebView().setBackgroundColor(Color.rgb(7, 8, 14));
        getBridge().getWebView().addJavascriptInterface(new StartupBridge(), "BrameZaNative");
        // Hides the overlay only when the loaded URL equals the bridge's error URL, so the error
        // page is not left covered; normal pages stay covered until startupReady.
        getBridge().addWebViewListener(
            new WebViewListener() {
                @Override
                public void onPageLoaded(WebView webView) {
                    if (getBridge().getErrorUrl() != null && getBridge().getErrorUrl().equals(webView.getUrl()))
                        hideStartupOverlay();
                }
            }
        );
        getBridge()
            .getWebView()
            .setDownloadListener(
                (url, userAgent, contentDisposition, mimeType, contentLength) -> {
                    try {
                        Uri downloadUri = Uri.parse(url);
                        // The comparison ignores case, so "HTTPS" passes. Schemes such as blob or
                        // data throw here and end in the failure toast below.
                        if (!"https".equalsIgnoreCase(downloadUri.getScheme()) && !"http".equalsIgnoreCase(downloadUri.getScheme()))
                            throw new IllegalArgumentException("Download requires an HTTP or HTTPS URL");
                        DownloadManager.Request request = new DownloadManager.Request(downloadUri);
                        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
                        // The WebView's cookies for this URL are copied into the request, because
                        // DownloadManager sends its own HTTP request outside the WebView session.
                        String cookie = CookieManager.getInstance().getCookie(url);
                        if (userAgent != null && !userAgent.trim().isEmpty())
                            request.addRequestHeader("User-Agent", userAgent);
                        if (cookie != null && !cookie.trim().isEmpty())
                            request.addRequestHeader("Cookie", cookie);
                        if (mimeType != null && !mimeType.trim().isEmpty())
                            request.setMimeType(mimeType);
                        request.setTitle(fileName);
                        request.setDescription("Скачивание файла Role-me");
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                        DownloadManager manager =
                            (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                        manager.enqueue(request);
                        Toast.makeText(this, "Загрузка началась", Toast.LENGTH_SHORT).show();
                    } catch (RuntimeException exception) {
                        Log.w("BrameZaDownload", "Unable to start download", exception);
                        Toast
                            .makeText(this, "Не удалось начать скачивание файла", Toast.LENGTH_LONG)
                            .show();
                    }
                }
            );
    }

    @Override
    protected void load() {
        config = CapConfig.loadDefault(this);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PackageInfo webViewPackage = WebView.getCurrentWebViewPackage();
                int majorVersion =
                    webViewPackage == null
                        ? 0
                        : Integer.parseInt(webViewPackage.versionName.split("\\.")[0]);
                // From major version 144 the SystemBars plugin's inset handling is turned off and
                // the window draws behind the system bars.
                if (majorVersion >= 144) {
                    config.getPluginConfiguration("SystemBars").getConfigJSON().put("insetsHandling", "disable");
                    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
                }
            }
        } catch (Exception exception) {
            Log.w("BrameZaKeyboard", "Using legacy WebView inset handling", exception);
        }

        // The overlay is added before super.load so it already covers the WebView when loading
        // starts.
        showStartupOverlay();
        super.load();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("brameza.startup.scene", startupScene);
        super.onSaveInstanceState(outState);
    }

    private void showStartupOverlay() {
        if (startupOverlay != null) return;
        // Rotate through the four startup scenes across launches.
        if (startupScene < 0 || startupScene >= StartupAnimationView.SCENE_COUNT) {
            SharedPreferences preferences = getSharedPreferences("brameza-startup", MODE_PRIVATE);
            // floorMod keeps any stored value in range. With four scenes, a stored 6 picks scene 2
            // and writes 3 for the next launch.
            startupScene = Math.floorMod(preferences.getInt("next-scene", 0), StartupAnimationView.SCENE_COUNT);
            preferences.edit().putInt("next-scene", (startupScene + 1) % StartupAnimationView.SCENE_COUNT).apply();
        }
        StartupAnimationView overlay = new StartupAnimationView(this, startupScene);
        addContentView(overlay, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        startupOverlay = overlay;
    }

    private void hideStartupOverlay() {
        View overlay = startupOverlay;
        if (overlay == null) return;
        // Cleared before the animation starts, so a second hide call during the fade returns early
        // instead of animating and removing the view twice.
        startupOverlay = null;
        // Fades to transparent in 160 ms for the winter scene and 90 ms for the others, then
        // detaches the view from its parent.
        overlay
            .animate()
            .alpha(0f)
            .setDuration(startupScene == StartupAnimationView.WINTER_SCENE ? 160 : 90)
            .withEndAction(
                () -> ((ViewGroup) overlay.getParent()).removeView(overlay)
            )
            .start();
    }

    private class StartupBridge {

        @JavascriptInterface
        public String getLaunchId() {
            return launchId;
        }

        @JavascriptInterface
        public void startupReady() {
            runOnUiThread(() -> hideStartupOverlay());
        }

        @SuppressWarnings("deprecation")
        @JavascriptInterface
        public boolean lightVibration() {
            try {
                Vibrator vibrator;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    VibratorManager manager =
                        (VibratorManager) getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                    vibrator = manager == null ? null : manager.getDefaultVibrator();
                } else vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // Returns false when no vibrator is present, so the page can tell that haptics are
                // unavailable.
                if (vibrator == null || !vibrator.hasVibrator()) return false;

                // API 33 and up plays the predefined click effect. API 26 to 32 plays a 20 ms
                // one-shot at amplitude 130. Older versions use the plain 20 ms call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    vibrator.vibrate(
                        VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK),
                        VibrationAttributes.createForUsage(VibrationAttributes.USAGE_PHYSICAL_EMULATION)
                    );
                } else {
                    AudioAttributes attributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .build();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vibrator.vibrate(
                        VibrationEffect.createOneShot(20, 130),
                        attributes
                    );
                    else vibrator.vibrate(20, attributes);
                }
                return true;
            } catch (RuntimeException exception) {
                Log.w("BrameZaNative", "Navigation vibration unavailable", exception);
                return false;
            }
        }

        @JavascriptInterface
        public boolean openAuthUrl(String value) {
            Uri uri = Uri.parse(value);
            // Only an exact match passes. An explicit ":443" sets a port and is rejected, and so
            // does any other path. Query strings are not checked.
            boolean allowed =
                "https".equals(uri.getScheme()) &&
                "app-login.example".equals(uri.getHost()) &&
                uri.getPort() == -1 &&
                "/native-auth/start".equals(uri.getPath());
            if (!allowed) return false;

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // The launch is posted to the UI thread, so true means the URL was accepted, not that
            // a browser opened. A missing browser only shows a toast.
            runOnUiThread(() -> {
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException exception) {
                    Toast
                        .makeText(MainActivity.this, "Не найден браузер для входа", Toast.LENGTH_SHORT)
                        .show();
                }
            });
            return true;
        }
    }
}
