/*
 * Shows a two-column grid of preset tags and turns a typed keyword or a tapped tag into a search
 * on a remote site, then lists the matching songs. Each search runs doRequest on a pool thread. It
 * fetches and parses the results page with Jsoup and posts the list to mHandler. It then fetches
 * each result page through getPlayUrl to collect audio URLs in mPathList. doRequest never touches
 * views: it posts numbered messages that mHandler applies on the main thread. Both adapters share
 * mList, so the first finished search replaces the tags, and tapping a result opens
 * PlayRingActivity.
 */
package com.bralerix.cardj.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bralerix.cardj.R;
import com.bralerix.cardj.adapter.SearchAdapter;
import com.bralerix.cardj.adapter.SongAdapter;
import com.bralerix.cardj.base.BaseActivity;
import com.bralerix.cardj.bean.SongInfo;
import com.bralerix.cardj.util.NetworkUtil;
import com.bralerix.cardj.util.SpaceItemDecoration;
import com.bralerix.cardj.util.StatusBarCompat;
import com.bralerix.cardj.widget.LoadingView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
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

public class SearchActivity extends BaseActivity implements View.OnClickListener {

    private ImageView ivBack;
    private EditText etSearch;
    private TextView tvSearch;
    private RecyclerView rvSearch;
    private ListView lvResult;
    /**
     * Holds the preset tags until the first search finishes, then the latest results. Both
     * adapters read this one list, and after setup only message 1 changes it.
     */
    private List<SongInfo> mList;
    /**
     * Audio URLs from getPlayUrl, one per entry of the latest result list and in the same order.
     * An entry is "" when its page could not be read.
     */
    private Vector<String> mPathList;
    private SearchAdapter mAdapter;
    private SongAdapter mResultAdapter;
    private ThreadPoolExecutor poolExecutor;
    private LoadingView loadingView;
    /**
     * Set true on the pool thread when a request starts and cleared by message 1 or 88. While it
     * is true the tag grid swallows touches.
     */
    private boolean isRefresh = false;
    private LinearLayout llNoNet;
    private LinearLayout llNoData;

    /**
     * Prefix of the search page. Callers append the GBK-encoded keyword and the fixed "&x=0&y=0"
     * parameters.
     */
    private static final String baseSearche = "http://www.72dj.com/search.htm?keyword=";

