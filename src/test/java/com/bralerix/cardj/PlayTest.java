/*
 * Robolectric tests for the song player and the ring player. They cover play and pause, seeking,
 * switching to a tapped row, turning the ring page, and save, share and set-ringtone behind the
 * reward dialog. They also cover failing pages and pages whose audio the server refuses, and
 * missing storage or write-settings grants. Before each test the clock is set, firstRule is stored
 * as true, ads are started and storage is granted. Every media source reports 125 000 ms, and
 * FileProvider's cached roots are cleared. Players are gathered in creation order through the
 * create listener. open() records each activity so @After can press back on it, and it returns
 * once the length shows 02:05.
 */
package com.bralerix.cardj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bralerix.cardj.activity.PlayRingActivity;
import com.bralerix.cardj.activity.PlaySongActivity;
import com.bralerix.cardj.activity.SearchActivity;
import com.bralerix.cardj.ad.ADManager;
import com.bralerix.cardj.sites.StandInSites;
import com.bralerix.cardj.util.PreferenceHelper;
import com.bralerix.cardj.widget.LoadingView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * RealSleepClock replaces SystemClock.sleep for the whole class; the qualifiers fix the screen at
 * 360 by 780 dp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayTest.RealSleepClock.class, qualifiers = "w360dp-h780dp")
public class PlayTest {
    /**
     * Audio URLs follow the page id: page play/61001.htm plays AUDIO + dj/61001.m4a, ring page
     * 30101 plays ring/30101.m4a.
     */
    private static final String AUDIO = "https://p21.72dj.com:37373/m4adj/";
    /**
     * Passed as the name extra; the save test expects it as the saved file's name plus .mp3.
     */
    private static final String SONG = "抖音热歌 - 学猫叫 DJ慢摇版";

