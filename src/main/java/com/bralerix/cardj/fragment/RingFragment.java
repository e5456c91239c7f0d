/*
 * Shows a list of songs scraped from a web page and opens a player for the one the user picks.
 * initView builds the views and a thread pool, then runs doRequest on the pool. doRequest
 * downloads the page with jsoup, turns its list items into SongInfo objects and sends status codes
 * and the result to mHandler. The handler runs on the thread that created the fragment, where it
 * copies the result into mList and refreshes the adapter. After the list is sent, the worker
 * fetches each song page for its play URL into mPathList, keeping the same order as the list.
 */
package com.bralerix.cardj.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.bralerix.cardj.R;
import com.bralerix.cardj.activity.PlayRingActivity;
import com.bralerix.cardj.adapter.SongAdapter;
import com.bralerix.cardj.base.BaseFragment;
import com.bralerix.cardj.bean.SongInfo;
import com.bralerix.cardj.util.NetworkUtil;
import com.bralerix.cardj.widget.LoadingView;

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
 * Describe:铃声的fragment
 */

public class RingFragment extends BaseFragment {

    /**
     * Built over mList and given mList again through setData on message 1, so the rows always
     * reflect that list object.
     */
    private SongAdapter mAdapter;
    private ListView lvSong;
    /**
     * A Vector, because the pool thread fills it while other threads may read it; entry j holds
     * the play URL for item j.
     */
    private Vector<String> mPathList;
    /**
     * Changed only inside handleMessage, never by the worker; both click listeners index it by the
     * clicked position.
     */
    private List<SongInfo> mList;
    private LoadingView loadingView;
    private ThreadPoolExecutor poolExecutor;
    /**
     * Created once and reused across initView calls; messages 9 and 10 show its progress and then
     * close it.
     */
    private ProgressDialog dialog;
    private int pos;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * every case below runs there even though doRequest posts from a pool thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Clearing and refilling keeps the list object the adapter holds, rather than
                    // swapping in the worker's new list.
                    mList.clear();
                    mList.addAll((List<SongInfo>) msg.obj);
                    Log.e("appdebug", "mList.size = " + mList.size());
                    mAdapter.setData(mList);
                    loadingView.dismiss();
                    break;
                case 3:
                    Toast.makeText(mContext, "下载成功 保存于localSong文件夹下", Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    if (loadingView != null) {
                        loadingView.show();
                    }
                    break;
                case 9:
                    // The message object must be a boxed Integer, because the cast unboxes it.
                    int progress = (int) msg.obj;
                    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    dialog.setProgress(progress);
                    dialog.setMessage("下载进度");
                    // Only the first progress message opens the dialog; later ones just move the
                    // bar.
                    if (!dialog.isShowing()) {
                        dialog.show();
                    }
                    break;
                case 10:
                    dialog.dismiss();
                    Toast.makeText(mContext, "下载成功 保存于djLocal文件夹下", Toast.LENGTH_SHORT).show();
                    break;
                case 88:
                    loadingView.dismiss();
                    Toast.makeText(mContext, "网络加载错误", Toast.LENGTH_SHORT).show();
                    // Hides the list on failure; message 99 makes it visible again on the next
                    // attempt that finds a network.
                    lvSong.setVisibility(View.GONE);
                    break;
                case 2:
                    Toast.makeText(mContext, "设置来电DJ成功！", Toast.LENGTH_SHORT).show();
                    break;
                case 99:
                    lvSong.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passes false for attachToRoot because the fragment host attaches the returned view
        // itself.
        View view = inflater.inflate(R.layout.fragment_design, container, false);
        setStatusBarColor(view, R.id.tv_status_bar, Color.TRANSPARENT);
        initView(view);
        return view;
    }

