/*
 * Robolectric tests for the list screens. They cover the DJ home with its banners and buttons, the
 * category tiles and tag lists, a ranking list, the ring tab, search by tag, button and Enter with
 * its empty and no-match cases, and the no-network panels. Each test builds fresh activities. It
 * reads the intents they start through next(), and assertList checks the SongListActivity intent's
 * songPath, name and type extras.
 */
package com.bralerix.cardj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import com.bralerix.cardj.activity.PlayRingActivity;
import com.bralerix.cardj.activity.PlaySongActivity;
import com.bralerix.cardj.activity.SearchActivity;
import com.bralerix.cardj.activity.SongListActivity;
import com.bralerix.cardj.bean.SongInfo;
import com.bralerix.cardj.fragment.RingFragment;
import com.bralerix.cardj.sites.StandInSites;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    /**
     * Static and run once for the class, before any test loads a list.
     */
    @BeforeClass
    public static void startSites() {
        StandInSites.start();
    }

    @Test
    public void djHomeListsTheLatestAndItsBannersAndButtonsOpenTheirLists() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView songs = main.findViewById(R.id.lv_song);
        // A real sleep without idling the main looper: the list can load on a worker thread, but
        // nothing it posts to the main thread runs yet.
        Thread.sleep(1000);
        assertEquals("no rows until the list reaches the main thread", 0, songs.getAdapter().getCount());
        // Counts only once the main thread has run the posted update; Wait.until has to let that
        // happen.
        Wait.until("the latest list", () -> songs.getCount() == 8);

        // The first child of the fragment_ad container is taken as the banner pager.
        ViewPager banners = (ViewPager) ((ViewGroup) main.findViewById(R.id.fragment_ad)).getChildAt(0);
        // The pager starts on page 1, the first real banner.
        shownPage(banners).performClick();
        assertList(next(main), "http://www.72dj.com/top/2_1.htm", "现场DJ", 0);
        // Jumps straight to page 4 without animation; the 50 ms idle lets the pager lay it out
        // before shownPage looks for it.
        banners.setCurrentItem(4, false);
        Wait.idleFor(50);
        shownPage(banners).performClick();
        assertList(next(main), "http://www.72dj.com/top/5_1.htm", "车载DJ", 0);

        main.findViewById(R.id.tv_rank).performClick();
        assertList(next(main), "http://www.72dj.com/top/top.htm", "试听榜", 0);
        main.findViewById(R.id.iv_search).performClick();
        assertEquals(SearchActivity.class.getName(), next(main).getComponent().getClassName());

        // Row 1 is the second song, whose url and name extras are checked below.
        songs.performItemClick(songs.getChildAt(1), 1, 1);
        Intent play = next(main);
        assertEquals(PlaySongActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("http://www.72dj.com/play/61002.htm", play.getStringExtra("url"));
        assertEquals("DJ阿远 - 酒吧嗨曲串烧", play.getStringExtra("name"));
    }

    @Test
    public void categoryTileOpensItsTagListWhichLoads() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rb_class).performClick();
        Wait.idleFor(100);
        RecyclerView tiles = main.findViewById(R.id.rv_ring);
        // The class tab shows 14 tiles; tile 1 opens the tag list with type 1, unlike the type 0
        // used by the rank and banner lists.
        assertEquals(14, tiles.getAdapter().getItemCount());
        tiles.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent intent = next(main);
        assertList(intent, "http://www.72dj.com/tagst/lq16.htm", "酒吧", 1);

        SongListActivity list = Robolectric.buildActivity(SongListActivity.class, intent).setup().get();
        assertEquals("酒吧", ((TextView) list.findViewById(R.id.tv_title)).getText().toString());
        ListView songs = list.findViewById(R.id.lv_song);
        Wait.until("the tag list", () -> songs.getCount() == 5);
        songs.performItemClick(songs.getChildAt(0), 0, 0);
        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals(PlaySongActivity.class.getName(), play.getComponent().getClassName());
        // Only the page pattern is checked, since which song is first depends on the served list.
        assertTrue(play.getStringExtra("url").matches("http://www\\.72dj\\.com/play/\\d+\\.htm"));
    }

    @Test
    public void songListParsesARankingPage() {
        // Builds the intent by hand with the same three extras the other screens send, pointing at
        // a ranking page.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SongListActivity.class)
                .putExtra("songPath", "http://www.72dj.com/top/down.htm").putExtra("name", "下载榜").putExtra("type", 0);
        SongListActivity list = Robolectric.buildActivity(SongListActivity.class, intent).setup().get();
        ListView songs = list.findViewById(R.id.lv_song);
        Wait.until("the ranking list", () -> songs.getCount() == 6);
        // getView with no convertView inflates a new row, so the listen button's own click is
        // tested apart from any row on screen.
        songs.getAdapter().getView(0, null, songs).findViewById(R.id.tv_listen).performClick();
        assertEquals(PlaySongActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        list.findViewById(R.id.iv_back).performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void ringTabListsRingsAndARowOpensTheRingPlayer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rb_design).performClick();
        Wait.idleFor(100);
        ListView rings = null;
        // The list is found through the fragment manager because the ring tab's list has the same
        // id as the DJ home's list.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RingFragment) {
                rings = fragment.getView().findViewById(R.id.lv_song);
            }
        }
        // rings is reassigned in the loop and so cannot be used in the lambda; this final copy
        // can, and is null if no RingFragment was found.
        ListView shown = rings;
        Wait.until("the ring list", () -> shown.getCount() == 8);
        shown.performItemClick(shown.getChildAt(2), 2, 2);
        Intent play = next(main);
        assertEquals(PlayRingActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getStringExtra("url").matches("https://www\\.13400\\.com/ling/\\d+\\.html"));
    }

    @Test
    public void searchByTagByButtonAndByEnterAndTheEmptyAndNoMatchCases() throws Exception {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        RecyclerView tags = search.findViewById(R.id.rv_search);
        ListView results = search.findViewById(R.id.lv_result);
        Wait.idleFor(100);
        // Tag 5 is expected to search one artist; every result name is checked case-insensitively
        // for it below.
        tags.findViewHolderForAdapterPosition(5).itemView.performClick();
        Wait.until("results for a tag", () -> results.getVisibility() == View.VISIBLE && results.getCount() > 0);
        assertEquals(View.GONE, tags.getVisibility());
        for (int i = 0; i < results.getCount(); i++) {
            assertTrue(((SongInfo) results.getItemAtPosition(i)).getRingName()
                    .toLowerCase().contains("dj阿远"));
        }

        EditText keyword = search.findViewById(R.id.et_search);
        // An empty keyword must not start a search; only the prompt toast appears.
        keyword.setText("");
        search.findViewById(R.id.tv_search).performClick();
        assertEquals("请输入歌曲", ShadowToast.getTextOfLatestToast());

        keyword.setText("一路向北");
        search.findViewById(R.id.tv_search).performClick();
        Wait.until("results for a typed keyword", () -> results.getCount() == 1);

        keyword.setText("没有这首歌");
        // Only a key-down for Enter is sent; it starts the search like the button.
        keyword.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // As on the DJ home, a real sleep without looper idling; the adapter still holds the one
        // earlier row until the main thread gets the empty result.
        Thread.sleep(1000);
        assertEquals("the shown row until the next results reach the main thread", 1, results.getAdapter().getCount());
        View noData = search.findViewById(R.id.ll_no_data);
        Wait.until("the no-data panel", () -> noData.getVisibility() == View.VISIBLE);

        keyword.setText("伤感");
        keyword.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // A later match must hide the no-data panel again.
        Wait.until("results for Enter", () -> noData.getVisibility() == View.GONE && results.getCount() > 0);
        results.performItemClick(results.getChildAt(0), 0, 0);
        Intent play = shadowOf(search).getNextStartedActivity();
        assertEquals(PlayRingActivity.class.getName(), play.getComponent().getClassName());
    }

    @Test
    public void withoutNetworkTheListsShowTheNoNetworkPanel() {
        Context app = RuntimeEnvironment.getApplication();
        // With no active network, each list screen is expected to show its no-network panel
        // instead of fetching.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View noNet = main.findViewById(R.id.ll_no_net);
        Wait.until("the DJ home's no-network panel", () -> noNet.getVisibility() == View.VISIBLE);
        // The list is hidden, not just left empty, while the panel shows.
        assertEquals(View.GONE, main.findViewById(R.id.lv_song).getVisibility());
        assertEquals("网络加载错误", ShadowToast.getTextOfLatestToast());

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.et_search)).setText("抖音");
        search.findViewById(R.id.tv_search).performClick();
        View searchNoNet = search.findViewById(R.id.ll_no_net);
        Wait.until("the search's no-network panel", () -> searchNoNet.getVisibility() == View.VISIBLE);
    }

    /**
     * ViewPager keeps neighbouring pages as children too, so the page in view is the one whose
     * left edge equals the pager's scroll offset; with none matching, the test fails.
     */
    private static View shownPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no banner shown");
    }

    /**
     * Each call takes the next intent off the queue, so repeated calls return started activities
     * in order.
     */
    private static Intent next(MainActivity main) {
        return shadowOf(main).getNextStartedActivity();
    }

    private static void assertList(Intent intent, String path, String name, int type) {
        assertEquals(SongListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(path, intent.getStringExtra("songPath"));
        assertEquals(name, intent.getStringExtra("name"));
        // Default -1 makes a missing type extra fail instead of matching type 0.
        assertEquals(type, intent.getIntExtra("type", -1));
    }
}