    /** The players' progress threads sleep a second a tick, as on a device, not in fake time. */
    @Implements(value = SystemClock.class, isInAndroidSdk = false)
    public static class RealSleepClock extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                // Re-sets the interrupt flag so the sleeping thread still sees it and can stop.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * The device's media store as an app with legacy external storage sees it: it takes file paths
     * in _data. Robolectric's own fake refuses them, as for scoped storage.
     */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * Row id n is stored at index n - 1; deleted rows become null instead of being removed, so
         * later ids still point at their own paths.
         */
        private final List<String> paths = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            paths.add(values.getAsString(MediaStore.MediaColumns.DATA));
            // The id is the list size after the add: the first insert gets id 1, the second id 2.
            return ContentUris.withAppendedId(uri, paths.size());
        }

        /** No selection deletes every row; otherwise it is "_data=?". */
        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            int deleted = 0;
            for (int i = 0; i < paths.size(); i++) {
                // Example: paths [a, b] with selection _data=? and argument a gives [null, b],
                // returns 1, and a query for id 2 still finds b.
                if (paths.get(i) != null && (selection == null || paths.get(i).equals(selectionArgs[0]))) {
                    paths.set(i, null);
                    deleted++;
                }
            }
            return deleted;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            // Any id out of range or already deleted gives an empty cursor, which stored() turns
            // into null.
            int id = (int) ContentUris.parseId(uri);
            if (id > 0 && id <= paths.size() && paths.get(id - 1) != null) {
                cursor.addRow(new Object[]{paths.get(id - 1)});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Filled by the create listener, so players.get(0) is the first MediaPlayer the test made.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private final List<Activity> opened = new ArrayList<>();
    private Application app;

    @BeforeClass
    public static void startSites() {
        StandInSites.start();
    }

    @Before
    public void agreedAndAdsStarted() {
        Wait.atToday();
        app = RuntimeEnvironment.getApplication();
        // Stores firstRule as true under ring_data before any activity reads it.
        PreferenceHelper.put(app, "ring_data", "firstRule", true);
        ADManager.getInstance().initAD(app);
        // Every data source reports 125 000 ms, shown as 02:05; the 10 is Robolectric's
        // preparation delay in ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125_000, 10));
        // Set before each test, so players made by earlier tests are not added to this test's
        // list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Each test has its own external storage, but FileProvider keeps the first one's roots. */
    @Before
    public void forgetTheLastTestsStorage() throws Exception {
        // sCache is a private static map, hence setAccessible and a null instance for the get.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Back stops each player's progress thread, which would outlive the test. */
    @After
    public void leaveThePlayers() {
        for (Activity play : opened) {
            // Back is pressed on each activity still in the list, including ones the test already
            // closed.
            play.onBackPressed();
        }
    }

    @Test
    public void songPlayerPlaysPausesSeeksAndSwitchesSong() {
        PlaySongActivity play = open(PlaySongActivity.class, "http://www.72dj.com/play/61001.htm", SONG);
        ShadowMediaPlayer player = players.get(0);
        assertEquals(DataSource.toDataSource(AUDIO + "dj/61001.m4a"), player.getDataSource());
        // The player starts on its own once the page's audio is loaded.
        assertPlaying(play, player, true);
        play.findViewById(R.id.iv_play).performClick();
        assertPlaying(play, player, false);
        play.findViewById(R.id.iv_play).performClick();
        assertPlaying(play, player, true);

        SeekBar seek = play.findViewById(R.id.sb_seek);
        TextView time = play.findViewById(R.id.tv_time);
        // The bar's max is the duration, so progress is counted in milliseconds.
        assertEquals(125_000, seek.getMax());
        // With real one-second ticks, about three seconds pass before progress reaches 3000 while
        // the time still reads under ten seconds.
        Wait.until("the times to follow", () -> seek.getProgress() >= 3000 && time.getText().toString().startsWith("00:0"));
        seek.setProgress(60_000);
        // Calls the bar's listener directly as a finished drag would; 60 000 ms is one minute, so
        // the time must then start with 01:0.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        Wait.until("the time after the seek", () -> time.getText().toString().startsWith("01:0"));

        RecyclerView list = play.findViewById(R.id.lv_data);
        Wait.until("the list below", () -> list.getAdapter().getItemCount() == 8);
        // The short idle lets the RecyclerView lay out its rows so a view holder exists for
        // position 1.
        Wait.idleFor(50);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        TextView name = play.findViewById(R.id.tv_name);
        Wait.until("the next song", () -> name.getText().toString().equals("DJ阿远 - 酒吧嗨曲串烧")
                && player.getState() == ShadowMediaPlayer.State.STARTED);
        // The same player object is reused with the new row's source; no second player is created.
        assertEquals(DataSource.toDataSource(AUDIO + "dj/61002.m4a"), player.getDataSource());

        play.findViewById(R.id.tv_search).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(play).getNextStartedActivity().getComponent().getClassName());
        // Opening search pauses playback.
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        play.findViewById(R.id.iv_back).performClick();
        assertTrue(play.isFinishing());
    }

    @Test
    public void songSaveWaitsForTheRewardVideoThenWritesTheServedBytesAndShareOpensAChooser() throws Exception {
        PlaySongActivity play = open(PlaySongActivity.class, "http://www.72dj.com/play/61001.htm", SONG);
        File saved = new File(Environment.getExternalStorageDirectory(), "djLocal/" + SONG + ".mp3");
        play.findViewById(R.id.tv_save).performClick();
        watchTheAd();
        // One second after the ad, the file is not yet on disk; it appears only once the download
        // finishes.
        Wait.idleFor(1000);
        assertFalse(saved.exists());
        Wait.until("the saved toast", () -> "下载成功 保存于djLocal文件夹下".equals(ShadowToast.getTextOfLatestToast()));
        // The bytes are fetched again from the same URL so the file is compared with exactly what
        // was served.
        byte[] served = fetch(AUDIO + "dj/61001.m4a");
        assertArrayEquals(served, Files.readAllBytes(saved.toPath()));

        // Deleted so the share below has to write the file again.
        saved.delete();
        play.findViewById(R.id.tv_share).performClick();
        watchTheAd();
        Wait.until("the share chooser", () -> shadowOf(play).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(play).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // A content URI, so the shared file goes out through FileProvider rather than as a file
        // path.
        assertEquals("content", stream.getScheme());
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(served, in.readAllBytes());
        }
    }

    @Test
    public void aDownloadTheServerRefusesShowsTheFailureToast() {
        // Page 61037's audio is refused, so saving must toast the failure and leave no file.
        PlaySongActivity play = open(PlaySongActivity.class, "http://www.72dj.com/play/61037.htm", "草原");
        play.findViewById(R.id.tv_save).performClick();
        watchTheAd();
        Wait.until("the failure toast", () -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "djLocal/草原.mp3").exists());
    }

    @Test
    public void ringPlayerPlaysSwitchesTurnsThePageThenSetsTheRingtoneAndSavesTheTappedRing() throws Exception {
        PlayRingActivity play = open(PlayRingActivity.class, "https://www.13400.com/ling/30101.html", "铃声");
        ShadowMediaPlayer player = players.get(0);
        assertEquals(DataSource.toDataSource(AUDIO + "ring/30101.m4a"), player.getDataSource());
        play.findViewById(R.id.iv_play).performClick();
        assertPlaying(play, player, false);
        play.findViewById(R.id.iv_play).performClick();
        assertPlaying(play, player, true);

        RecyclerView list = play.findViewById(R.id.lv_data);
        // The list is expected on page 2 with 6 rings; the name of row 0 tells which page is
        // shown.
        Wait.until("page 2 of the rings", () -> list.getAdapter().getItemCount() == 6 && ring(list, 0).equals("学猫叫 抖音铃声"));
        Wait.idleFor(50);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        String name = "起风了 钢琴版";
        Wait.until("the next ring", () -> ((TextView) play.findViewById(R.id.tv_name)).getText().toString().equals(name)
                && player.getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(DataSource.toDataSource(AUDIO + "ring/30102.m4a"), player.getDataSource());
        play.findViewById(R.id.tv_turn).performClick();
        Wait.until("page 3 of the rings", () -> ring(list, 0).equals("少年 副歌片段"));

        // Registered under the media authority only now, so only the ringtone step uses it.
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        ContentValues song = new ContentValues();
        song.put(MediaStore.MediaColumns.DATA, "/sdcard/Music/mine.mp3");
        // An unrelated row inserted first; checking it afterwards shows setting the ringtone
        // leaves other rows alone.
        Uri mine = app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
        File ring = new File(Environment.getExternalStorageDirectory(), "djLocal/" + name + ".mp3");
        play.findViewById(R.id.tv_set).performClick();
        watchTheAd();
        Wait.until("the ringtone toast", () -> "设置来电铃声成功！".equals(ShadowToast.getTextOfLatestToast()));
        byte[] tapped = fetch(AUDIO + "ring/30102.m4a");
        assertArrayEquals(tapped, Files.readAllBytes(ring.toPath()));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The default ringtone URI must resolve to a row whose _data is the saved ring's path.
        assertEquals(ring.getAbsolutePath(), stored(ringtone));
        // The row inserted before the ringtone was set keeps its path.
        assertEquals("/sdcard/Music/mine.mp3", stored(mine));

        // Deleted before each action so save and share must each write the tapped ring again.
        ring.delete();
        play.findViewById(R.id.tv_save).performClick();
        watchTheAd();
        Wait.until("the saved toast", () -> "下载成功 保存于djLocal文件夹下".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(tapped, Files.readAllBytes(ring.toPath()));

        ring.delete();
        play.findViewById(R.id.tv_share).performClick();
        watchTheAd();
        Wait.until("the share chooser", () -> shadowOf(play).peekNextStartedActivity() != null);
        assertArrayEquals(tapped, Files.readAllBytes(ring.toPath()));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(play).getNextStartedActivity().getAction());
    }

    @Test
    public void whenTheOpenedPageFailsBothPlayersShowTheErrorYetSearchSeekTurnAndATappedRowWork() {
        ActivityController<PlaySongActivity> song = Robolectric.buildActivity(PlaySongActivity.class, new Intent(app, PlaySongActivity.class)
                .putExtra("url", "http://www.72dj.com/play/69999.htm").putExtra("name", SONG)).setup();
        PlaySongActivity play = song.get();
        // The error must show while the player keeps working below.
        waitForTheError();
        play.findViewById(R.id.tv_search).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(play).getNextStartedActivity().getComponent().getClassName());
        SeekBar seek = play.findViewById(R.id.sb_seek);
        // A seek with no audio loaded must not throw.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        RecyclerView list = play.findViewById(R.id.lv_data);
        Wait.until("the list below", () -> list.getAdapter().getItemCount() == 8);
        Wait.idleFor(50);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        TextView name = play.findViewById(R.id.tv_name);
        Wait.until("the tapped song", () -> name.getText().toString().equals("DJ阿远 - 酒吧嗨曲串烧")
                && players.size() == 1 && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(DataSource.toDataSource(AUDIO + "dj/61002.m4a"), players.get(0).getDataSource());
        play.findViewById(R.id.iv_back).performClick();
        // Destroying after back must release the player; END is the released state.
        song.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        // Cleared so waitForTheError sees the ring page's own error toast, not the song page's.
        ShadowToast.reset();
        PlayRingActivity ring = Robolectric.buildActivity(PlayRingActivity.class, new Intent(app, PlayRingActivity.class)
                .putExtra("url", "https://www.13400.com/ling/39999.html").putExtra("name", "铃声")).setup().get();
        // Added by hand because it is opened here without open(), which would wait for audio that
        // never loads.
        opened.add(ring);
        waitForTheError();
        RecyclerView rings = ring.findViewById(R.id.lv_data);
        Wait.until("page 2 of the rings", () -> ring(rings, 0).equals("学猫叫 抖音铃声"));
        ring.findViewById(R.id.tv_turn).performClick();
        Wait.until("page 3 of the rings", () -> ring(rings, 0).equals("少年 副歌片段"));
        rings.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The ring player makes the second player; row 0 on page 3 plays ring/30107.m4a.
        Wait.until("the tapped ring", () -> players.size() == 2 && players.get(1).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(DataSource.toDataSource(AUDIO + "ring/30107.m4a"), players.get(1).getDataSource());
    }

    @Test
    public void withoutStoragePermissionOrTheWriteSettingsGrantNothingDownloads() {
        // With storage denied, saving must ask for the permission and toast instead of
        // downloading.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PlaySongActivity song = open(PlaySongActivity.class, "http://www.72dj.com/play/61001.htm", SONG);
        song.findViewById(R.id.tv_save).performClick();
        assertEquals("请开通相关权限，否则无法正常使用本应用！", ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(song).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // MODE_ERRORED on the write-settings op makes setting a ringtone send the user to the
        // system page for this package.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        PlayRingActivity ring = open(PlayRingActivity.class, "https://www.13400.com/ling/30101.html", "铃声");
        ring.findViewById(R.id.tv_set).performClick();
        assertEquals("请在该设置页面勾选，才可以使用设置铃声功能", ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(ring).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.bralerix.cardj", settings.getDataString());
        // No dialog with the tv_look button may show, so the reward dialog never opened.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.findViewById(R.id.tv_look) != null));
    }

    private <T extends Activity> T open(Class<T> type, String url, String name) {
        Intent intent = new Intent(app, type).putExtra("url", url).putExtra("name", name);
        T play = Robolectric.buildActivity(type, intent).setup().get();
        opened.add(play);
        TextView length = play.findViewById(R.id.tv_all_size);
        // 02:05 is the reported 125 000 ms as mm:ss, and shows once the audio is loaded.
        Wait.until("the audio to play", () -> "02:05".equals(length.getText().toString()));
        return play;
    }

    private static void waitForTheError() {
        // Both must hold: the error toast shown and no LoadingView dialog left showing.
        Wait.until("the load error", () -> "网络加载错误".equals(ShadowToast.getTextOfLatestToast())
                && ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof LoadingView && d.isShowing()));
    }

    private String stored(Uri row) {
        try (Cursor cursor = app.getContentResolver().query(row, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            // A row with no cursor entry gives null.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private static void assertPlaying(Activity play, ShadowMediaPlayer player, boolean playing) {
        assertEquals(playing ? ShadowMediaPlayer.State.STARTED : ShadowMediaPlayer.State.PAUSED, player.getState());
        ImageView button = play.findViewById(R.id.iv_play);
        // The shown drawable's resource id must match the state: icon_play while STARTED,
        // icon_pause while PAUSED.
        assertEquals(playing ? R.mipmap.icon_play : R.mipmap.icon_pause,
                shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    private static void watchTheAd() {
        // Taps tv_look in the latest dialog, which the save, share and set actions open before
        // they run.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_look).performClick();
    }

    private static String ring(RecyclerView list, int position) {
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        // An empty string while the row is not laid out, so Wait.until conditions stay false
        // instead of throwing.
        return row == null ? "" : ((TextView) row.itemView.findViewById(R.id.tv_name)).getText().toString();
    }

    private static byte[] fetch(String url) throws Exception {
        // Reads the served bytes straight from the URL, so tests compare saved files with what was
        // sent.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
