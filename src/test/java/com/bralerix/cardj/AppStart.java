/*
 * Calls StandInSites.start and Wait.atToday, then builds SplashActivity with a MAIN intent and
 * moves the main looper on two seconds. This lets the splash start its next activity. It builds
 * MainActivity from the intent that was started, waits for song rows, draws the whole window into
 * a bitmap and saves it as a PNG. NATIVE graphics mode gives Robolectric real drawing, so the
 * image holds pixels.
 */
package com.bralerix.cardj;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.bralerix.cardj.activity.SplashActivity;
import com.bralerix.cardj.sites.StandInSites;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The app's host here, not a test: starts the stand-in sites, runs the launcher activity in
 * Robolectric on to MainActivity, waits for the DJ list and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StandInSites.start();
        Wait.atToday();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        // Only the main looper's clock moves; the splash's delayed start runs within these two
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent main = shadowOf(splash).getNextStartedActivity();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        ListView list = activity.findViewById(R.id.lv_song);
        // Polls up to 100 times at 100 ms, about ten seconds, with a real sleep for the loading
        // thread and a looper idle so its results reach the list.
        for (int i = 0; i < 100 && list.getCount() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        View screen = activity.getWindow().getDecorView();
        // Sized to the decor view after layout; ARGB_8888 keeps full colour for the PNG.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("MainActivity shows " + list.getCount() + " songs; screen in target/screen.png");
    }
}
