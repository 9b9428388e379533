/*
 * Robolectric tests that launch MainActivity with native graphics and check its WebView setup, the
 * startup overlay's scene rotation, drawing and fade-out, the methods of the BrameZaNative
 * JavaScript interface, page downloads and the inset handling chosen by WebView version. Each test
 * launches through launch(), finds the overlay among the content view's children with overlay(),
 * and calls interface methods by reflection through call(). idle() moves the main looper on in 10
 * ms steps so that animations progress. The brameza-startup preferences hold next-scene, the scene
 * of the next launch, and writing it before launch() forces a scene.
 */
package net.brameza.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.CapConfig;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * Only this exact scheme, host, default port and path pass openAuthUrl; the test adds a query
     * to show that a query string is accepted.
     */
    private static final String AUTH_URL = "https://app-login.example/native-auth/start";

    @Test
    public void launchShowsTheBridgePageUnderTheOverlay() {
        MainActivity activity = launch().get();
        WebView webView = activity.getBridge().getWebView();

        // With no server.url in the app's config, the bridge loads index.html from the local web
        // assets.
        assertEquals("file:///android_asset/public/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertFalse(webView.isVerticalScrollBarEnabled());
        assertFalse(webView.isHorizontalScrollBarEnabled());
        assertEquals(Color.rgb(7, 8, 14), shadowOf(webView).getBackgroundColor());
        assertNotNull(shadowOf(webView).getJavascriptInterface("BrameZaNative"));
        assertNotNull(shadowOf(webView).getDownloadListener());
        assertNotNull(shadowOf(webView).getWebViewClient());
        // The WebView must be the first child of the content view and the overlay the last, so the
        // overlay is drawn above the page.
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(webView, content.getChildAt(0));
        assertEquals(overlay(activity), content.getChildAt(content.getChildCount() - 1));
    }

    @Test
    public void scenesRotateAcrossLaunchesAndSurviveRecreation() {
        // Robolectric gives each test a fresh application, so the first launch finds no stored
        // scene and shows 0; each launch stores the scene after its own, so after scenes 0 and 1
        // the stored value is 2.
        assertEquals(0, scene(launch().get()));
        ActivityController<MainActivity> second = launch();
        assertEquals(1, scene(second.get()));
        assertEquals(2, storedScene());

        String launchId = (String) call(second.get(), "getLaunchId");
        // Recreating the same activity keeps its scene and does not advance the stored value, but
        // it gets a new launch id, which then stays the same between calls.
        second.recreate();
        assertEquals(1, scene(second.get()));
        assertEquals(2, storedScene());
        assertNotEquals(launchId, call(second.get(), "getLaunchId"));
        assertEquals(call(second.get(), "getLaunchId"), call(second.get(), "getLaunchId"));

        // A corrupt stored value is folded into 0..3 (-1 gives scene 3 and stores 0).
        preferences().edit().putInt("next-scene", -1).commit();
        assertEquals(3, scene(launch().get()));
        assertEquals(0, storedScene());
    }

    @Test
    public void overlayDrawsEachSceneArtworkBrandAndDots() {
        int[] artwork = {
            Color.rgb(92, 52, 28), Color.rgb(78, 36, 112), Color.rgb(24, 84, 72), Color.rgb(36, 78, 120)
        };
        for (int scene = 0; scene < 4; scene++) {
            preferences().edit().putInt("next-scene", scene).commit();
            StartupAnimationView overlay = overlay(launch().get());
            Bitmap frame = draw(overlay);
            // The art rectangle is read from the view's private fields, so the samples follow its
            // layout at any screen size; the point 5% across and 12% down must show each scene's
            // own colour.
            float left = ReflectionHelpers.getField(overlay, "artLeft");
            float top = ReflectionHelpers.getField(overlay, "artTop");
            float width = ReflectionHelpers.getField(overlay, "artWidth");
            float height = ReflectionHelpers.getField(overlay, "artHeight");
            assertEquals("scene " + scene, artwork[scene],
                frame.getPixel((int) (left + width * 0.05f), (int) (top + height * 0.12f)));
            if (scene != 0) continue;

            // The brand text, then its mark with ".NET", then the middle dot are drawn over the art.
            int textTop = (int) (top + height * 0.07f), textBottom = (int) (top + height * 0.14f);
            // The band from 7% to 14% of the art height is split at 60% of the width, and gold
            // must appear both in the text part and in the mark part.
            assertTrue(hasGold(frame, (int) left, textTop, (int) (left + width * 0.6f), textBottom));
            assertTrue(hasGold(frame, (int) (left + width * 0.6f), textTop, (int) (left + width), textBottom));
            // At 93.8% of the height, at the centre, the dots must cover the art colour.
            assertNotEquals(artwork[0], frame.getPixel((int) (left + width / 2), (int) (top + height * 0.938f)));
            idle(400);
            assertFalse("the artwork keeps moving", frame.sameAs(draw(overlay)));
        }
    }

    @Test
    public void startupReadyFadesOutTheOverlayOnce() {
        // Frames then follow the clock that idle() advances, so the fade takes its own duration.
        ShadowChoreographer.setPaused(true);
        MainActivity activity = launch().get();
        // startupReady is called through the JavaScript interface; after 60 ms the fade has begun,
        // and by 150 ms the overlay has been removed from the content view.
        call(activity, "startupReady");
        idle(60);
        assertTrue(overlay(activity).getAlpha() < 1f);
        idle(90);
        assertNull(overlay(activity));
        // A second call after removal must not throw or bring the overlay back.
        call(activity, "startupReady");
        idle(200);

        // Winter fades for 160 ms.
        preferences().edit().putInt("next-scene", 3).commit();
        MainActivity winter = launch().get();
        call(winter, "startupReady");
        // The winter overlay is still there at 150 ms and gone by 230 ms.
        idle(150);
        assertNotNull(overlay(winter));
        idle(80);
        assertNull(overlay(winter));
    }

    @Test
    public void onlyTheErrorPageRemovesTheOverlayWhenLoaded() {
        MainActivity activity = launch().get();
        WebView webView = activity.getBridge().getWebView();
        ShadowWebView shadow = shadowOf(webView);
        // A successful page load, and loading the same page again, must leave the overlay in place
        // after 300 ms.
        shadow.performSuccessfulPageLoadClientCallbacks();
        webView.loadUrl(shadow.getLastLoadedUrl());
        idle(300);
        assertNotNull(overlay(activity));

        // A main-frame error makes the bridge's client load the configured error page, which needs
        // server.errorPath set to error.html; the overlay must then be gone within 300 ms.
        shadow.getWebViewClient().onReceivedError(webView, mainFrameRequest(), new WebResourceError() {
            @Override public int getErrorCode() { return android.webkit.WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "offline"; }
        });
        assertEquals("file:///android_asset/public/error.html", shadow.getLastLoadedUrl());
        idle(300);
        assertNull(overlay(activity));
    }

    @Test
    public void lightVibrationClicksOrAnswersFalseWithoutVibrator() {
        MainActivity activity = launch().get();
        Vibrator vibrator = activity.getSystemService(VibratorManager.class).getDefaultVibrator();
        // With the default vibrator present the call answers true and plays the predefined click
        // effect; once the shadow reports no vibrator it answers false.
        assertEquals(true, call(activity, "lightVibration"));
        assertEquals(VibrationEffect.EFFECT_CLICK, shadowOf(vibrator).getEffectId());

        shadowOf(vibrator).setHasVibrator(false);
        assertEquals(false, call(activity, "lightVibration"));
    }

    @Test
    public void openAuthUrlOpensOnlyTheLoginStartPage() {
        MainActivity activity = launch().get();
        assertEquals(true, call(activity, "openAuthUrl", AUTH_URL + "?state=1"));
        // idle(0) runs whatever the call posted to the main looper before the started intent is
        // read.
        idle(0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(Uri.parse(AUTH_URL + "?state=1"), intent.getData());

        // Each refused URL differs from the allowed one in just one part: scheme, host, port or
        // path.
        for (String refused : new String[] {
            "http://app-login.example/native-auth/start", "https://other.example/native-auth/start",
            "https://app-login.example:8443/native-auth/start", "https://app-login.example/native-auth/other"
        }) {
            assertEquals(refused, false, call(activity, "openAuthUrl", refused));
        }
        idle(0);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With activity checks on, starting an intent that no activity resolves throws; the call
        // still answers true, and the failed start shows a toast instead of crashing the test.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals(true, call(activity, "openAuthUrl", AUTH_URL));
        idle(0);
        assertEquals("Не найден браузер для входа", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageDownloadsGoToTheDownloadManager() {
        MainActivity activity = launch().get();
        DownloadListener listener = shadowOf(activity.getBridge().getWebView()).getDownloadListener();
        DownloadManager manager = activity.getSystemService(DownloadManager.class);
        String url = "https://files.example/report.pdf";
        // The cookie set here for the download URL must be sent with the request.
        CookieManager.getInstance().setCookie(url, "session=42");

        // The title comes from the quoted filename in Content-Disposition, and the file goes to
        // the public Download folder under that name.
        listener.onDownloadStart(url, "TestAgent/1", "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        assertEquals("Загрузка началась", ShadowToast.getTextOfLatestToast());
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals(Map.of("User-Agent", "TestAgent/1", "Cookie", "session=42"), headers(request));
        assertEquals("application/pdf", shadowOf(request).getMimeType());
        assertEquals("report.pdf", shadowOf(request).getTitle());
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/Download/report.pdf"));
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
            shadowOf(request).getNotificationVisibility());

        // A blank user agent, a URL with no cookies, and a null disposition and MIME type still
        // enqueue a request, but one with no headers.
        listener.onDownloadStart("http://other.example/a.txt", " ", null, null, 1);
        assertEquals(Map.of(), headers(shadowOf(manager).getRequest(1)));

        // A non-HTTP URL enqueues nothing: the count stays at the two requests above and an error
        // toast is shown.
        listener.onDownloadStart("ftp://files.example/a.txt", "TestAgent/1", null, "text/plain", 1);
        assertEquals("Не удалось начать скачивание файла", ShadowToast.getTextOfLatestToast());
        assertEquals(2, shadowOf(manager).getRequestCount());
    }

    @Test
    public void webView144DisablesSystemBarsInsetHandling() {
        // With no WebView package, with version 143, or with a version that does not start with a
        // number, the window fits system windows; with 144 it does not.
        assertTrue(usesLegacyInsets(null));
        assertTrue(usesLegacyInsets("143.0.7499.34"));
        assertTrue(usesLegacyInsets("dev"));
        assertFalse(usesLegacyInsets("144.0.7559.59"));
    }

    /**
     * Sets the current WebView package and launches, then checks that the SystemBars plugin config
     * and the window agree: insetsHandling is absent exactly when the decor fits system windows,
     * and otherwise it is disable. Returns whether the decor fits.
     */
    private boolean usesLegacyInsets(String webViewVersion) {
        PackageInfo webViewPackage = null;
        if (webViewVersion != null) {
            webViewPackage = new PackageInfo();
            webViewPackage.versionName = webViewVersion;
        }
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        MainActivity activity = launch().get();
        // config is the activity's protected field, and getPluginConfiguration creates an empty
        // SystemBars object when there is none, so optString then gives null.
        CapConfig config = ReflectionHelpers.getField(activity, "config");
        String insets = config.getPluginConfiguration("SystemBars").getConfigJSON().optString("insetsHandling", null);
        boolean fits = activity.getWindow().decorFitsSystemWindows();
        assertEquals(insets == null, fits);
        assertTrue(insets == null || insets.equals("disable"));
        return fits;
    }

    private static ActivityController<MainActivity> launch() {
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // its views are laid out and can be drawn.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Returns the first StartupAnimationView among the content view's children, or null once the
     * overlay has been removed; the tests take null to mean that the fade is over.
     */
    private static StartupAnimationView overlay(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int index = 0; index < content.getChildCount(); index++) {
            if (content.getChildAt(index) instanceof StartupAnimationView) {
                return (StartupAnimationView) content.getChildAt(index);
            }
        }
        return null;
    }

    private static int scene(MainActivity activity) {
        return ReflectionHelpers.getField(overlay(activity), "scene");
    }

    /**
     * The same preferences the activity reads, so a value committed here is seen by the next
     * launch.
     */
    private static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("brameza-startup", Context.MODE_PRIVATE);
    }

    private static int storedScene() {
        // A default of -100 tells an absent key apart from any stored scene, including a corrupt
        // negative one.
        return preferences().getInt("next-scene", -100);
    }

    /**
     * Finds the object registered as BrameZaNative and calls the named method on it by reflection;
     * every argument is passed as a String, so only methods whose parameters are all strings can
     * be reached, and a primitive result comes back boxed.
     */
    private static Object call(MainActivity activity, String method, String... arguments) {
        Object bridge = shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("BrameZaNative");
        ReflectionHelpers.ClassParameter<?>[] parameters = new ReflectionHelpers.ClassParameter<?>[arguments.length];
        for (int index = 0; index < arguments.length; index++) {
            parameters[index] = ReflectionHelpers.ClassParameter.from(String.class, arguments[index]);
        }
        return ReflectionHelpers.callInstanceMethod(bridge, method, parameters);
    }

    /** Lets time pass on the main looper in 10 ms steps, so frames come as the clock moves. */
    private static void idle(long millis) {
        // The do-while runs at least one step, so idle(0) still runs tasks already due; the last
        // step covers the remainder, so 15 ms runs steps of 10 and 5.
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, millis)));
            millis -= 10;
        } while (millis > 0);
    }

    private static Bitmap draw(View view) {
        // The view must already be laid out, since a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Whether a warm, light pixel (the gold of the brand text and its mark) lies in the rectangle. */
    private static boolean hasGold(Bitmap bitmap, int left, int top, int right, int bottom) {
        // Right and bottom are exclusive, and the scan stops at the first match.
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int pixel = bitmap.getPixel(x, y);
                // Red above 170, green above 120 and blue at least 50 below red accept warm, light
                // tones and reject the darker art.
                if (Color.red(pixel) > 170 && Color.green(pixel) > 120 && Color.blue(pixel) < Color.red(pixel) - 50) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Map<String, String> headers(DownloadManager.Request request) {
        Map<String, String> headers = new HashMap<>();
        // A header repeated in the request keeps only its last value.
        for (Pair<String, String> header : shadowOf(request).getRequestHeaders()) headers.put(header.first, header.second);
        return headers;
    }

    private static WebResourceRequest mainFrameRequest() {
        // Marked as main-frame, so the bridge's client treats the error as a page failure and
        // loads the error page.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse("file:///android_asset/public/index.html"); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