    /**
     * Message codes: 1 delivers a result list, 5 shows the loading dialog, 99 means the network is
     * up, and 88 means no network or a failed fetch. Codes 2 and 3 only show toasts.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // The results come in msg.obj and replace mList here, on the main thread, and
                    // both adapters hear of it.
                    mList.clear();
                    mList.addAll((List<SongInfo>) msg.obj);
                    mAdapter.notifyDataSetChanged();
                    mResultAdapter.notifyDataSetChanged();
                    Log.e("SongLog", "mList.size = " + mList.size());
                    if (mList.size() > 0){
                        lvResult.setVisibility(View.VISIBLE);
                        rvSearch.setVisibility(View.GONE);
                        mResultAdapter.setData(mList);
                        llNoData.setVisibility(View.GONE);
                    }else {
                        // With no results only the empty panel is shown; the list and the grid
                        // keep whatever visibility they had.
                        llNoData.setVisibility(View.VISIBLE);
                    }
                    loadingView.dismiss();
                    isRefresh = false;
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
                case 88:
                    loadingView.dismiss();
                    Toast.makeText(mContext, "网络加载错误", Toast.LENGTH_SHORT).show();
                    // Only the result list is hidden; the tag grid keeps its visibility.
                    llNoNet.setVisibility(View.VISIBLE);
                    lvResult.setVisibility(View.GONE);
                    isRefresh = false;
                    break;
                case 99:
                    // This arrives before the fetch, so the result list becomes visible while the
                    // grid can still show until message 1 brings results.
                    llNoNet.setVisibility(View.GONE);
                    lvResult.setVisibility(View.VISIBLE);
                    break;

            }
        }
    };

    @Override
    protected int initLayout() {
        return R.layout.activity_search;
    }

    @Override
    protected void initView() {
        setStatusBarColor(R.id.tv_status_bar, Color.TRANSPARENT);
        StatusBarCompat.setStatusTextColor(true, this);
        ivBack = findViewById(R.id.iv_back);
        etSearch = findViewById(R.id.et_search);
        tvSearch = findViewById(R.id.tv_search);
        rvSearch = findViewById(R.id.rv_search);
        lvResult = findViewById(R.id.lv_result);
        llNoNet = findViewById(R.id.ll_no_net);
        llNoData = findViewById(R.id.ll_no_data);

        lvResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(SearchActivity.this, PlayRingActivity.class);
                // position indexes mList, which holds the results while this list is in use. The
                // path passed as "url" is the page link parsed from the results page.
                intent.putExtra("url", mList.get(position).getRingPath());
                intent.putExtra("name", mList.get(position).getRingName());
                startActivity(intent);
            }
        });

        // Two columns of tag cells, spaced by SpaceItemDecoration(10).
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, 2);
        rvSearch.setLayoutManager(gridLayoutManager);
        rvSearch.addItemDecoration(new SpaceItemDecoration(10));
        rvSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Block touches on the tag grid while a search is loading
                return isRefresh;
            }
        });
        ivBack.setOnClickListener(this);
        tvSearch.setOnClickListener(this);
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView textView, int i, KeyEvent keyEvent) {
                // IME_NULL is the plain Enter key. It is handled only when a KeyEvent comes with
                // it; otherwise false lets the default action run.
                if ((i == EditorInfo.IME_NULL || i == EditorInfo.IME_ACTION_SEARCH) && keyEvent != null) {
                    // Trimmed here, but an empty string is not rejected on this path and is still
                    // searched.
                    final String search = etSearch.getText().toString().trim();
                    if (loadingView != null)
                        loadingView.show();
                    poolExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Percent-encodes the keyword's GBK bytes. GBK uses two bytes per
                                // Chinese character, so a two-character tag such as 电音 becomes
                                // four %XX escapes.
                                String keyName = URLEncoder.encode(search, "GBK");
                                doRequest(baseSearche + keyName + "&x=0&y=0");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void initData() {
        // 20 core threads, 60 at most, 50 queued tasks. Extra threads start only once the queue is
        // full, and every thread ends after 10 s idle.
        poolExecutor = new ThreadPoolExecutor(20, 60, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>
                (50));
        poolExecutor.allowCoreThreadTimeOut(true);
        mList = new ArrayList<>();
        mPathList = new Vector<>();
        loadingView = new LoadingView(mContext, R.style.CustomDialog);
        // Thirty preset tags, each a display name and a tag-page path. A tap on the grid searches
        // by the tag's name through the same search URL as typed text.
        mList.add(new SongInfo("抖音", "http://www.72dj.com/tagst/lq49.htm"));
        mList.add(new SongInfo("酒吧", "http://www.72dj.com/tagst/lq16.htm"));
        mList.add(new SongInfo("电音", "http://www.72dj.com/tagst/lq13.htm"));
        mList.add(new SongInfo("慢摇", "http://www.72dj.com/tagst/lq15.htm"));
        mList.add(new SongInfo("夜店", "http://www.72dj.com/tagst/lq18.htm"));
        mList.add(new SongInfo("dj阿远", "http://www.72dj.com/tagst/lq1.htm"));
        mList.add(new SongInfo("dj小鱼儿", "http://www.72dj.com/tagst/lq2.htm"));
        mList.add(new SongInfo("串烧", "http://www.72dj.com/tagst/lq58.htm"));
        mList.add(new SongInfo("车载", "http://www.72dj.com/tagst/lq12.htm"));
        mList.add(new SongInfo("伤感", "http://www.72dj.com/tagst/lq20.htm"));
        mList.add(new SongInfo("嗨曲", "http://www.72dj.com/tagst/lq46.htm"));
        mList.add(new SongInfo("苏荷酒吧", "http://www.72dj.com/tagst/lq14.htm"));
        mList.add(new SongInfo("凤舞九天", "http://www.72dj.com/tagst/lq21.htm"));
        mList.add(new SongInfo("dj邱浩", "http://www.72dj.com/tagst/lq27.htm"));
        mList.add(new SongInfo("dj何鹏", "http://www.72dj.com/tagst/lq28.htm"));
        mList.add(new SongInfo("重低音", "http://www.72dj.com/tagst/lq22.htm"));
        mList.add(new SongInfo("情感", "http://www.72dj.com/tagst/lq48.htm"));
        mList.add(new SongInfo("deep", "http://www.72dj.com/tagst/lq47.htm"));
        mList.add(new SongInfo("好听", "http://www.72dj.com/tagst/lq39.htm"));
        mList.add(new SongInfo("庄心妍", "http://www.72dj.com/tagst/lq34.htm"));
        mList.add(new SongInfo("喊麦", "http://www.72dj.com/tagst/lq43.htm"));
        mList.add(new SongInfo("小强", "http://www.72dj.com/tagst/lq29.htm"));
        mList.add(new SongInfo("张冬玲dj", "http://www.72dj.com/tagst/lq30.htm"));
        mList.add(new SongInfo("冷漠dj", "http://www.72dj.com/tagst/lq31.htm"));
        mList.add(new SongInfo("草原", "http://www.72dj.com/tagst/lq45.htm"));
        mList.add(new SongInfo("迷幻", "http://www.72dj.com/tagst/lq47.htm"));
        mList.add(new SongInfo("2019", "http://www.72dj.com/tagst/lq50.htm"));
        mList.add(new SongInfo("经典", "http://www.72dj.com/tagst/lq51.htm"));
        mList.add(new SongInfo("动感", "http://www.72dj.com/tagst/lq53.htm"));
        mList.add(new SongInfo("说唱", "http://www.72dj.com/tagst/lq55.htm"));

        // Starts with the tag grid shown and the result list hidden; message 1 swaps them once a
        // search returns rows.
        lvResult.setVisibility(View.GONE);
        rvSearch.setVisibility(View.VISIBLE);
        mAdapter = new SearchAdapter(mContext, mList);
        mAdapter.setOnItemClickListener(new SearchAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final int position) {
                poolExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the pool thread because a finished search may have
                        // replaced or emptied mList since the tap. The name used is whatever sits
                        // at that position when the task runs.
                        if (mList.size() > position) {
                            String keyName = null;
                            try {
                                keyName = URLEncoder.encode(mList.get(position).getRingName(),
                                        "GBK");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            doRequest(baseSearche + keyName + "&x=0&y=0");
                        }
                    }
                });
            }
        });
        rvSearch.setAdapter(mAdapter);
        // Both adapters share the same mList, so the results that message 1 puts in it replace
        // both views' data.
        mResultAdapter = new SongAdapter(mContext, mList);
        lvResult.setAdapter(mResultAdapter);
    }

    /**
     * Runs on a pool thread and does blocking network I/O. It must never be called on the main
     * thread. It fills its own list, which message 1 hands to the main thread.
     */
    private void doRequest(String url) {
        try {
            // A new list, so results replace the tags or earlier results instead of appending to
            // them.
            final List<SongInfo> list = new ArrayList<>();
            // Set before the network check, so the grid locks even when the device is offline;
            // message 88 unlocks it.
            isRefresh = true;
            mHandler.sendEmptyMessage(5);
            // Message order per request is 5, then 99, then 1 or 88; when offline only 5 and 88
            // are sent.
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
                    // Results sit under elements of class wq_11s. The first form tried is li items
                    // of class wq_8 directly under a ul.
                    Elements element = doc.getElementsByClass("wq_11s");
                    Elements pushList = element.select("ul > li.wq_8");
                    if (pushList.size() > 0) {
                        for (Element e : pushList) {
                            String text = e.text();
                            // abs:href resolves the anchor against the page's address, so relative
                            // links become full ones. An item with no anchor gives "".
                            String link = e.select("a").attr("abs:href");
                            Log.e("SongLog", " text    = " + text + "    link    = " + link);

                            list.add(new SongInfo(text, link));
                        }
                    } else {
                        // Fallback for pages whose items are li elements inside a div inside a ul.
                        // If neither form matches, list stays empty and message 1 shows the empty
                        // panel.
                        Elements pushList2 = element.select("ul").select("div").select("li");
                        for (Element e : pushList2) {
                            String text = e.text();
                            String link = e.select("a").attr("abs:href");
                            list.add(new SongInfo(text, link));
                        }
                    }
                    // Handed off here. The handler copies it into mList, and from then on this
                    // thread only reads it.
                    mHandler.obtainMessage(1, list).sendToTarget();
                }
                // One blocking page fetch per result, in order. mPathList index i matches list
                // index i only if no other search runs meanwhile.
                if (list.size() > 0) {
                    mPathList.clear();
                    for (int i = 0; i < list.size(); i++) {
                        String link = getPlayUrl(list.get(i).getRingPath());
                        mPathList.add(link);
                    }
                }
            } else {
                mHandler.sendEmptyMessage(88);
            }
        } catch (Exception e) {
            Log.e("SongLog", " eeeeeeeeeeeeeee    = " + e.getMessage());
        }
    }

    /**
     * Fetches one song page and reads the src of the audio element inside div.playercode. attr
     * gives "" when nothing matches, so a page without a player also yields "".
     */
    private String getPlayUrl(String path) {
        Document doc = null;
        try {
            doc = Jsoup.connect(path).get();
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Returns "" for an empty path, which connect refuses, or a failed fetch. replaceAll takes a
        // regex, so each '.' in the pattern matches any character.
        return TextUtils.isEmpty(path) || doc == null ? "" : doc.select("div.playercode").select("audio").attr
                ("src").replaceAll("8js.net", "13400.com/");
    }

    @Override
    public void onClick(View view) {
        // The back arrow closes the screen; the search label starts the same request as the
        // keyboard's search action.
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_search:
                // Not trimmed here, so a keyword made only of spaces passes the empty check and is
                // searched.
                final String search = etSearch.getText().toString();
                if (!TextUtils.isEmpty(search)) {
                    poolExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String keyName = URLEncoder.encode(search, "GBK");
                                doRequest(baseSearche + keyName + "&x=0&y=0");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    Toast.makeText(mContext, "请输入歌曲", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
