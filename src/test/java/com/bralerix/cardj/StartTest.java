package com.bralerix.cardj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.bralerix.cardj.activity.SplashActivity;
import com.bralerix.cardj.fragment.AboutFragment;
import com.bralerix.cardj.fragment.ClassesByTypeFragment;
import com.bralerix.cardj.fragment.DjFragment;
import com.bralerix.cardj.fragment.RingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensMainAndEachTabShowsItsFragment() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(visible(main) instanceof DjFragment);
        main.findViewById(R.id.rb_class).performClick();
        assertTrue(visible(main) instanceof ClassesByTypeFragment);
        main.findViewById(R.id.rb_design).performClick();
        assertTrue(visible(main) instanceof RingFragment);
        main.findViewById(R.id.rb_mine).performClick();
        assertTrue(visible(main) instanceof AboutFragment);
        main.findViewById(R.id.rb_ring).performClick();
        assertTrue(visible(main) instanceof DjFragment);
    }

    private static Fragment visible(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) {
                assertEquals(null, shown);
                shown = f;
            }
        }
        return shown;
    }
}
