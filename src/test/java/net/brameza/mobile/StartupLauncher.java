/*
 * Launches MainActivity in Robolectric, lets half a second of main-looper time pass, then draws
 * the whole decor view into a bitmap and writes it out as a PNG. It finishes by printing the scene
 * shown, the URL loaded and the file's absolute path.
 */
package net.brameza.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as Android does and saves what its window shows as target/startup.png. Not part of
 * the test suite: the README's start command runs it alone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartupLauncher {

    @Test
    public void launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The 500 ms let the tasks and animation frames that fall due in that time run before the
        // snapshot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and target must already exist
        // or the stream fails to open.
        File file = new File("target/startup.png");
        try (FileOutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Scene shown: " + ReflectionHelpers.getField(activity, "startupScene")
                + "; page loaded: " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl()
                + "; window saved as " + file.getAbsolutePath());
    }
}
