/*
 * Builds a DJ song home screen that loads a song list from a web page and links to category lists,
 * playback and downloads. Creating the view sets up a thread pool and a loading view, then fetches
 * the newest-list page on a pool thread. doRequest parses song links with Jsoup into SongInfo
 * objects and posts them to mHandler, which copies them into mList on the main thread for the
 * adapter. Category tabs and carousel pages open SongListActivity with a page URL, a title and
 * type 0, while list rows open PlaySongActivity. Downloads check storage and write-settings access
 * first, then report progress and results to mHandler as message codes.
 */
package com.bralerix.cardj.fragment;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.bralerix.cardj.R;
import com.bralerix.cardj.activity.PlaySongActivity;
import com.bralerix.cardj.activity.SearchActivity;
import com.bralerix.cardj.activity.SongListActivity;
import com.bralerix.cardj.adapter.SongAdapter;
import com.bralerix.cardj.base.BaseFragment;
import com.bralerix.cardj.bean.SongInfo;
import com.bralerix.cardj.util.DownloadUtil;
import com.bralerix.cardj.util.NetworkUtil;
import com.bralerix.cardj.util.PreferenceHelper;
import com.bralerix.cardj.widget.LoadingView;
import com.bralerix.cardj.widget.carousel.CarouselFragment;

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
 * One instance is both the click listener for the tabs and search icon and the carousel callback,
 * so both kinds of tap are handled in this class.
 */
public class DjFragment extends BaseFragment implements View.OnClickListener, CarouselFragment.OnCarouselClickListener {
    private TextView tvNew, tvRank, tvDownRank, tvFashion;
    private ImageView ivSearch;
    private ListView lvSong;

    private ProgressDialog dialog;
    /**
     * downLoadRing reads download URLs from here by list position, which it expects to match the
     * song at the same position in mList.
     */
    private Vector<String> mPathList;
    private SongAdapter mAdapter;
    /**
     * This same list object is handed to SongAdapter and read by position in the click listeners,
     * so its contents are only replaced in mHandler case 1 and the list itself is never
     * reassigned.
     */
    private List<SongInfo> mList;

    private CarouselFragment mAdFragment;

    /**
     * Built in initData. The first list request runs on it.
     */
    private ThreadPoolExecutor poolExecutor;
    /**
     * Shown in initData and dismissed by mHandler when the list arrives (case 1) or loading fails
     * (case 88).
     */
    private LoadingView loadingView;

    private LinearLayout llNoNet;

    public static final String TAG = "ADManager";

    // 最新列表
    private static final String newListUrl = "http://www.72dj.com/top/Month.htm";
    // 试听榜
    private static final String rankUrl = "http://www.72dj.com/top/top.htm";
    // 下载榜
    private static final String downRankUrl = "http://www.72dj.com/top/down.htm";
    // 串烧
    private static final String fashionUrl = "http://www.72dj.com/top/1_1.htm";
    // 现场DJ
    private static final String liveDjUrl = "http://www.72dj.com/top/2_1.htm";
    // 慢摇舞曲
    private static final String slowDanceUrl = "http://www.72dj.com/top/3_1.htm";
    // 中文DJ
    private static final String chineseDjUrl = "http://www.72dj.com/top/4_1.htm";
    // 车载DJ
    private static final String carDjUrl = "http://www.72dj.com/top/5_1.htm";

