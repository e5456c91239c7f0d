/*
 * Plays one online DJ track and lists other tracks scraped from a chart page, so the user can
 * switch tracks, save the current one to local storage or share it. initData starts two pool
 * tasks: one fetches the song page, takes out the audio address and hands it to playOrPause, which
 * builds and starts a MediaPlayer; the other parses the chart page into mList. Worker threads
 * report back to mHandler by message code, and the handler updates views and the progress dialog
 * on the main thread. Saving and sharing both end in downLoadRing, reached directly or through the
 * storage permission check and a rewarded-ad dialog; type decides what happens once the file
 * arrives. A native express ad goes into flAd only when a stored preference flag is set and the
 * clock is past a fixed cutoff.
 */
package com.bralerix.cardj.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.DislikeInfo;
import com.bytedance.sdk.openadsdk.FilterWord;
import com.bytedance.sdk.openadsdk.PersonalizationPrompt;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bralerix.cardj.R;
import com.bralerix.cardj.ad.ADManager;
import com.bralerix.cardj.adapter.SongAdapter;
import com.bralerix.cardj.adapter.TurnAdapter;
import com.bralerix.cardj.base.BaseActivity;
import com.bralerix.cardj.bean.SongInfo;
import com.bralerix.cardj.util.DateUtil;
import com.bralerix.cardj.util.DislikeDialog;
import com.bralerix.cardj.util.DownloadUtil;
import com.bralerix.cardj.util.FileUtil;
import com.bralerix.cardj.util.NetworkUtil;
import com.bralerix.cardj.util.PreferenceHelper;
import com.bralerix.cardj.util.TimeUtil;
import com.bralerix.cardj.widget.LoadingView;
import com.bralerix.cardj.widget.WrapContentLinearLayoutManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PlaySongActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Holds the native express ad view; the ad's dislike callback hides it when an option is
     * picked or the dialog is cancelled.
     */
    private FrameLayout flAd;

    private ImageView ivBack;

    private ImageView ivRun;

    private ImageView ivPlay;

    private TextView tvName;

    private TextView tvTime;

    private TextView tvAllSize;

    private TextView tvSet;

    private TextView tvSave;

    private TextView tvShare;

    private TextView tvSearch;

    private RecyclerView lvData;

    private SeekBar sbSeek;

    private ADManager manager;

    /**
     * Filled by doRequest on a pool thread and handed to the adapter on message 5; list clicks
     * read tracks from it by position.
     */
    private List<SongInfo> mList;

    private SeekThread mThread;  //进度更新线程

    /**
     * Boxed flag read by SeekThread after each one-second sleep; setting it to false is what ends
     * the progress loop, within about a second.
     */
    private Boolean isPlay = false;  //歌曲是否在播放

    /**
     * songPath is the page address passed in the intent, not the audio file; songName is the title
     * shown in tvName and used as the file name when saving.
     */
    private String songPath,songName;  //歌曲在线地址

    /**
     * Chart page that doRequest parses into the track list.
     */
    private String randomPath = "http://www.72dj.com/top/Month.htm";

    private String allTime; //歌曲总时长

    /**
     * Folder named djLocal under external storage; downloads are written here, and message 4 looks
     * up the file to share here.
     */
    private String savePath;  //保存地址

    /**
     * Shown in horizontal style by message 9 while a download runs, and dismissed by messages 2,
     * 3, 4 and 7.
     */
    private ProgressDialog dialog;

    private Animation animation;

    private TurnAdapter mAdapter;

    private LoadingView loadingView;

    /**
     * Audio address of the current track. initData sets it from the return of the one-argument
     * getPlayUrl, and the two-argument getPlayUrl replaces it when the user picks another track;
     * the play button and downLoadRing do nothing useful while it is empty.
     */
    private String mPathUrl;

    private ThreadPoolExecutor poolExecutor;

    /**
     * Set to 1 by the first progress callback of a download and back to 0 on success or failure,
     * so a new request is refused only after progress has started arriving.
     */
    private int downLoadType = 0;  //是否可以开始下载  0表示可以下载，1表示不可以下载

    private int type = 2;  //保存方式  2表示保存铃声，3表示分享

    private Vector<String> mPathList;

    /**
     * Prefix that the djType 0 path puts before the id cut out of the page script; ".m4a" is
     * appended after the id.
     */
    private static final String playBase = "https://p21.72dj.com:37373/m4adj/";

    private MediaPlayer mPlayer;   //播放音乐组件

    private int djType = 0;  //页面类型 0表示从脚本中解析m4a地址，其他表示从播放器标签读取地址

    /**
     * Handler on the main looper; worker threads post results here so views and dialogs are
     * touched on the UI thread. Code 88 reports a page that failed to load; 99 is sent but not
     * handled.
     */
    private Handler mHandler = new Handler(){
        // Every case runs on the main thread, so it is where worker results may touch views, the
        // progress dialog and the loading view.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1: // 显示播放时间
                    // The value is a playback position in milliseconds, boxed as an Integer by
                    // SeekThread.
                    int currentPosition = (int) msg.obj;
                    tvTime.setText(TimeUtil.changeTime(currentPosition));
                    break;
                case 3: //下载成功
                    dialog.dismiss();
                    Toast.makeText(mContext, "下载成功 保存于djLocal文件夹下", Toast.LENGTH_SHORT).show();
                    break;
                case 2: //设置来电成功
                    dialog.dismiss();
                    Toast.makeText(mContext, "设置来电DJ成功！", Toast.LENGTH_SHORT).show();
                    break;
                case 5:  //更新列表

                    // The adapter gets the same list object that doRequest filled, so this
                    // refreshes it after parsing, even when nothing was found.
                    mAdapter.setData(mList);
                    break;
                case 6:
                    tvName.setText(songName);
                    break;
                case 7: // 下载失败
                    dialog.dismiss();
                    Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
                    break;
                case 9: //更新下载进度
                    // Progress value sent by the download listener; the style and message are set
                    // again on each update, and show is called only the first time.
                    int progress = (int) msg.obj;
                    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    dialog.setProgress(progress);
                    dialog.setMessage("下载进度");
                    if (!dialog.isShowing()) {
                        dialog.show();
                    }
                    break;
                case 88:
                    // Also ends the first loading spinner, since no track will prepare after a
                    // failed page load.
                    loadingView.dismiss();
                    Toast.makeText(mContext, "网络加载错误", Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    dialog.dismiss();
                    // The name comes with the message, captured when the download started, so
                    // switching tracks during the download does not change which file is shared.
                    String songName = (String) msg.obj;
                    File file = new File(savePath,songName+".mp3");
                    FileUtil.shareFile(mContext,file);
                    break;
            }
        }
    };

    @Override
    protected int initLayout() {
        return R.layout.activity_play;
    }

    @Override
    protected void initView() {
        // Views are looked up before any listener or task can use them; initData, which relies on
        // tvName and lvData, depends on this.
        setStatusBarColor(R.id.tv_status_bar, Color.TRANSPARENT);
        savePath = Environment.getExternalStorageDirectory()
                + File.separator + "djLocal";
        manager = ADManager.getInstance();
        flAd = findViewById(R.id.fl_ad);
        ivBack = findViewById(R.id.iv_back);
        ivRun = findViewById(R.id.iv_run);
        ivPlay = findViewById(R.id.iv_play);
        tvName = findViewById(R.id.tv_name);
        tvTime = findViewById(R.id.tv_time);
        tvAllSize = findViewById(R.id.tv_all_size);
        tvSet = findViewById(R.id.tv_set);
        tvSave = findViewById(R.id.tv_save);
        tvShare = findViewById(R.id.tv_share);
        tvSearch = findViewById(R.id.tv_search);
        lvData = findViewById(R.id.lv_data);
        sbSeek = findViewById(R.id.sb_seek);

        // Chooses how the one-argument getPlayUrl finds the audio address; any value other than 0
        // reads it from the element with id "player".
        djType = getIntent().getIntExtra("type",0);

        // Stays up until the first track is prepared or a load fails with message 88.
        loadingView = new LoadingView(this,R.style.CustomDialog);
        loadingView.show();

        // Built once and not cancellable, so the user cannot close it during a download; later
        // messages only change its style and progress.
        if (dialog == null) {
            dialog = new ProgressDialog(mContext);
        }
        dialog.setCancelable(false);

        ivBack.setOnClickListener(this);
        ivPlay.setOnClickListener(this);
        tvSet.setOnClickListener(this);
        tvSave.setOnClickListener(this);
        tvShare.setOnClickListener(this);
        tvSearch.setOnClickListener(this);

        // Rotation for ivRun; onPrepared starts it and completion clears it.
        animation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        animation.setInterpolator(new LinearInterpolator());

        // SeeekBar拖动事件
        sbSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The bar's maximum is the track duration in milliseconds, so its progress is a
                // position in milliseconds that can go straight to seekTo.
                int progress = sbSeek.getProgress();
                if (mPlayer != null) {
                    mPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

            }
        });

        // The date helper's result is multiplied by 1000 before being compared with
        // System.currentTimeMillis, so it is read as seconds; the ad loads only when the
        // "firstRule" flag in "ring_data" is true and the current time is past that moment.
        long currentTimeMillis = System.currentTimeMillis();
        long commonChangeUnixDate = DateUtil.commonChangeUnixDate("yyyy-MM-dd","2023-02-15");
        long ruleTime = commonChangeUnixDate * 1000;
        if (PreferenceHelper.get(mContext,"ring_data","firstRule",false) && currentTimeMillis > ruleTime) {
            loadAd();
        }
    }

    /**
     * 加载广告
     */
    private void loadAd() {
        // Asks for one express ad as wide as the screen in pixels; errors are ignored and the
        // container stays empty.
        int width = getWindowManager().getDefaultDisplay().getWidth();
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId("YOUR_AD_CODE_ID")
                .setExpressViewAcceptedSize(width, 0)
                .setAdCount(1)
                .build();
        manager.mTTAdNative.loadNativeExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int i, String s) {

            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
                // A null or empty result means there is nothing to render.
                if (list == null || list.isEmpty()) {
                    return;
                }
                bindAdListener(list);
            }
        });
    }

    /**
     * Renders each returned ad and puts its view into flAd; getVideoView clears the container
     * first, so only the last ad in the list would remain, and one ad is requested.
     */
    private void bindAdListener(List<TTNativeExpressAd> list) {
        for (TTNativeExpressAd ad : list) {
            ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                @Override
                public void onAdClicked(View view, int i) {

                }

                @Override
                public void onAdShow(View view, int i) {
                }

                @Override
                public void onRenderFail(View view, String s, int i) {
                }

                @Override
                public void onRenderSuccess(View view, float v, float v1) {
                }
            });
            ad.render();
            getVideoView(flAd,ad);
        }
    }

    /**
     * Wires the dislike and download listeners, then swaps the ad's view into the container. The
     * parent check keeps a view that already belongs to another parent from being added, which the
     * framework would reject with an exception. Returns the container, not the ad view.
     */
    private View getVideoView(FrameLayout container,TTNativeExpressAd mTTAd) {
        bindData(container,mTTAd);
        if (container != null) {
            View expressView = mTTAd.getExpressAdView();
            if (expressView != null) {
                container.removeAllViews();
                if (expressView.getParent() == null) {
                    container.addView(expressView);
                }
            }
        }
        return container;
    }

    /**
     * Download listeners are attached only to ads whose interaction type is an app download.
     */
    private void bindData(FrameLayout container, TTNativeExpressAd mTTAd) {
        bindDislike(mTTAd, false);
        if (mTTAd.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
            bindDownloadListener(mTTAd);
        }
    }

    /**
     * With customStyle true it builds a custom dislike dialog from the ad's filter words, and
     * returns early when there are none; with false, the form used here, the SDK's own dislike
     * flow is used and either outcome hides flAd.
     */
    private void bindDislike(TTNativeExpressAd ad, boolean customStyle) {
        if (customStyle) {
            DislikeInfo dislikeInfo = ad.getDislikeInfo();
            if (dislikeInfo == null || dislikeInfo.getFilterWords() == null || dislikeInfo.getFilterWords().isEmpty()) {
                return;
            }
            final DislikeDialog dislikeDialog = new DislikeDialog(mContext, dislikeInfo);
            dislikeDialog.setOnDislikeItemClick(new DislikeDialog.OnDislikeItemClick() {
                @Override
                public void onItemClick(FilterWord filterWord) {

                }
            });
            dislikeDialog.setOnPersonalizationPromptClick(new DislikeDialog.OnPersonalizationPromptClick() {
                @Override
                public void onClick(PersonalizationPrompt personalizationPrompt) {

                }
            });
            ad.setDislikeDialog(dislikeDialog);
            return;
        }
        // The cast assumes mContext is this activity.
        ad.setDislikeCallback((Activity) mContext, new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onSelected(int position, String value, boolean enforce) {
                flAd.setVisibility(View.GONE);
            }

            @Override
            public void onCancel() {
                flAd.setVisibility(View.GONE);
            }

            @Override
            public void onShow() {

            }
        });
    }

    /**
     * Each callback checks isValid first; it returns true, so none of them return early, and the
     * only state kept is the one-time mHasShowDownloadActive flag.
     */
    private void bindDownloadListener(TTNativeExpressAd ad) {
        ad.setDownloadListener(new TTAppDownloadListener() {
            boolean mHasShowDownloadActive = false;

            @Override
            public void onIdle() {
                if (!isValid()) {
                    return;
                }

            }

            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                if (!isValid()) {

                    return;
                }
                if (!mHasShowDownloadActive) {
                    mHasShowDownloadActive = true;
                }
            }

            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                if (!isValid()) {
                    return;
                }

            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                if (!isValid()) {
                    return;
                }

            }

            @Override
            public void onInstalled(String fileName, String appName) {
                if (!isValid()) {
                    return;
                }

            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                if (!isValid()) {
                    return;
                }

            }

            private boolean isValid() {
                return true;
            }
        });

    }

    @Override
    protected void initData() {

        // Both collections are created before the pool tasks start, since doRequest and the click
        // listeners read mList.
        mList = new ArrayList<>();
        mPathList = new Vector<>();

        // Intent extras for the first track: the address of its page, not of the audio, and its
        // display name.
        songPath = getIntent().getStringExtra("url");

        songName = getIntent().getStringExtra("name");

        tvName.setText(songName);

        // The queue holds 50 tasks; past 60 running threads and a full queue, execute throws
        // RejectedExecutionException. Idle threads, core ones too, end after 10 seconds.
        poolExecutor = new ThreadPoolExecutor(20,60, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(50));
        poolExecutor.allowCoreThreadTimeOut(true);

        // Runs on a pool thread. The one-argument getPlayUrl both fetches the address and starts
        // playback, and its return is stored in mPathUrl from that worker thread.
        poolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mPathUrl = getPlayUrl(songPath);
            }
        });

        // Runs at the same time as the song-page task; the two may finish in either order.
        poolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                doRequest(randomPath);
            }
        });

        // The adapter gets the same list object that doRequest fills; message 5 tells it to
        // redraw.
        mAdapter = new TurnAdapter(mContext,mList);
        lvData.setLayoutManager(new WrapContentLinearLayoutManager(this));
        lvData.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new TurnAdapter.OnItemClickListener() {
            // Pauses and resets the player on the main thread before the worker runs, so
            // getPlayUrl finds it idle and can set a new data source.
            @Override
            public void onItemClick(final int position) {
                // mPlayer is only created after the first page is parsed and played; before that
                // getPlayUrl creates it for the tapped song.
                if (mPlayer != null && mPlayer.isPlaying()) {
                    mPlayer.pause();
                }
                loadingView.show();
                if (mPlayer != null) {
                    mPlayer.reset();
                }
                poolExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // position is read against mList on the worker thread, after the tap.
                        getPlayUrl(mList.get(position).getRingPath(),mList.get(position).getRingName());
                    }
                });
            }
        });
        // Same flow as a row tap: stop, reset, then fetch and play the chosen track on a pool
        // thread.
        mAdapter.setOnEditClickListener(new SongAdapter.OnEditClickListener() {
            @Override
            public void onListen(final int position) {
                if (mPlayer != null && mPlayer.isPlaying()) {
                    mPlayer.pause();
                }
                loadingView.show();
                if (mPlayer != null) {
                    mPlayer.reset();
                }
                poolExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        getPlayUrl(mList.get(position).getRingPath(),mList.get(position).getRingName());
                    }
                });
            }
        });
    }

    /**
     * Only reached on API 23 and later. Without write permission it shows a toast and requests it
     * with request code 10000, and nothing is downloaded on this tap. With permission it goes
     * either through the rewarded-ad dialog or straight to downLoadRing, depending on the same
     * fixed cutoff used for the banner ad.
     */
    private void checkPermission() {
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Toast.makeText(mContext, "请开通相关权限，否则无法正常使用本应用！", Toast.LENGTH_SHORT).show();
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10000);
        } else {
            long currentTimeMillis = System.currentTimeMillis();
            long commonChangeUnixDate = DateUtil.commonChangeUnixDate("yyyy-MM-dd","2023-02-15");
            long ruleTime = commonChangeUnixDate * 1000;
            if (currentTimeMillis > ruleTime) {
                // Past the cutoff the download starts only when the rewarded ad is closed (see
                // showAd).
                showDialog();
            } else {
                Toast.makeText(mContext,"下载中",Toast.LENGTH_LONG).show();
                downLoadRing();
            }
        }
    }

    /**
     * 网络请求  查找铃声地址
     */
    private void doRequest(String randomPath){
        // Clears the list shared with the adapter before parsing, so a failed load leaves it
        // empty.
        mList.clear();
        try {
            if(NetworkUtil.isNetworkConnected(mContext)){
                mHandler.sendEmptyMessage(99);

                Document doc = null;
                try {
                    // An IOException leaves doc null, which becomes message 88 below.
                    doc = Jsoup.connect(randomPath).get();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (doc == null) {
                    mHandler.sendEmptyMessage(88);
                } else {

                    // If the page has no element with id "phblist", the select below throws, and
                    // the outer catch sends message 88.
                    Element div = doc.getElementById("phblist");

                    Elements rings = div.select("ul > li > dl > dd");

                    // Two layouts are handled: entries under dd elements whose links contain
                    // "play", and, when there are none, list items whose links contain "ling".
                    if (rings.size() > 0) {
                        for (Element element : rings) {
                            String link = element.select("a").attr("abs:href");
                            String text = element.select("a").text();  //铃声名称
                            Log.e("tracelog","link = "+link+"   text = "+text);
                            if (link.contains("play")) {
                                int index = link.indexOf("play");
                                int end = link.indexOf(".htm");
                                // The number is the text between "play" plus five characters and
                                // ".htm"; for ".../play/1234.htm" index+5 skips "play/" and yields
                                // 1234. A link with "play" but no ".htm", or a non-numeric slice,
                                // throws and is caught by the outer catch, which sends message
                                // 88.
                                int number = Integer.parseInt(link.substring(index+5,end));
                                mList.add(new SongInfo(text,link,number));
                            }
                        }
                    } else {
                        Elements divs = div.select("ul").select("div");
                        Elements elements = divs.select("li");
                        for (Element e : elements) {
                            String text = e.text();
                            String link = e.select("a").attr("abs:href");
                            // Same slicing as the first layout: for ".../ling/5678.html", index+5
                            // skips "ling/" and the number is 5678; a link without ".html" or with
                            // a non-numeric slice throws and ends in message 88.
                            if (link.contains("ling")) {
                                int index = link.indexOf("ling");
                                int end = link.indexOf(".html");
                                int number = Integer.parseInt(link.substring(index+5,end));
                                mList.add(new SongInfo(text,link,number));
                            }
                        }
                    }
                    // Sent even when no entry matched, so the adapter shows an empty list.
                    mHandler.sendEmptyMessage(5);
                }
            } else {
                mHandler.sendEmptyMessage(88);
            }
        }catch (Exception e){
            Log.e("tracelog"," eeeeeeeeeeeeeee    = "+e.getMessage());
            mHandler.sendEmptyMessage(88);
        }
    }

    /**
     *  播放或暂停音乐
     */
    private void playOrPause(String url) {
        // Acts in three ways: with no player it creates one and prepares it asynchronously from
        // url; otherwise it pauses a playing player or resumes a paused one. url is used only in
        // the create path.
        if (mPlayer == null) {
            // Set before preparation finishes, so SeekThread started in onPrepared keeps looping.
            isPlay = true;
            // This can run on a pool thread; a MediaPlayer created on a thread with no Looper
            // posts its callbacks to the main looper, which is why onPrepared may touch views.
            mPlayer = new MediaPlayer();
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                mPlayer.setDataSource(this, Uri.parse(url));
                mPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The listener stays on the player, so each later prepareAsync from the two-argument
            // getPlayUrl runs this block again, restarting playback, the animation and a new
            // SeekThread.
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {

                    if (loadingView != null) {
                        loadingView.dismiss();
                    }

                    ivRun.startAnimation(animation);
                    mPlayer.start();
                    ivPlay.setImageResource(R.mipmap.icon_play);
                    int duration = mPlayer.getDuration();
                    allTime = TimeUtil.changeTime(duration);
                    tvAllSize.setText(allTime);

                    // The bar's maximum is the duration in milliseconds, matching the positions
                    // that SeekThread and seekTo use.
                    sbSeek.setMax(duration);
                    // 开始定时更新进度条
                    mThread = new SeekThread();
                    mThread.start();

                    mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                        @Override
                        public void onBufferingUpdate(MediaPlayer mp, int percent) {
                            // Turns the buffered percent into milliseconds, dividing first: a
                            // 12345 ms track at 50 percent gives (12345/100)*50 = 123*50 = 6150.
                            int currentPosition = (mPlayer.getDuration() / 100) * percent;
                            sbSeek.setSecondaryProgress(currentPosition);
                        }
                    });
                }
            });

            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    ivRun.clearAnimation();
                    // Clearing the flag makes the running SeekThread leave its loop after its
                    // current sleep; dropping mThread does not stop it by itself.
                    isPlay = false;
                    mThread = null;
                    ivPlay.setImageResource(R.mipmap.icon_pause);

                }
            });
        } else {
            // Pausing clears isPlay so the old progress thread exits; resuming starts a fresh
            // SeekThread, because the old one has ended or is about to.
            if (mPlayer.isPlaying()) {
                isPlay = false;
                mPlayer.pause();
                ivPlay.setImageResource(R.mipmap.icon_pause);
                mThread = null;
            } else {
                isPlay = true;
                mPlayer.start();
                ivPlay.setImageResource(R.mipmap.icon_play);
                mThread = new SeekThread();
                mThread.start();
            }
        }
    }

    /**
     * 获取音乐播放地址
     */
    private String getPlayUrl(String url,final int position) {
        Document doc;
        String playPath = "";
        try {
            doc = Jsoup.connect(url).get();
        } catch (IOException e) {
            e.printStackTrace();
            doc = null;
        }
        // doc is null when the request failed, and the address stays empty.
        if (doc != null && !TextUtils.isEmpty(url)) {
            playPath = doc.select("div.playercode").select("audio").attr("src");  //网络播放地址
            // replaceAll takes a regular expression, so the dot in the pattern matches any
            // character.
            playPath = playPath.replaceAll("8js.net","13400.com/");
        }
        return playPath;
    }

    /**
     * 获取音乐播放地址
     */
    private String getPlayUrl(String url,String songName) {
        // Runs on a pool thread after a list tap. It fetches the chosen track's page, stores the
        // audio address in mPathUrl, feeds it to the player, and then updates the shown title
        // through message 6.
        Document doc;
        try {
            doc = Jsoup.connect(url).get();
        } catch (IOException e) {
            e.printStackTrace();
            doc = null;
        }
        // doc is null after a failed request: the error is shown, and the player reloads the song
        // it had, under its own name.
        if (doc == null) {
            mHandler.sendEmptyMessage(88);
            songName = this.songName;
        } else if (!TextUtils.isEmpty(url)) {
            mPathUrl = doc.select("div.playercode").select("audio").attr("src");  //网络播放地址
            mPathUrl = mPathUrl.replaceAll("8js.net","13400.com/");
        }
        // Runs on a worker thread; the item click reset the player just before, so it is expected
        // to be idle and ready for a new data source. A tap before the first song played creates
        // the player here.
        if (mPlayer == null) {
            playOrPause(mPathUrl);
        } else if (!mPlayer.isPlaying()) {
            try {
                // setDataSource is accepted only on an idle player, which the reset done by the
                // click listener provides.
                mPlayer.setDataSource(this, Uri.parse(mPathUrl));
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Preparation completes in the onPrepared listener that playOrPause attached, which
            // starts playback.
            mPlayer.prepareAsync();
        }
        // The field is updated only here, after the address is known, so downLoadRing before this
        // point still saves under the old name.
        this.songName = songName;
        mHandler.sendEmptyMessage(6);
        return mPathUrl;
    }

    /**
     * 获取音乐播放地址
     */
    private String getPlayUrl(String url) {
        // Fetches the first track's page, builds the audio address in one of two ways depending on
        // djType, starts playback with it and returns it for mPathUrl.
        Document doc;
        String playPath = "";
        try {
            doc = Jsoup.connect(url).get();
        } catch (IOException e) {
            e.printStackTrace();
            doc = null;
        }
        if (doc == null) {
            mHandler.sendEmptyMessage(88);
        } else if (!TextUtils.isEmpty(url)) {
            if (djType == 0) {
                // eq(3) picks the fourth script tag, counting from zero.
                Elements elements = doc.getElementsByTag("script").eq(3);
                for (Element element : elements) {
                    // Takes the fourth piece after splitting on "var", keeps the text before the
                    // first ";" and after the first "=", strips double quotes, then wraps it with
                    // playBase and ".m4a": a piece such as ` id="4567";` gives playBase +
                    // "4567.m4a". With several matching elements, the last one wins.
                    playPath = playBase + element.data().split("var")[3].split(";")[0].split("=")[1].replace("\"","")+".m4a";
                }
            } else {
                playPath = doc.getElementById("player").select("audio").attr("src");  //网络播放地址
            }
            Log.e("tracelog","playPath = "+playPath);
            // Playback is started here even when playPath is empty.
            playOrPause(playPath);
        }
        return playPath;
    }


    /**
     * Every second it copies the player's position into sbSeek and sends it as message 1 for the
     * time label. The loop condition stays true because SeekBar clamps progress to its maximum, so
     * only isPlay, checked after each sleep, ends the thread.
     */
    private class SeekThread extends Thread {
        @Override
        public void run() {
            super.run();
            // 获取播放进度
            while (sbSeek.getProgress() <= sbSeek.getMax()) {
                int currentPosition = mPlayer.getCurrentPosition();
                Log.e("tracelog", "currentPosition" + currentPosition);
                // 更新音乐当前播放进度
                sbSeek.setProgress(currentPosition);
                // 更新音乐播放时间
                Message msg = new Message();
                msg.what = 1;
                msg.obj = currentPosition;
                mHandler.sendMessage(msg);
                // 睡眠
                SystemClock.sleep(1000);

                if (!isPlay) {
                    break;
                }
            }
        }

    }

    /**
     * Modal dialog that a tap outside cannot close; its button dismisses it and shows the rewarded
     * ad that leads to the download.
     */
    private void showDialog() {
        final Dialog aDialog;
        aDialog = new Dialog(mContext);
        aDialog.setContentView(R.layout.dialog_ad1);
        aDialog.setCanceledOnTouchOutside(false);
        TextView tvLook = aDialog.findViewById(R.id.tv_look);
        tvLook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aDialog.dismiss();
                showAd();
            }
        });
        aDialog.show();
    }

    /**
     * Shows the ad only if the manager holds a loaded one. Closing it preloads the next ad and
     * starts the download; completion alone only preloads. Without a loaded ad the user gets a
     * toast and a load is started for the next try.
     */
    private void showAd() {
        if (manager.mttRewardVideoAd != null && manager.mIsLoaded) {
            //在获取到广告后展示
            manager.mttRewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                @Override
                public void onAdShow() {
                    Log.d(TAG, "Callback --> rewardVideoAd show");
                }

                @Override
                public void onAdVideoBarClick() {
                    Log.d(TAG, "Callback --> rewardVideoAd bar click");
                }

                @Override
                public void onAdClose() {
                    Log.d(TAG, "Callback --> rewardVideoAd close");
                    manager.loadRewardVideoAd(mContext);
                    downLoadRing();
                }

                @Override
                public void onVideoComplete() {
                    Log.d(TAG, "Callback --> rewardVideoAd complete");
                    manager.loadRewardVideoAd(mContext);
                }

                @Override
                public void onVideoError() {
                    Log.e(TAG, "Callback --> rewardVideoAd error");
                }

                @Override
                public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
                    String logString = "verify:" + rewardVerify + " amount:" + rewardAmount +
                            " name:" + rewardName + " errorCode:" + errorCode + " errorMsg:" + errorMsg;
                    Log.e(TAG, "Callback --> " + logString);
                }

                @Override
                public void onRewardArrived(boolean b, int i, Bundle bundle) {

                }

                @Override
                public void onSkippedVideo() {
                    Log.e(TAG, "Callback --> rewardVideoAd has onSkippedVideo");
                }
            });
            manager.mttRewardVideoAd.showRewardVideoAd(mActivity, TTAdConstant.RitScenes.CUSTOMIZE_SCENES, "scenes_test");
            // The shown ad object is dropped so it is not shown twice; the next one comes from
            // loadRewardVideoAd.
            manager.mttRewardVideoAd = null;
        } else {
            Toast.makeText(mContext, "请在网络良好状态下重试", Toast.LENGTH_SHORT).show();
            manager.loadRewardVideoAd(mContext);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back: // 返回键
                // Clearing isPlay is what stops the progress thread; nulling mThread only drops
                // the reference.
                isPlay = false;
                // The player is never created when the page parse failed.
                if (mPlayer != null) {
                    mPlayer.pause();
                }
                mThread = null;
                finish();
                break;
            case R.id.iv_play: // 播放
                // Ignored until an audio address exists; playOrPause then sets the icon again to
                // match the new state.
                if (!TextUtils.isEmpty(mPathUrl)) {
                    ivPlay.setImageResource(R.mipmap.icon_pause);
                    playOrPause(mPathUrl);
                }
                break;
            case R.id.tv_save: //  保存铃声
                // type is read when the download succeeds, not when it starts, so tapping share
                // during a save turns that save into a share.
                type = 2;
                if(NetworkUtil.isNetworkConnected(mContext)){
                    // Runtime permissions exist from API 23, so older versions download directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        checkPermission();
                    } else {
                        downLoadRing();
                    }
                } else {
                    Toast.makeText(mContext, "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tv_share: // 分享
                type = 3;
                if(NetworkUtil.isNetworkConnected(mContext)){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        checkPermission();

                    } else {
                        downLoadRing();

                    }
                }else {
                    Toast.makeText(mContext, "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tv_search: //搜索
                // Opens search and pauses playback; this activity stays in the back stack with its
                // player.
                Intent intent = new Intent(this,SearchActivity.class);
                startActivity(intent);
                isPlay = false;
                if (mPlayer != null) {
                    mPlayer.pause();
                }
                mThread = null;
                break;
        }
    }

    /**
     * Downloads the current track to savePath under its title plus ".mp3" and, on success, reports
     * either a plain save (message 3) or a share (message 4) according to type. Progress goes out
     * as message 9 and failure as message 7.
     */
    private void downLoadRing() {
        // Captured now, so a track switch during the download does not change the file name or the
        // shared name.
        final String songName = this.songName;
        if (!TextUtils.isEmpty(mPathUrl)) {
            // downLoadType turns to 1 only in onDownloading, so a second tap before the first
            // progress callback is not refused.
            if (downLoadType == 0) {
                DownloadUtil.get().download(mPathUrl,savePath,songName+".mp3", new DownloadUtil.OnDownloadListener() {
                    @Override
                    public void onDownloadSuccess(File file) {
                        downLoadType = 0;
                        Log.e("tracelog","onDownloadSuccess");
                        if (type == 3) {
                            Message msg = new Message();
                            msg.what = 4;
                            msg.obj = songName;
                            mHandler.sendMessage(msg);
                        } else {
                            mHandler.sendEmptyMessage(3);
                        }
                    }

                    @Override
                    public void onDownloading(int progress) {
                        downLoadType = 1;
                        Message msg = new Message();
                        msg.what = 9;
                        msg.obj = progress;
                        mHandler.sendMessage(msg);
                    }

                    @Override
                    public void onDownloadFailed(Exception e) {
                        downLoadType = 0;
                        Log.e("tracelog","onDownloadFailed  Exception = "+e.getMessage());
                        mHandler.sendEmptyMessage(7);
                    }
                });
            } else {
                Toast.makeText(mContext,"有DJ正在下载，请耐心等待下载完成后开始下载",Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(mContext,"下载失败",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 设置来电铃声
     */
    public void setMyRingtone(String filePath) {
        File sdFile = new File(filePath);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, sdFile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, sdFile.getName());    //歌曲名字
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");   //歌曲格式
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true); // 是否是铃声
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);  //是否为公告提示音效
        values.put(MediaStore.Audio.Media.IS_ALARM, false); //是否为闹钟音效
        values.put(MediaStore.Audio.Media.IS_MUSIC, false); //是否为音乐播放
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(sdFile.getAbsolutePath());
        // Deletes this file's old entry before inserting the new one.
        mActivity.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?",
                new String[]{sdFile.getAbsolutePath()});

        // Inserting after the delete leaves a single row for this path, and its new URI becomes
        // the default ringtone.
        Uri newUri = mActivity.getContentResolver().insert(uri, values);
        RingtoneManager.setActualDefaultRingtoneUri(mContext,
                RingtoneManager.TYPE_RINGTONE, newUri);
        mHandler.sendEmptyMessage(2);

    }

    /**
     * Same stop sequence as the back icon: end the progress loop, pause, then close.
     */
    @Override
    public void onBackPressed() {
        isPlay = false;
        if (mPlayer != null) {
            mPlayer.pause();
        }
        mThread = null;
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing isPlay ends the progress thread at its next check; the player is released
        // whatever its state.
        isPlay = false;
        if (mPlayer != null) {
            mPlayer.release();
        }
    }
}
