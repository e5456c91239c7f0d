/*
 * Plays one ring chosen on another screen, lists more rings scraped from a paged web listing, and
 * lets the user set the current ring as the phone ringtone, save it or share it. initView wires
 * the views and, when a stored flag is set and a fixed cutoff date has passed, loads a banner ad
 * into flAd. initData then uses a thread pool to resolve the first ring's audio address and to
 * scrape a list page. Worker threads report back through mHandler, whose message codes drive most
 * UI changes made on behalf of background work. mPathUrl, songName and songPath describe the ring
 * that playback and downloads act on. Set, save and share go through checkPermission and, past the
 * cutoff, a rewarded video before downLoadRing runs, with the chosen action kept in type.
 */
package com.bralerix.cardj.activity;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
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

/**
 * 播放铃声的界面
 */
public class PlayRingActivity extends BaseActivity implements View.OnClickListener {

    private ImageView ivBack;

    private ImageView ivPlay;

    private ImageView ivRun;

    private TextView tvName;

    private TextView tvTime;

    /**
     * Formatted total length of the current ring, filled in onPrepared once the duration is known.
     */
    private String allTime;

    /**
     * Created once, by the first playOrPause call; later rings reuse it through reset,
     * setDataSource and prepareAsync, and onDestroy releases it.
     */
    private MediaPlayer mPlayer;

    /**
     * Audio address of the ring now loaded, written from pool threads by the getPlayUrl paths and
     * read by the play button and downLoadRing; while it is null or empty, neither of those does
     * anything.
     */
    private String mPathUrl;

    /**
     * Page address of the current ring, first taken from the "url" extra and replaced when a list
     * row is played.
     */
    private String songPath;

    /**
     * Display name of the current ring, first from the "name" extra; downLoadRing also uses it to
     * build the saved file name.
     */
    private String songName;

    private SeekBar sbSeek;

    private Animation animation;

    private TextView tvAllSize;

    private TextView tvSet;

    private TextView tvSave;

    private TextView tvShare;

    private TextView tvSearch;

    private TextView tvTurn;

    private RecyclerView lvData;

    /**
     * Prefix of the list pages; a page number and ".html" are appended, so index 3 requests the
     * prefix followed by "3.html".
     */
    private String randomPath = "https://www.13400.com/mp3ling/index";

    /**
     * Loop flag for SeekThread; once false, the running thread leaves its loop after its current
     * one-second sleep.
     */
    private Boolean isPlay = false;

    /**
     * Rows shown by mAdapter. doRequest clears and refills it on a pool thread, and message 5
     * hands it to the adapter.
     */
    private List<SongInfo> mList;

    private TurnAdapter mAdapter;

    /**
     * One progress dialog reused for every download: message 9 shows and updates it, and messages
     * 2, 3, 4 and 7 dismiss it.
     */
    private ProgressDialog dialog;

    private ThreadPoolExecutor poolExecutor;

    /**
     * Folder named djLocal under the external storage root; downloads are written here and shared
     * files are read back from here.
     */
    private String savePath;

    /**
     * Set to 1 on each download progress report and back to 0 on success or failure; downLoadRing
     * refuses to start a second download while it is 1.
     */
    private int downLoadType = 0;

    // 1:设置  2:保存  3:分享
    private int type = 1;

    /**
     * Number of the last list page requested. initData requests page 2 directly, and each turn tap
     * increments this before requesting.
     */
    private int index = 2;
    /**
     * Audio addresses resolved for the rows of mList, in the same order, filled at the end of
     * doRequest; a row whose page fails to load gets an empty string.
     */
    private Vector<String> mPathList;
    private ADManager manager;
    private FrameLayout flAd;
    private LoadingView loadingView;
    /**
     * Holds the current SeekThread. Setting it to null only drops the reference; the thread itself
     * ends through isPlay.
     */
    private SeekThread mThread;

