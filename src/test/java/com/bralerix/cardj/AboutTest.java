/*
 * Robolectric tests for the screen behind the rb_mine tab. They cover clearing with a timed
 * spinner and toast, the feedback screen, the two policy rows opening bundled pages in
 * WebViewActivity, and the local song list built from files in the songDownLoad folder. Each test
 * builds its own activities. aboutTab() opens MainActivity and switches to the tab first.
 */
package com.bralerix.cardj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.bralerix.cardj.activity.LocalSongActivity;
import com.bralerix.cardj.activity.OpinBackActivity;
import com.bralerix.cardj.activity.WebViewActivity;
import com.bralerix.cardj.bean.LocalInfo;
import com.bralerix.cardj.widget.RefreshView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    /**
     * Bounds the spinner's delay between 1.9 and 2.1 seconds, then checks that a page destroyed
     * before the delay ends shows no toast.
     */
    @Test
    public void clearShowsTheSpinnerForTwoSecondsThenToastsUnlessThePageIsGoneByThen() {
        MainActivity main = aboutTab();
        main.findViewById(R.id.rl_clear).performClick();
        Dialog spinner = ShadowDialog.getLatestDialog();
        // Being returned by getLatestDialog, RefreshView is a Dialog, so the instanceof check
        // shows the spinner, not some other dialog, is the latest one.
        assertTrue(spinner instanceof RefreshView && spinner.isShowing());
        Wait.idleFor(1900);
        assertTrue(spinner.isShowing());
        // 1900 + 200 = 2100 ms in all, just past the two-second mark.
        Wait.idleFor(200);
        assertFalse(spinner.isShowing());
        assertEquals("清理完成", ShadowToast.getTextOfLatestToast());

        // A second MainActivity, so the first one's finished clear cannot affect this half.
        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
        left.get().findViewById(R.id.rb_mine).performClick();
        Wait.idleFor(100);
        left.get().findViewById(R.id.rl_clear).performClick();
        // Reset after the click, so any toast now seen can only come after the activity is
        // destroyed.
        ShadowToast.reset();
        // Runs the lifecycle down in order before the 2100 ms pass, so a timed toast would fire on
        // a destroyed page.
        left.pause().stop().destroy();
        Wait.idleFor(2100);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackSendsWithThanksAndBackCloses() {
        MainActivity main = aboutTab();
        main.findViewById(R.id.rl_help).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(OpinBackActivity.class.getName(), intent.getComponent().getClassName());

        // Built from the intent MainActivity started, so it gets the same extras.
        OpinBackActivity opin = Robolectric.buildActivity(OpinBackActivity.class, intent).setup().get();
        opin.findViewById(R.id.btn_send).performClick();
        assertEquals("感谢您的宝贵意见", ShadowToast.getTextOfLatestToast());
        assertTrue(opin.isFinishing());
        // A second instance, because the first is already finishing after the send.
        OpinBackActivity again = Robolectric.buildActivity(OpinBackActivity.class, intent).setup().get();
        again.findViewById(R.id.iv_back).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void policyRowsOpenTheirBundledPages() {
        MainActivity main = aboutTab();
        main.findViewById(R.id.tv_fw).performClick();
        Intent service = shadowOf(main).getNextStartedActivity();
        // Each row passes its page through the url extra; the two rows point at different bundled
        // asset files.
        assertEquals("file:///android_asset/yh.html", service.getStringExtra("url"));
        main.findViewById(R.id.tv_ys).performClick();
        Intent privacy = shadowOf(main).getNextStartedActivity();
        assertEquals("file:///android_asset/ys.html", privacy.getStringExtra("url"));

        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, privacy).setup().get();
        assertEquals("隐私协议", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
        // The shadow WebView records the last URL given to it, which shows the activity loaded the
        // extra it received.
        assertEquals("file:///android_asset/ys.html", shadowOf((android.webkit.WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
        page.findViewById(R.id.iv_back).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void localSongsListsTheDownloadedFilesWithReadableSizes() throws Exception {
        // Built before the folder is created in this test, so no file is listed.
        ListView empty = Robolectric.buildActivity(LocalSongActivity.class).setup().get().findViewById(R.id.lv_local);
        assertEquals(0, empty.getCount());

        File folder = new File(Environment.getExternalStorageDirectory(), "songDownLoad");
        folder.mkdirs();
        Files.write(new File(folder, "晚风.mp3").toPath(), new byte[2048]);
        // A new activity, since the first had already built its list at setup.
        LocalSongActivity local = Robolectric.buildActivity(LocalSongActivity.class).setup().get();
        ListView list = local.findViewById(R.id.lv_local);
        assertEquals(1, list.getCount());
        LocalInfo info = (LocalInfo) list.getItemAtPosition(0);
        assertEquals("晚风.mp3", info.getName());
        // 2048 bytes / 1000 = 2.048, shown to two places as 2.05 kB, so the size uses 1000-byte
        // kilobytes.
        assertEquals("2.05 kB", info.getSize());
        // Checks that the row view shows the same text the bean holds.
        assertEquals("2.05 kB", ((TextView) list.getChildAt(0).findViewById(R.id.tv_size)).getText().toString());
    }

    private static MainActivity aboutTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rb_mine).performClick();
        // Gives the main looper 100 ms to process the tab switch before the tab's views are
        // clicked.
        Wait.idleFor(100);
        return main;
    }
}
