/*
 * Lists the songs of one remote list page, whose title, address and layout kind arrive as the
 * intent extras name, songPath and type. initData starts doRequest on a pool thread. doRequest
 * fetches the page with Jsoup, parses it with one of two selector sets chosen by type, and posts
 * the list to mHandler. The handler copies it into mList on the main thread and passes it to
 * SongAdapter. Tapping a row or its listen button opens PlaySongActivity. downLoadRing saves an
 * audio file to external storage and reports progress through the same handler to a
 * ProgressDialog.
 */
package com.bralerix.cardj.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bralerix.cardj.R;
import com.bralerix.cardj.adapter.SongAdapter;
import com.bralerix.cardj.base.BaseActivity;
import com.bralerix.cardj.bean.SongInfo;
import com.bralerix.cardj.util.DownloadUtil;
import com.bralerix.cardj.util.NetworkUtil;
import com.bralerix.cardj.widget.LoadingView;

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

public class SongListActivity extends BaseActivity {

    private List<SongInfo> mList;
    /**
     * downLoadRing reads this by row position as the audio URL to download.
     */
    private Vector<String> mPathList;
    private ImageView ivBack;
    private ListView lvSong;
    private SongAdapter mAdapter;
    private ThreadPoolExecutor poolExecutor;
    private TextView tvTitle;
    private LoadingView loadingView;
    private ProgressDialog dialog;
    /**
     * From the intent extra "type". 0 picks the phblist parser, and any other value picks the
     * wq_11 parser.
     */
    private int type = 0;
    private LinearLayout llNoNet;