    @Override
    protected void initView() {
        // Sets up views and listeners and shows the loading view, which stays up until the player
        // is prepared or message 88 reports an error.
        setStatusBarColor(R.id.tv_status_bar, Color.TRANSPARENT);
        savePath = Environment.getExternalStorageDirectory() + File.separator + "djLocal";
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
        tvTurn = findViewById(R.id.tv_turn);
        lvData = findViewById(R.id.lv_data);
        sbSeek = findViewById(R.id.sb_seek);
        loadingView = new LoadingView(this, R.style.CustomDialog);
        loadingView.show();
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
        tvTurn.setOnClickListener(this);

        animation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        animation.setInterpolator(new LinearInterpolator());

        sbSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Seeks only when the user lets go of the bar. The bar's maximum is the duration in
            // milliseconds, so progress maps straight to a seek position.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = sbSeek.getProgress();
                if (mPlayer != null) {
                    mPlayer.seekTo(progress);
                }
            }
        });

        // 此处是控制后广告开启规则的地方
        long now = System.currentTimeMillis();
        // The cutoff date is multiplied by 1000 so it can be compared with currentTimeMillis; the
        // same cutoff also decides in checkPermission whether a download needs the rewarded video.
        long times = DateUtil.commonChangeUnixDate("yyyy-MM-dd", "2023-02-15") * 1000L;
        // The stored "firstRule" flag in the "ring_data" preferences defaults to false, so no
        // banner loads until it has been set and the cutoff has passed.
        if (PreferenceHelper.get(mContext, "ring_data", "firstRule", false) && now > times) {
            loadAd();
        }
    }

    /**
     * Requests one express ad as wide as the screen; a successful load goes to bindAdListener, and
     * errors are ignored, leaving flAd empty.
     */
    private void loadAd() {
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        int screenWidth = display.getWidth();
        float expressViewHeight = 0;
        //native模板广告请求参数
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId("YOUR_AD_CODE_ID")
                .setExpressViewAcceptedSize(screenWidth, expressViewHeight)
                .setAdCount(1)
                .build();
        manager.mTTAdNative.loadNativeExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int i, String s) {
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                if (ads == null || ads.isEmpty()) {
                    return;
                }
                bindAdListener(ads);
            }
        });
    }

    /**
     * For each loaded ad, registers an empty interaction listener, starts rendering and then
     * places its view in flAd; since getVideoView clears the frame first, a later ad in the list
     * would replace an earlier one.
     */
    private void bindAdListener(List<TTNativeExpressAd> ads) {
        for (TTNativeExpressAd ad : ads) {
            //设置广告互动监听
            ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                @Override
                public void onAdClicked(View view, int type) {

                }

                @Override
                public void onAdShow(View view, int type) {
                }

                @Override
                public void onRenderFail(View view, String s, int i) {
                }

                @Override
                public void onRenderSuccess(View view, float v, float v1) {
                }
            });
            ad.render();
            getVideoView(flAd, ad);
        }
    }

    /**
     * Attaches the dislike and download handlers, then replaces the frame's content with the ad's
     * view, adding it only when the view has no parent yet. The caller ignores the returned frame.
     */
    private View getVideoView(FrameLayout contentFrameLayout, TTNativeExpressAd ad) {
        bindData(contentFrameLayout, ad);
        View expressView = null;
        if (contentFrameLayout != null) {
            expressView = ad.getExpressAdView();
            if (expressView != null) {
                contentFrameLayout.removeAllViews();
                if (expressView.getParent() == null) {
                    contentFrameLayout.addView(expressView);
                }
            }
        }
        return contentFrameLayout;
    }

    /**
     * The dislike handling always uses the default style here; only download-type ads also get a
     * download listener.
     */
    private void bindData(FrameLayout flAd, TTNativeExpressAd ad) {
        bindDislike(ad, false);
        switch (ad.getInteractionType()) {
            case TTAdConstant.INTERACTION_TYPE_DOWNLOAD:
                bindDownloadListener(ad);
                break;
            case TTAdConstant.INTERACTION_TYPE_DIAL:
            case TTAdConstant.INTERACTION_TYPE_BROWSER:
            default:
                break;
        }
    }

    /**
     * With customStyle, a DislikeDialog is built only when the ad offers filter words, otherwise
     * nothing is attached. The default path hides the whole ad frame when the user picks a reason
     * or cancels.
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
     * Every callback passes the isValid check, which returns true, and then does nothing further;
     * the flag only records that an active download was reported once.
     */
    private void bindDownloadListener(TTNativeExpressAd ad) {
        ad.setDownloadListener(new TTAppDownloadListener() {
            private boolean mHasShowDownloadActive = false;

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
        // The extras are read before any pool task starts, because both tasks below depend on
        // songPath.
        mList = new ArrayList<>();
        mPathList = new Vector<>();
        songPath = getIntent().getStringExtra("url");
        songName = getIntent().getStringExtra("name");
        // 设置歌名
        tvName.setText(songName);
        // The pool has 20 core threads, at most 60, and a 50-task queue. Idle threads, core ones
        // too, are kept for 10 seconds.
        poolExecutor = new ThreadPoolExecutor(
                20, 60, 10, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(50));
        poolExecutor.allowCoreThreadTimeOut(true);
        // getPlayUrl(String) fetches the first ring's page, extracts the audio address and starts
        // playback through playOrPause; the result is then kept in mPathUrl for the play button
        // and downloads.
        poolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mPathUrl = getPlayUrl(songPath);
            }
        });

        // Loads the first list page, page 2, on a second pool thread in parallel with the ring
        // lookup.
        poolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                doRequest(randomPath + "2" + ".html");
            }
        });

        // The adapter gets the same list object that doRequest fills, so a refresh through message
        // 5 shows whatever doRequest has added.
        mAdapter = new TurnAdapter(mContext, mList);
        lvData.setLayoutManager(new WrapContentLinearLayoutManager(this));
        lvData.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new TurnAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final int position) {
                // mPlayer is created only in playOrPause, after the first page address resolves.
                // Tapping a list item before that point leaves it to getPlayUrl to create.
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
                        // The row is read when the task runs; getPlayUrl(String, String) then
                        // fetches its page, feeds the address to the player and updates the
                        // displayed name.
                        getPlayUrl(mList.get(position).getRingPath(), mList.get(position).getRingName());
                    }
                });
            }
        });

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
                        getPlayUrl(mList.get(position).getRingPath(), mList.get(position).getRingName());
                    }
                });
            }
        });
    }

    /**
     * 检测权限
     */
    private void checkPermission() {
        // Flow on Android 6 and later: without storage permission it only asks for it and starts
        // nothing; without the right to change system settings it opens that settings page for
        // this app; with both, it downloads, behind the rewarded video once the cutoff date has
        // passed.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.shouldShowRequestPermissionRationale(
                    mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Toast.makeText(mContext, "请开通相关权限，否则无法正常使用本应用！", Toast.LENGTH_SHORT).show();
            ActivityCompat.requestPermissions(
                    mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10000);
        } else {
            // This right is needed to change the default ringtone, and it is demanded for save and
            // share too, since all three actions come through here.
            boolean checkWriteSetting = Settings.System.canWrite(this);
            if (!checkWriteSetting) {
                Toast.makeText(mContext, "请在该设置页面勾选，才可以使用设置铃声功能", Toast.LENGTH_SHORT).show();
                Uri uri = Uri.parse("package:" + getPackageName());
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, uri);
                startActivity(intent);
            } else {
                long now = System.currentTimeMillis();
                long times = DateUtil.commonChangeUnixDate("yyyy-MM-dd", "2023-02-15") * 1000L;
                if (now > times) {
                    showDialog();
                } else {
                    Toast.makeText(mContext, "下载中", Toast.LENGTH_LONG).show();
                    downLoadRing();
                }
            }
        }
    }

    /**
     * The local dialog hides the progress dialog field. It cannot be closed by an outside tap; its
     * button closes it and moves on to the rewarded video.
     */
    private void showDialog() {
        Dialog dialog = new Dialog(mContext);
        dialog.setContentView(R.layout.dialog_ad1);
        dialog.setCanceledOnTouchOutside(false);
        TextView tvLook = dialog.findViewById(R.id.tv_look);
        tvLook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                showAd();
            }
        });
        dialog.show();
    }

    /**
     * Shows the rewarded video only when the manager reports one loaded. Closing the video
     * preloads the next one and starts the download, whatever the reward callbacks reported. With
     * nothing loaded it shows a toast and starts loading, so a later tap can succeed.
     */
    private void showAd() {
        if (manager.mttRewardVideoAd != null && manager.mIsLoaded) {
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
            // The reference is cleared right after showing, so the same video is not shown twice;
            // a new one arrives only through loadRewardVideoAd.
            manager.mttRewardVideoAd = null;
        } else {
            Toast.makeText(mContext, "请在网络良好状态下重试", Toast.LENGTH_SHORT).show();
            manager.loadRewardVideoAd(mContext);
        }
    }


    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                /**
                 * 刷新时间UI
                 */
                case 1:
                    // The position is a boxed int in milliseconds, sent once a second by
                    // SeekThread.
                    int currentPosition = (int) msg.obj;
                    tvTime.setText(TimeUtil.changeTime(currentPosition));
                    break;

                case 2:
                    dialog.dismiss();
                    Toast.makeText(mContext, "设置来电铃声成功！", Toast.LENGTH_SHORT).show();
                    break;

                case 3:
                    dialog.dismiss();
                    Toast.makeText(mContext, "下载成功 " + "保存于djLocal文件夹下", Toast.LENGTH_SHORT).show();
                    break;

                case 4:
                    dialog.dismiss();
                    String name = (String) msg.obj;
                    // Rebuilds the path the download wrote to, from the same savePath and
                    // ringFileName, so the shared file is the one just saved.
                    File toFile = new File(savePath, ringFileName(name));
                    FileUtil.shareFile(mContext, toFile);
                    break;

                case 5:
                    mAdapter.setData(mList);
                    break;

                case 88:
                    // Besides the toast, this also dismisses the loading view, so a failed fetch
                    // never leaves it on screen.
                    loadingView.dismiss();
                    Toast.makeText(mContext, "网络加载错误", Toast.LENGTH_SHORT).show();
                    break;

                case 6:
                    tvName.setText(songName);
                    break;

                case 7:
                    dialog.dismiss();
                    Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
                    break;

                case 9:
                    int progress = (int) msg.obj;
                    // The style and message are set again on each update; the dialog appears on
                    // the first progress report and stays until a result message dismisses it.
                    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);// 设置进度条风格
                    dialog.setProgress(progress);
                    dialog.setMessage("下载进度");
                    if (!dialog.isShowing()) {
                        dialog.show();
                    }
                    break;
            }
        }
    };

    /**
     * Runs on a pool thread. It fetches one list page, keeps each item whose link contains "ling",
     * posts message 5 and then fetches every kept ring's page one after another to fill mPathList.
     * Any exception in this sequence is logged and reported with code 88.
     */
    private void doRequest(final String homeHtml) {
        mList.clear();
        try {
            if (NetworkUtil.isNetworkConnected(mContext)) {
                // Code 99 has no case in mHandler and is ignored there; 88 shows the error.
                mHandler.sendEmptyMessage(99);
                Document doc = null;
                try {
                    doc = Jsoup.connect(homeHtml).get();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (doc == null) {
                    mHandler.sendEmptyMessage(88);
                } else {
                    Elements elements = doc.getElementsByClass("contents mu_1");
                    // First layout: items directly under a ul inside the matched block. If none
                    // match, the else branch tries items inside a div inside a ul.
                    Elements videoElements = elements.select("ul > li");
                    if (videoElements.size() > 0) {
                        for (Element element : videoElements) {
                            String videoName = element.text();
                            // The jsoup "abs:" prefix resolves the href against the page address,
                            // so relative links become full addresses before the id is cut out.
                            String videoLink = element.select("a").attr("abs:href");
                            if (videoLink.contains("ling")) {
                                // The id is the text between the first "ling" plus one more
                                // character and ".html". For example, a link ending in
                                // "ling/4567.html" gives 4567. A non-numeric piece throws
                                // NumberFormatException, which the outer catch reports with code
                                // 88, ending the scan with the list only partly filled.
                                int start = videoLink.indexOf("ling") + 5;
                                int end = videoLink.indexOf(".html");
                                int id = Integer.parseInt(videoLink.substring(start, end));
                                SongInfo songInfo = new SongInfo(videoName, videoLink, id);
                                mList.add(songInfo);
                            }
                        }
                    } else {
                        Elements videoElements1 = elements.select("ul").select("div").select("li");
                        for (Element element : videoElements1) {
                            String videoName = element.text();
                            String videoLink = element.select("a").attr("abs:href");
                            if (videoLink.contains("ling")) {
                                int start = videoLink.indexOf("ling") + 5;
                                int end = videoLink.indexOf(".html");
                                int id = Integer.parseInt(videoLink.substring(start, end));
                                SongInfo songInfo = new SongInfo(videoName, videoLink, id);
                                mList.add(songInfo);
                            }
                        }
                    }
                    // Sent even when nothing matched, so the list then shows no rows.
                    mHandler.sendEmptyMessage(5);
                }

                // One network fetch per row, in list order, so this step takes as long as all of
                // them together; each result goes to the same index in mPathList.
                if (mList.size() > 0) {
                    mPathList.clear();
                    for (int i = 0; i < mList.size(); i++) {
                        String path = getPlayUrl(mList.get(i).getRingPath(), 0);
                        mPathList.add(path);
                    }
                }

            } else {
                mHandler.sendEmptyMessage(88);
            }
        } catch (Exception e) {
            Log.e("devtag", " eeeeeeeeeeeeeee    = " + e.getMessage());
            mHandler.sendEmptyMessage(88);
        }

    }

    /**
     * 播放或者暂停
     */
    private void playOrPause(String path) {
        if (mPlayer == null) {
            isPlay = true;
            mPlayer = new MediaPlayer();
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                // If setDataSource throws, prepareAsync in the same try is skipped, and the
                // loading view stays up because onPrepared never fires.
                mPlayer.setDataSource(this, Uri.parse(path));
                mPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // This listener also fires for each later prepareAsync from getPlayUrl(String,
            // String), so switching rings restarts the animation, playback and a new SeekThread
            // through this same code.
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    if (loadingView != null) {
                        loadingView.dismiss();
                    }
                    ivRun.startAnimation(animation);
                    mPlayer.start();
                    ivPlay.setImageResource(R.mipmap.icon_play);
                    int duration = mPlayer.getDuration();
                    allTime = TimeUtil.changeTime(duration);
                    tvAllSize.setText(allTime);
                    // The seek bar works in milliseconds: its maximum is the duration and
                    // SeekThread sets the current position.
                    sbSeek.setMax(duration);
                    mThread = new SeekThread();
                    mThread.start();
                    mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                        @Override
                        public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
                            // Converts the buffered percentage to milliseconds, dividing first: a
                            // 30500 ms ring at 50 percent gives 305 times 50, which is 15250.
                            int m = mPlayer.getDuration() / 100 * i;
                            sbSeek.setSecondaryProgress(m);
                        }
                    });
                }
            });
            // Completion clears isPlay, so SeekThread leaves its loop after its next sleep, and
            // shows the paused icon.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    ivRun.clearAnimation();
                    isPlay = false;
                    mThread = null;
                    ivPlay.setImageResource(R.mipmap.icon_pause);
                }
            });

        } else {
            // Pausing clears isPlay so the running SeekThread exits; resuming sets it again and
            // starts a fresh thread, since the old one has ended or is about to.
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
     * Extracts the audio address without playing it or sending any message, returning an empty
     * string when the page cannot be fetched. The int argument is not read; it only selects this
     * overload.
     */
    private String getPlayUrl(String url, int i) {
        String path_url = "";
        Document document = null;
        try {
            document = Jsoup.connect(url).get();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The empty check runs after the fetch. If the fetch failed, document stays null and the
        // address stays empty.
        if (document != null && !TextUtils.isEmpty(url)) {
            Elements element = document.select("div.playercode").select("audio");
            path_url = element.attr("src").replaceAll("8js.net", "13400.com/");
        }
        return path_url;
    }

    /**
     * Used by row taps: looks up the row's audio address into mPathUrl, loads it into the player
     * and then makes this row the current ring by storing its name and page and posting message 6.
     */
    private String getPlayUrl(String url, String name) {
        Document document = null;
        try {
            document = Jsoup.connect(url).get();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A failed fetch shows the error, and the player reloads the ring it had, under its own
        // name and page.
        if (document == null) {
            mHandler.sendEmptyMessage(88);
            name = songName;
            url = songPath;
        } else if (!TextUtils.isEmpty(url)) {
            Elements element = document.select("div.playercode").select("audio");
            mPathUrl = element.attr("src");
            mPathUrl = mPathUrl.replaceAll("8js.net", "13400.com/");
        }
        // This relies on mPlayer having been reset by the click handler. The prepared listener set
        // in playOrPause then starts playback once prepareAsync finishes. A tap before the first
        // ring played creates the player here.
        if (mPlayer == null) {
            playOrPause(mPathUrl);
        } else if (!mPlayer.isPlaying()) {
            try {
                mPlayer.setDataSource(this, Uri.parse(mPathUrl));
            } catch (IOException e) {
                e.printStackTrace();
            }
            mPlayer.prepareAsync();
        }
        songName = name;
        songPath = url;
        mHandler.sendEmptyMessage(6);
        return mPathUrl;
    }

    /**
     * Used for the first ring: on a failed fetch it reports code 88 and returns an empty address
     * without touching the player; otherwise it hands the address to playOrPause, which creates
     * the player on this first call.
     */
    private String getPlayUrl(String url) {
        String path_url = "";
        Document document = null;
        try {
            document = Jsoup.connect(url).get();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (document == null) {
            mHandler.sendEmptyMessage(88);
            return path_url;
        }
        if (!TextUtils.isEmpty(url)) {
            Elements element = document.select("div.playercode").select("audio");
            path_url = element.attr("src").replaceAll("8js.net", "13400.com/");
        }
        playOrPause(path_url);
        return path_url;
    }

    /**
     * Polls the player once a second, moving the seek bar and posting the position as message 1.
     * It runs until isPlay is false, checked after each sleep.
     */
    private class SeekThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (sbSeek.getProgress() <= sbSeek.getMax()) {
                int currentPosition = mPlayer.getCurrentPosition();
                Log.e("devtag", "currentPosition" + currentPosition);
                sbSeek.setProgress(currentPosition);
                Message msg = new Message();
                msg.what = 1;
                msg.obj = currentPosition;
                mHandler.sendMessage(msg);
                SystemClock.sleep(1000);
                if (!isPlay) {
                    break;
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Back and search pause playback; play toggles only once an audio address is known; set,
        // save and share record the action in type before starting the download path; turn loads
        // the next list page.
        switch (view.getId()) {
            case R.id.iv_back:
                // 此处暂停声音
                isPlay = false;
                if (mPlayer != null) {
                    mPlayer.pause();
                }
                mThread = null;
                finish();
                break;

            case R.id.iv_play:
                if (!TextUtils.isEmpty(mPathUrl)) {
                    ivPlay.setImageResource(R.mipmap.icon_pause);
                    playOrPause(mPathUrl);
                }
                break;

            case R.id.tv_set:
                type = 1;
                if (NetworkUtil.isNetworkConnected(mContext)) {
                    // Below Android 6 there is no runtime permission check, so the download starts
                    // at once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        checkPermission();
                    } else {
                        downLoadRing();
                    }
                } else {
                    Toast.makeText(mContext, "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.tv_save:
                type = 2;
                if (NetworkUtil.isNetworkConnected(mContext)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        checkPermission();
                    } else {
                        downLoadRing();
                    }
                } else {
                    Toast.makeText(mContext, "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.tv_share:
                type = 3;
                if (NetworkUtil.isNetworkConnected(mContext)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        checkPermission();
                    } else {
                        downLoadRing();
                    }
                } else {
                    Toast.makeText(mContext, "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.tv_search:
                Intent intent = new Intent(this, SearchActivity.class);
                startActivity(intent);
                // 此处暂停声音
                isPlay = false;
                if (mPlayer != null) {
                    mPlayer.pause();
                }
                mThread = null;
                break;

            case R.id.tv_turn:
                // The first tap requests page 3. A new pool is created each time; the previous
                // one's idle threads end after 10 seconds.
                index++;
                poolExecutor = new ThreadPoolExecutor(
                        20, 60, 10, TimeUnit.SECONDS,
                        new LinkedBlockingQueue<Runnable>(50));
                poolExecutor.allowCoreThreadTimeOut(true);
                poolExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Re-resolves the current ring's address into mPathUrl, without starting
                        // playback, and then scrapes the next page; both happen in order on the
                        // one pool thread.
                        mPathUrl = getPlayUrl(songPath, 0);
                        doRequest(randomPath + index + ".html");
                    }
                });
                break;
        }
    }


    // 下载
    private void downLoadRing() {
        // The name is copied at the start, so the file name and share message still match this
        // download if the user switches rings before it finishes.
        final String songName = this.songName;
        if (!TextUtils.isEmpty(mPathUrl)) {
            if (downLoadType == 0) {
                // The file name comes from ringFileName, the same rule the share message and
                // setMyRingtone use to find the file again.
                DownloadUtil.get().download(mPathUrl, savePath, ringFileName(songName), new DownloadUtil.OnDownloadListener() {
                    @Override
                    public void onDownloadSuccess(File file) {
                        downLoadType = 0;
                        Log.e("devtag", "onDownloadSuccess");
                        // type is read when the download finishes, so a different button tapped in
                        // the meantime changes what happens with the file: 1 sets the ringtone, 3
                        // shares, 2 reports the save.
                        if (type == 1) {
                            // 设置铃声
                            String path = savePath + File.separator + ringFileName(songName);
                            setMyRingtone(path);
                        } else if (type == 3) {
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
                        Log.e("devtag", "onDownloadFailed  Exception = " + e.getMessage());
                        mHandler.sendEmptyMessage(7);
                    }
                });
            } else {
                Toast.makeText(mContext, "有DJ正在下载，请耐心等待下载完成后开始下载", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Slashes and backslashes become underscores and ".mp3" is added; for example "a/b" gives
     * "a_b.mp3", and a null name gives "null.mp3" through String.valueOf.
     */
    private String ringFileName(String name) {
        return String.valueOf(name).replace('/', '_').replace('\\', '_') + ".mp3";
    }

    public void setMyRingtone(String fileName) {

        // Describes the downloaded file as a ringtone only, not a notification, alarm or music
        // track, and makes the newly inserted media row the default ringtone; message 2 then
        // reports success.
        File sdfile = new File(fileName);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, sdfile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, sdfile.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        // The media store chooses the internal or external audio table from the file path, so
        // delete and insert both act on the table matching where the file lives.
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(sdfile.getAbsolutePath());
        // This file's existing row is deleted before the new row is inserted. The inserted row's
        // URI then becomes the default ringtone.
        mActivity.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?",
                new String[]{sdfile.getAbsolutePath()});
        Uri newUri = mActivity.getContentResolver().insert(uri, values);
        RingtoneManager.setActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_RINGTONE, newUri);
        mHandler.sendEmptyMessage(2);
    }


    /**
     * Does the same as the back button: stops the time updates, pauses the sound and finishes.
     */
    @Override
    public void onBackPressed() {
        // 此处暂停声音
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
        // Clearing isPlay before release lets a running SeekThread stop after its next sleep.
        isPlay = false;
        if (mPlayer != null) {
            mPlayer.release();
        }
    }

    @Override
    protected int initLayout() {
        return R.layout.activity_play_ring;
    }
}