    /**
     * initData must run before initView because it creates mList, which initView passes to
     * SongAdapter. The request started in initData reports through mHandler on the main thread, so
     * its messages are handled only after this method returns and mAdapter exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_song, container, false);
        setStatusBarColor(view, R.id.tv_status_bar, Color.TRANSPARENT);
        initData();
        initView(view);
        return view;
    }

    private void initData() {
        mList = new ArrayList<>();
        mPathList = new Vector<>();
        // Core size 20, max 60, queue of 50. Threads beyond 20 are only created once 50 tasks are
        // already waiting, and idle threads, core ones too, are dropped after 10 seconds.
        poolExecutor = new ThreadPoolExecutor(20, 60, 10, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(50));
        poolExecutor.allowCoreThreadTimeOut(true);
        // The loading view stays up until doRequest ends in message 1 or 88.
        loadingView = new LoadingView(mContext, R.style.CustomDialog);
        if (loadingView != null) {
            loadingView.show();
        }
        // The page fetch and parse run off the main thread. Only mHandler touches views and mList.
        poolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                doRequest(newListUrl);
            }
        });
    }

    private void initView(View view) {
        llNoNet = view.findViewById(R.id.ll_no_net);
        tvNew = view.findViewById(R.id.tv_new);
        tvRank = view.findViewById(R.id.tv_rank);
        tvDownRank = view.findViewById(R.id.tv_down_rank);
        tvFashion = view.findViewById(R.id.tv_fashion);
        ivSearch = view.findViewById(R.id.iv_search);
        tvNew.setOnClickListener(this);
        tvRank.setOnClickListener(this);
        tvDownRank.setOnClickListener(this);
        tvFashion.setOnClickListener(this);
        ivSearch.setOnClickListener(this);

        // The carousel is a child fragment declared in the layout, found by its id and not created
        // here.
        mAdFragment = (CarouselFragment) getChildFragmentManager().findFragmentById(R.id.fragment_ad);
        mAdFragment.setCornerRadius(8.0f);
        // Four entries, one for each distinct ad image.
        Object[] data = { "123", "123", "123", "123" };

        List<Bitmap> list = new ArrayList<>();

        Bitmap bitmapOne = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_ad1);
        Bitmap bitmapTwo = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_ad2);
        Bitmap bitmapThree = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_ad3);
        Bitmap bitmapFour = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_ad4);
        // The six bitmaps are the four images in the order ad4, ad1, ad2, ad3, ad4, ad1. Images
        // four and one appear twice, before and after the other images.
        list.add(bitmapFour);
        list.add(bitmapOne);
        list.add(bitmapTwo);
        list.add(bitmapThree);
        list.add(bitmapFour);
        list.add(bitmapOne);
        mAdFragment.updateDatas(data, R.drawable.selector_indicator, list);
        mAdFragment.setOnClickListener(this);

        // One ProgressDialog is kept for the fragment. Download progress, success and failure
        // messages all reuse it.
        if (dialog == null) {
            dialog = new ProgressDialog(mContext);
        }
        dialog.setCancelable(false);
        lvSong = view.findViewById(R.id.lv_song);
        mAdapter = new SongAdapter(mContext, mList);
        // The edit-click "listen" action and a row tap do the same thing: open PlaySongActivity
        // with the song's path as "url" and its name as "name".
        mAdapter.setOnEditClickListener(new SongAdapter.OnEditClickListener() {
            @Override
            public void onListen(int position) {
                Intent intent = new Intent(getActivity(), PlaySongActivity.class);
                intent.putExtra("url", mList.get(position).getRingPath());
                intent.putExtra("name", mList.get(position).getRingName());
                startActivity(intent);
            }
        });
        lvSong.setAdapter(mAdapter);
        lvSong.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), PlaySongActivity.class);
                intent.putExtra("url", mList.get(position).getRingPath());
                intent.putExtra("name", mList.get(position).getRingName());
                startActivity(intent);
            }
        });

        // If the "firstRule" flag in "ring_data" is true, message 999 goes to mHandler at once.
        // Otherwise it goes after 10 seconds (10000 ms).
        if (PreferenceHelper.get(getContext(), "ring_data", "firstRule", false)) {
            mHandler.sendEmptyMessage(999);
        } else {
            mHandler.sendEmptyMessageDelayed(999, 10000);
        }
    }

    /**
     * Created as a field on the main thread, so every message from pool threads and download
     * callbacks is handled there. Codes: 9 progress, 1 list ready, 6 and 7 download failure and
     * success, 99 network present, 88 load error.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // msg.obj holds the boxed progress int from onDownloading. The style and message
                // are set on every update, and the dialog is shown only on the first update while
                // it is hidden.
                case 9:
                    int i = (int) msg.obj;
                    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    dialog.setProgress(i);
                    dialog.setMessage("下载进度");
                    if (!dialog.isShowing()) {
                        dialog.show();
                    }
                    break;
                // The list is ready. It is filled on the pool thread and comes in msg.obj; mList,
                // which the adapter shows, only takes it here.
                case 1:
                    loadingView.dismiss();
                    mList.clear();
                    mList.addAll((List<SongInfo>) msg.obj);
                    mAdapter.setData(mList);
                    break;
                // Download failed. The progress dialog is closed before the toast.
                case 6:
                    dialog.dismiss();
                    Toast.makeText(mContext, "下载失败，请检查网络", Toast.LENGTH_SHORT).show();
                    break;
                // Download finished. The toast names the djLocal folder that downLoadRing writes
                // into.
                case 7:
                    dialog.dismiss();
                    Toast.makeText(mContext, "下载成功 保存于djLocal文件夹下", Toast.LENGTH_SHORT).show();
                    break;
                // Sent by doRequest as soon as the network check passes, before fetching. It hides
                // the no-network view that an earlier 88 may have shown.
                case 99:
                    llNoNet.setVisibility(View.GONE);
                    lvSong.setVisibility(View.VISIBLE);
                    break;
                // Sent when there is no network, the page can't be fetched, or parsing throws. The
                // song list is hidden in favour of the no-network layout.
                case 88:
                    loadingView.dismiss();
                    Toast.makeText(mContext, "网络加载错误", Toast.LENGTH_SHORT).show();
                    llNoNet.setVisibility(View.VISIBLE);
                    lvSong.setVisibility(View.GONE);
                    break;
            }
        }
    };

    /**
     * Touching outside doesn't close this dialog. The tv_look view dismisses it.
     */
    private void showDialog(int position) {
        final Dialog aDialog = new Dialog(mContext);
        aDialog.setContentView(R.layout.dialog_ad1);
        aDialog.setCanceledOnTouchOutside(false);
        TextView tvLookUp = aDialog.findViewById(R.id.tv_look);
        tvLookUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                aDialog.dismiss();
            }
        });
        aDialog.show();
    }

    /**
     * Three outcomes. Without storage permission it asks for it with request code 10000 and does
     * not start a download in this call. With permission but no system-settings write access it
     * opens that settings page. Only when both are granted does it call downLoadRing.
     */
    private void checkPermission(final int position) {
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Toast.makeText(mContext, "请开通相关权限，否则无法正常使用本应用！", Toast.LENGTH_SHORT).show();
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10000);
        } else {
            if (!Settings.System.canWrite(getActivity())) {
                Toast.makeText(mContext, "请在该设置页面勾选，才可以使用设置DJ功能", Toast.LENGTH_SHORT).show();
                Uri uri = Uri.parse("package:" + getActivity().getPackageName());
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, uri);
                startActivity(intent);
            } else {
                Toast.makeText(mContext, "下载中", Toast.LENGTH_LONG).show();
                downLoadRing(position);
            }
        }
    }

    /**
     * Runs on a pool thread. It fills a new list from the page at path and reports back through
     * mHandler with 99, then 88 or 1.
     */
    private void doRequest(String path) {
        // A new list, so each request replaces the list instead of appending to it.
        final List<SongInfo> list = new ArrayList<>();
        // The whole request sits in this try, so any runtime error in parsing, such as a page
        // without a "phblist" element, leaves getElementById null and ends in message 88, not a
        // crash.
        try {
            if (NetworkUtil.isNetworkConnected(mContext)) {
                mHandler.sendEmptyMessage(99);
                Document document = null;
                try {
                    // A failed fetch is only logged here. The null document that results is turned
                    // into message 88 below.
                    document = Jsoup.connect(path).get();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (document == null) {
                    mHandler.sendEmptyMessage(88);
                } else {
                    Element element = document.getElementById("phblist");
                    // Songs are first looked for as dd items inside list entries. If none match,
                    // the else branch falls back to li items under div elements.
                    Elements elements = element.select("ul > li > dl > dd");
                    if (elements.size() > 0) {
                        for (Element e : elements) {
                            String link = e.select("a").attr("abs:href");
                            String text = e.select("a").text();
                            Log.e("djdebug", "link = " + link + "   text = " + text);
                            if (link.contains("play")) {
                                // The id is read from the first "play" in the absolute link,
                                // skipping five characters. For example, ".../play/4567.htm" gives
                                // the substring "4567" up to ".htm", so songId is 4567.
                                int subIndex = link.indexOf("play") + 5;
                                String id = link.substring(subIndex, link.indexOf(".htm"));
                                // A non-numeric id throws here. The outer catch logs it and sends
                                // 88, and songs that follow in this page are not added.
                                int songId = Integer.parseInt(id);
                                list.add(new SongInfo(text, link, songId));
                            }
                        }
                    } else {
                        // Fallback layout. Each li's full text becomes the song name, and only
                        // links containing "ling" are kept.
                        Elements corElement = element.select("ul").select("div").select("li");
                        for (Element e : corElement) {
                            String name = e.text();
                            String path2 = e.select("a").attr("abs:href");
                            if (path2.contains("ling")) {
                                // Same slicing as above but ending at ".html". For example,
                                // ".../ling/890.html" gives songId 890. A non-numeric id throws
                                // and ends in message 88.
                                int subIndex = path2.indexOf("ling") + 5;
                                String id = path2.substring(subIndex, path2.indexOf(".html"));
                                int songId = Integer.parseInt(id);
                                list.add(new SongInfo(name, path2, songId));
                            }
                        }
                    }

                    // The filled list travels as msg.obj and is delivered 3 seconds later, so the
                    // loading view stays up at least that long after parsing.
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(1, list), 3000);
                }
            } else {
                mHandler.sendEmptyMessage(88);
            }
        } catch (Exception e) {
            Log.e("djdebug", " eeeeeeeeeeeeeee    = " + e.getMessage());
            mHandler.sendEmptyMessage(88);
        }
    }

    private void downLoadRing(int position) {
        // Files go to a djLocal folder under the external storage root.
        final String fileFolderPath = Environment.getExternalStorageDirectory() + File.separator + "djLocal";
        // A download starts only when mPathList has an entry at this position. Otherwise the user
        // just sees a failure toast.
        if (mPathList.size() > position) {
            // The file is named after the song's name in mList plus ".mp3". All three callbacks
            // only post messages, so each dialog and toast change happens in mHandler.
            DownloadUtil.get().download(mPathList.get(position), fileFolderPath, mList.get(position).getRingName() + ".mp3", new DownloadUtil.OnDownloadListener() {
                @Override
                public void onDownloadSuccess(File file) {
                    Log.e("djdebug", "onDownloadSuccess");
                    mHandler.sendEmptyMessage(7);
                }

                @Override
                public void onDownloading(int progress) {
                    // Progress is boxed into msg.obj, and case 9 reads it back as an int.
                    Message msg = new Message();
                    msg.what = 9;
                    msg.obj = progress;
                    mHandler.sendMessage(msg);
                }

                @Override
                public void onDownloadFailed(Exception e) {
                    mHandler.sendEmptyMessage(6);
                }
            });
        } else {
            Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each tab opens SongListActivity with its page URL, a title and type 0. The search icon opens
     * SearchActivity with no extras. startActivity is called after the switch for every case.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.tv_down_rank:
                intent.setClass(getActivity(), SongListActivity.class);
                intent.putExtra("songPath", downRankUrl);
                intent.putExtra("name", "下载榜");
                intent.putExtra("type", 0);
                break;
            case R.id.tv_new:
                intent.setClass(getActivity(), SongListActivity.class);
                intent.putExtra("songPath", newListUrl);
                intent.putExtra("name", "最新");
                intent.putExtra("type", 0);
                break;
            case R.id.iv_search:
                intent.setClass(getActivity(), SearchActivity.class);
                break;
            case R.id.tv_fashion:
                intent.setClass(getActivity(), SongListActivity.class);
                intent.putExtra("songPath", fashionUrl);
                intent.putExtra("name", "串烧");
                intent.putExtra("type", 0);
                break;
            case R.id.tv_rank:
                intent.setClass(getActivity(), SongListActivity.class);
                intent.putExtra("songPath", rankUrl);
                intent.putExtra("name", "试听榜");
                intent.putExtra("type", 0);
                break;
            default:
                break;

        }
        startActivity(intent);
    }

    /**
     * Carousel positions 1 to 4 open the live DJ, slow dance, Chinese DJ and car DJ pages. Any
     * other position opens nothing.
     */
    @Override
    public void onCarouselClick(int position) {
        Intent intent;
        switch (position) {
            case 1:
                intent = new Intent(getActivity(), SongListActivity.class);
                intent.putExtra("songPath", liveDjUrl);
                intent.putExtra("name", "现场DJ");
                intent.putExtra("type", 0);
                startActivity(intent);
                break;
            case 2:
                intent = new Intent(getActivity(), SongListActivity.class);
                intent.putExtra("songPath", slowDanceUrl);
                intent.putExtra("name", "慢摇舞曲");
                intent.putExtra("type", 0);
                startActivity(intent);
                break;
            case 3:
                intent = new Intent(getActivity(), SongListActivity.class);
                intent.putExtra("songPath", chineseDjUrl);
                intent.putExtra("name", "中文DJ");
                intent.putExtra("type", 0);
                startActivity(intent);
                break;
            case 4:
                intent = new Intent(getActivity(), SongListActivity.class);
                intent.putExtra("songPath", carDjUrl);
                intent.putExtra("name", "车载DJ");
                intent.putExtra("type", 0);
                startActivity(intent);
                break;
            default:
                break;
        }
    }
}