    /**
     * Message codes: 1 delivers a parsed list, 5 shows loading, 9 carries download progress and 10
     * ends a download. 88 means no network or a failed fetch or parse, 99 means the network is up,
     * and 2 and 3 only show toasts.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    mList.clear();
                    mList.addAll((List<SongInfo>) msg.obj);
                    Log.e("SongLog", "mList.size = " + mList.size());
                    // setData receives mList itself, the same list the adapter was built with.
                    mAdapter.setData(mList);
                    loadingView.dismiss();
                    break;
                case 2:
                    Toast.makeText(mContext, "设置来电DJ成功！", Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(mContext, "下载成功 保存于localSong文件夹下", Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    if (loadingView != null)
                    loadingView.show();
                    break;
                case 9:
                    // msg.obj is the boxed int from onDownloading. The style and message are set
                    // on every update, and the dialog is shown only if it is not already up.
                    int progress = (int) msg.obj;
                    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    dialog.setProgress(progress);
                    dialog.setMessage("下载进度");
                    if (!dialog.isShowing())
                        dialog.show();
                    break;
                case 10:
                    dialog.dismiss();
                    Toast.makeText(mContext, "下载成功 保存于djLocal文件夹下", Toast.LENGTH_SHORT).show();
                    break;
                case 88:
                    // Hides the song list and shows the no-network panel; 99 reverses this on the
                    // next successful check.
                    loadingView.dismiss();
                    Toast.makeText(mContext, "网络加载错误", Toast.LENGTH_SHORT).show();
                    llNoNet.setVisibility(View.VISIBLE);
                    lvSong.setVisibility(View.GONE);
                    break;
                case 99:
                    llNoNet.setVisibility(View.GONE);
                    lvSong.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    @Override
    protected int initLayout() {
        return R.layout.activity_songlist;
    }

    @Override
    protected void initView() {
        setStatusBarColor(R.id.tv_status_bar, Color.TRANSPARENT);
        tvTitle = findViewById(R.id.tv_title);
        lvSong = findViewById(R.id.lv_song);
        llNoNet = findViewById(R.id.ll_no_net);
        ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Read here, before initData queues the pool task that branches on it.
        type = getIntent().getIntExtra("type", 0);
        loadingView = new LoadingView(mContext, R.style.CustomDialog);
        if (dialog == null) {
            dialog = new ProgressDialog(mContext);
        }

        // Not cancelable, so the progress dialog stays up until message 10 dismisses it.
        dialog.setCancelable(false);
    }

    @Override
    protected void initData() {
        // Same pool shape as the search screen: 20 core threads, up to 60, a 50-task queue, and
        // threads ending after 10 s idle.
        poolExecutor = new ThreadPoolExecutor(20, 60, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>
                (50));
        poolExecutor.allowCoreThreadTimeOut(true);
        mList = new ArrayList<>();
        mPathList = new Vector<>();
        String name = getIntent().getStringExtra("name");
        tvTitle.setText(name);
        final String songPath = getIntent().getStringExtra("songPath");

        // The request is queued before mAdapter is created below; its result reaches the adapter
        // only through message 1.
        poolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                doRequest(songPath);
            }
        });

        mAdapter = new SongAdapter(mContext, mList);
        mAdapter.setOnEditClickListener(new SongAdapter.OnEditClickListener() {
            @Override
            public void onListen(int position) {
                Intent intent = new Intent(SongListActivity.this, PlaySongActivity.class);
                intent.putExtra("url", mList.get(position).getRingPath());
                intent.putExtra("name", mList.get(position).getRingName());
                startActivity(intent);
            }
        });
        lvSong.setAdapter(mAdapter);
        lvSong.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(SongListActivity.this, PlaySongActivity.class);
                intent.putExtra("url", mList.get(position).getRingPath());
                intent.putExtra("name", mList.get(position).getRingName());
                startActivity(intent);
            }
        });
    }

    /**
     * Shows dialog_ad1 and ignores taps outside it; only the tv_look view closes it.
     */
    private void showDialog() {
        Dialog aDialog = new Dialog(mContext);
        aDialog.setContentView(R.layout.dialog_ad1);
        aDialog.setCanceledOnTouchOutside(false);
        TextView read = aDialog.findViewById(R.id.tv_look);
        read.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                aDialog.dismiss();
            }
        });
        aDialog.show();
    }

    /**
     * 铃音下载
     */
    private void downLoadRing(int position) {
        // Target folder djLocal at the root of external storage; the file is named after the row
        // plus ".mp3".
        String dirPath = Environment.getExternalStorageDirectory() + File.separator + "djLocal";
        // Needs an audio URL at the same position in mPathList; otherwise only a failure toast is
        // shown.
        if (mPathList.size() > position) {
            DownloadUtil.get().download(mPathList.get(position), dirPath,
                    mList.get(position).getRingName() + ".mp3", new DownloadUtil.OnDownloadListener() {
                        @Override
                        public void onDownloadSuccess(File file) {
                            Log.e("SongLog", "onDownloadSuccess");
                            mHandler.sendEmptyMessage(10);

                        }

                        @Override
                        public void onDownloading(int progress) {
                            // Progress goes through mHandler so the handler updates the dialog on
                            // the main thread.
                            Message msg = new Message();
                            msg.what = 9;
                            msg.obj = progress;
                            mHandler.sendMessage(msg);
                            Log.e("SongLog", "onDownloading  progress = " + progress);

                        }

                        @Override
                        public void onDownloadFailed(Exception e) {

                            // Posts the same message 10 as success, which closes the progress
                            // dialog.
                            mHandler.sendEmptyMessage(10);
                        }
                    });
        } else {
            Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Blocking network call on a pool thread. It fills a new list, which message 1 hands to mList
     * on the main thread.
     */
    private void doRequest(String url) {
        // Declared outside the try block so each call starts with an empty list; a failed parse
        // discards whatever was added.
        final List<SongInfo> list = new ArrayList<>();
        try {
            if (NetworkUtil.isNetworkConnected(mContext)) {
                mHandler.sendEmptyMessage(99);
                Document doc = null;
                try {
                    doc = Jsoup.connect(url).get();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (doc == null) {
                    mHandler.sendEmptyMessage(88);
                } else {
                    if (type == 0) {
                        // If the page has no #phblist, element is null, and the exception is
                        // caught by the outer catch, which sends message 88.
                        Element element = doc.getElementById("phblist");
                        // Song anchors are in dd elements of the list items under the element with
                        // id phblist.
                        Elements pushList = element.select("ul > li > dl > dd");
                        if (pushList.size() > 0) {
                            for (Element e : pushList) {
                                String link = e.select("a").attr("abs:href");
                                String text = e.select("a").text();
                                Log.e("SongLog", "link = " + link + "   text = " + text);
                                // Only play-page links are kept; other anchors in the block are
                                // skipped.
                                if (link.contains("play")) {
                                    // The id is the text from five characters past "play" up to
                                    // ".htm", e.g. ".../play/123.htm" gives 123. Non-numeric text
                                    // throws, the outer catch ends the whole parse, and message 88
                                    // is sent.
                                    int ringId = Integer.parseInt(link.substring(link.indexOf("play") + 5, link.indexOf(".htm")));
                                    list.add(new SongInfo(text, link, ringId));
                                }
                            }
                        }
                    } else {
                        // Other layout: li items under class wq_11, whose song anchor sits in
                        // span.wq_8.
                        Elements element = doc.getElementsByClass("wq_11");
                        Elements pushList2 = element.select("ul > li");
                        if (pushList2.size() > 0) {
                            for (Element e : pushList2) {
                                // Reads the raw href, not abs:href, so the site root is prefixed
                                // by hand below; every entry gets the same id, 1331.
                                String link = e.select("span.wq_8 > a").attr("href");
                                String text = e.select("span.wq_8 > a").text();
                                Log.e("SongLog", "link = http://www.72dj.com" + link + "   " +
                                        "text = " + text);
                                list.add(new SongInfo(text, "http://www.72dj.com" + link, 1331));
                            }
                        }
                    }

                    // Sent even when nothing matched, so an empty page clears the list on screen.
                    mHandler.obtainMessage(1, list).sendToTarget();
                }

            } else {
                mHandler.sendEmptyMessage(88);
            }
        } catch (Exception e) {
            Log.e("SongLog", " eeeeeeeeeeeeeee    = " + e.getMessage());
            mHandler.sendEmptyMessage(88);
        }
    }
}