    private void initView(View view) {
        lvSong = view.findViewById(R.id.lv_song);
        loadingView = new LoadingView(mContext, R.style.CustomDialog);
        if (dialog == null) {
            dialog = new ProgressDialog(mContext);
        }
        dialog.setCancelable(false);
        // Core size 20, maximum 60, idle threads, core ones too, kept for 10 s, and a queue of 50.
        // Extra threads start only once the queue is full.
        poolExecutor = new ThreadPoolExecutor(20, 60,
                10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(50));
        poolExecutor.allowCoreThreadTimeOut(true);
        // Both lists must exist before the fetch starts and before the adapter is built, since the
        // handler and the adapter use them.
        mList = new ArrayList<SongInfo>();
        mPathList = new Vector<String>();
        // The page is fetched off the main thread, which Android does not allow to do network I/O.
        poolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String url = "https://www.13400.com/haoting/";
                doRequest(url);
            }
        });
        mAdapter = new SongAdapter(mContext, mList);
        mAdapter.setOnEditClickListener(new SongAdapter.OnEditClickListener() {
            @Override
            public void onListen(int position) {
                Intent intent = new Intent(getActivity(), PlayRingActivity.class);
                intent.putExtra("url", mList.get(position).getRingPath());
                intent.putExtra("name", mList.get(position).getRingName());
                startActivity(intent);
            }
        });
        lvSong.setAdapter(mAdapter);
        // A row tap does the same as the adapter's listen action: it sends the item's page path
        // and name to PlayRingActivity.
        lvSong.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), PlayRingActivity.class);
                intent.putExtra("url", mList.get(position).getRingPath());
                intent.putExtra("name", mList.get(position).getRingName());
                startActivity(intent);
            }
        });
    }

    /**
     * Runs on a pool thread. It fills a new list here, which message 1 hands to mList and the
     * UI. Messages 5 and 99 show the loading view and the list before the fetch; 88 reports
     * no network or a failed page load.
     */
    private void doRequest(String url) {
        try {
            // A new list means a repeat request starts from an empty list instead of appending
            // duplicates.
            final List<SongInfo> list = new ArrayList<>();
            // The loading view is shown before the network check, so both the success and failure
            // paths must dismiss it (messages 1 and 88).
            mHandler.sendEmptyMessage(5);
            if (NetworkUtil.isNetworkConnected(mContext)) {
                mHandler.sendEmptyMessage(99);
                Document doc = null;
                try {
                    // An IOException leaves doc null, and message 88 then reports it.
                    doc = Jsoup.connect(url).get();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (doc == null) {
                    mHandler.sendEmptyMessage(88);
                } else {
                    String id = "";
                    int i = 0;
                    Elements elements2 = doc.getElementsByClass("contents mu_1");
                    Elements lis = elements2.select("ul > li");
                    // Two page layouts are handled: list items directly under a ul in the
                    // container, or, when none exist, items inside a div inside the ul.
                    if (lis.size() > 0) {
                        for (Element li : lis) {
                            String text = li.text();
                            String path = li.select("a").attr("abs:href");
                            if (path.contains("ling")) {
                                // Same id extraction as in the fallback loop below; a link without
                                // ".html" makes substring throw, which the outer catch reports.
                                id = path.substring(path.indexOf("ling") + 5,
                                        path.indexOf(".html"));
                                i = Integer.parseInt(id);
                                list.add(new SongInfo(text, path, i));
                            }
                        }
                    } else {  //最新lis为空
                        lis = elements2.select("ul").select("div").select("li");
                        for (Element li : lis) {
                            String text = li.text();
                            String path = li.select("a").attr("abs:href");
                            if (path.contains("ling")) {
                                // The id is the text between the character after "ling" (skipping
                                // "ling" and the one separator after it) and ".html", so
                                // "…/ling/123.html" gives 123. A non-numeric id throws, which the
                                // outer catch reports with message 88: the remaining items are
                                // dropped.
                                id = path.substring(path.indexOf("ling") + 5,
                                        path.indexOf(".html"));
                                i = Integer.parseInt(id);
                                list.add(new SongInfo(text, path, i));
                            }
                        }
                    }
                    // Sent even when no link matched; the handler then empties mList and dismisses
                    // the loading view.
                    mHandler.obtainMessage(1, list).sendToTarget();
                }
                // Play URLs are resolved only after message 1 has been sent, so the list shows
                // before this per-item fetch finishes. The URLs are added in list order, so
                // mPathList index j matches mList index j.
                if (list.size() > 0) {
                    mPathList.clear();
                    for (int j = 0; j < list.size(); j++) {
                        String playUrl = getPlayUrl(list.get(j).getRingPath());
                        mPathList.add(playUrl);
                    }
                }
            } else {
                mHandler.sendEmptyMessage(88);
            }
        } catch (Exception e) {
            // Also catches failures from the play-URL loop, so message 88 can arrive after the
            // list is already on screen and hide it.
            Log.e("appdebug", " eeeeeeeeeeeeeee    = " + e.getMessage());
            mHandler.sendEmptyMessage(88);
        }
    }

    /**
     * Loads a song's detail page and returns the src of the audio element inside div.playercode,
     * with part of the host rewritten. It returns an empty string when the page cannot be loaded
     * or the url is empty, and jsoup's attr also gives an empty string when no audio element
     * matches.
     */
    private String getPlayUrl(String url) {
        Document doc = null;
        try {
            doc = Jsoup.connect(url).get();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String temp = "";
        if (doc != null && !TextUtils.isEmpty(url)) {
            // replaceAll treats its first argument as a regular expression, so its dot matches any
            // single character.
            temp = doc.select("div.playercode").select("audio").attr("src")
                    .replaceAll("8js.net", "13400.com/");
        }
        return temp;
    }
}
