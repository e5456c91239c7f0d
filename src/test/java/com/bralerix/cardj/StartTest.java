/*
 * Robolectric tests that drive the app's screens through their lifecycles: launch through the
 * splash and tab switching, the first-run agreement dialog accepted and declined, and the splash
 * shown on a return from the background. Each test builds activities with Robolectric controllers,
 * then runs the main looper, directly or through Wait, so that posted and delayed work has
 * happened before it asserts. The tests read and reset state shared with the app: fields of the
 * ADManager singleton, the "firstRule" key in the "ring_data" preferences, ShadowDialog's list of
 * shown dialogs and ShadowLog's entries.
 */
package com.bralerix.cardj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.bralerix.cardj.activity.OpinBackActivity;
import com.bralerix.cardj.activity.SongListActivity;
import com.bralerix.cardj.activity.SplashActivity;
import com.bralerix.cardj.activity.WebViewActivity;
import com.bralerix.cardj.ad.ADManager;
import com.bralerix.cardj.fragment.AboutFragment;
import com.bralerix.cardj.fragment.ClassesByTypeFragment;
import com.bralerix.cardj.fragment.DjFragment;
import com.bralerix.cardj.fragment.RingFragment;
import com.bralerix.cardj.widget.AgreementDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensMainAndEachTabShowsItsFragment() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        // Runs every task due within two seconds, so the splash must start MainActivity and finish
        // within that delay for the next asserts to pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        // Built from the splash's own intent, so MainActivity sees whatever extras the splash put
        // on it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(visible(main) instanceof DjFragment);
        // The clicks go class, design, mine and then ring, so the last check also proves that
        // coming back to the first tab shows DjFragment again.
        main.findViewById(R.id.rb_class).performClick();
        assertTrue(visible(main) instanceof ClassesByTypeFragment);
        main.findViewById(R.id.rb_design).performClick();
        assertTrue(visible(main) instanceof RingFragment);
        main.findViewById(R.id.rb_mine).performClick();
        assertTrue(visible(main) instanceof AboutFragment);
        main.findViewById(R.id.rb_ring).performClick();
        assertTrue(visible(main) instanceof DjFragment);
    }

    @Test
    public void firstRunAgreementStartsAdsAndAnalyticsOnConfirmAndIsNotShownAgain() {
        Application app = RuntimeEnvironment.getApplication();
        // Cleared first, so the assertNotNull after confirming proves that the confirm click set
        // it.
        ADManager.getInstance().mTTAdNative = null;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Wait.shown throws AssertionError unless setup() has left an AgreementDialog showing.
        Dialog agreement = Wait.shown(AgreementDialog.class);

        agreement.findViewById(R.id.tv_rule).performClick();
        // getNextStartedActivity removes the intent it returns, so each check sees only the
        // activity started by the click just before it.
        assertPage(shadowOf(main).getNextStartedActivity(), "file:///android_asset/ys.html");
        agreement.findViewById(R.id.tv_agree).performClick();
        assertPage(shadowOf(main).getNextStartedActivity(), "file:///android_asset/yh.html");

        agreement.findViewById(R.id.tv_confirm).performClick();
        assertFalse(agreement.isShowing());
        assertTrue(app.getSharedPreferences("ring_data", 0).getBoolean("firstRule", false));
        assertNotNull(ADManager.getInstance().mTTAdNative);
        // The UMConfigure stub logs one line per init, so exactly one entry means analytics
        // started once.
        assertTrue(ShadowLog.getLogsForTag("UMConfigure").size() == 1);
        // Lets the ad callbacks posted to the main looper run before the loaded flag is read.
        Wait.idleFor(100);
        assertTrue(ADManager.getInstance().mIsLoaded);

        // The next launch: the application starts the ads itself and no dialog shows.
        ADManager.getInstance().mTTAdNative = null;
        // Calling onCreate again plays the next launch; with firstRule now true, the application
        // itself must set mTTAdNative.
        app.onCreate();
        assertNotNull(ADManager.getInstance().mTTAdNative);
        // Empties the shown-dialog list, so the loop below sees only dialogs from the new
        // MainActivity.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof AgreementDialog);
        }
    }

    @Test
    public void decliningTheAgreementClosesEveryActivity() {
        // Started first, so the test checks that cancelling also finishes an activity other than
        // the one showing the dialog.
        SongListActivity other = Robolectric.buildActivity(SongListActivity.class).setup().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Wait.shown(AgreementDialog.class).findViewById(R.id.tv_cancel).performClick();
        assertTrue(main.isFinishing());
        assertTrue(other.isFinishing());
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("ring_data", 0).getBoolean("firstRule", false));
    }

    @Test
    public void returningFromTheBackgroundShowsTheSplashAndComesBackToTheSameScreen() {
        // Must run before any activity is built, so the app reads today's date.
        Wait.atToday();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Back from another screen of the app: no splash.
        ActivityController<OpinBackActivity> other = Robolectric.buildActivity(OpinBackActivity.class).setup();
        main.pause().stop();
        // The other screen is only paused when main restarts, so the app never has all of its
        // activities stopped at once, and no splash is expected.
        other.pause();
        main.restart().resume();
        other.stop().destroy();
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        // Home, then back to the app: the splash shows and finishes back to the same screen.
        main.pause().stop();
        // This time no other activity is started, so the restart alone must start SplashActivity.
        main.restart();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        main.resume();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, intent).setup();
        // Stopping main again puts the splash in front, as on a device.
        main.pause().stop();
        Wait.idleFor(2000);
        assertTrue(splash.get().isFinishing());
        // The splash finishes without starting anything, which leaves the same MainActivity
        // underneath on screen.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        assertTrue(ADManager.getInstance().goMain);
    }

    /**
     * A null intent fails here with a NullPointerException rather than an assertion message.
     */
    private static void assertPage(Intent intent, String url) {
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("url"));
    }

    /**
     * Idles the looper first so that pending fragment transactions commit; fails if more than one
     * fragment is visible and returns null if none is, which makes the caller's instanceof check
     * fail.
     */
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
