/*
 * Category grid: onCreateView sets the status bar text color and placeholder, then initView builds
 * a fixed list of fourteen named, colored ClassInfo entries shown in a two-column RecyclerView via
 * ClassAdapter. Tapping an item maps its position to one of the category page URLs and opens
 * SongListActivity with that URL, the category name and type 1. The mapping goes by index, not by
 * name, so the list order and the position switch must stay aligned.
 */
package com.bralerix.cardj.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bralerix.cardj.R;
import com.bralerix.cardj.activity.SongListActivity;
import com.bralerix.cardj.adapter.ClassAdapter;
import com.bralerix.cardj.base.BaseFragment;
import com.bralerix.cardj.bean.ClassInfo;
import com.bralerix.cardj.util.StatusBarCompat;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class ClassesByTypeFragment extends BaseFragment {

    private RecyclerView rvSong;
    private ClassAdapter mAdapter;
    private List<ClassInfo> mList;
    /**
     * A field rather than a local, so it keeps the last chosen URL between taps; it starts empty.
     */
    private String typePath = "";
    /**
     * Category listing pages; the click handler's switch picks one of these by grid position.
     */
    private final static String dyPath = "http://www.72dj.com/tagst/lq49.htm";
    private final static String j8Path = "http://www.72dj.com/tagst/lq16.htm";
    private final static String dyinPath = "http://www.72dj.com/tagst/lq13.htm";
    private final static String myPath = "http://www.72dj.com/tagst/lq15.htm";
    private final static String ydPath = "http://www.72dj.com/tagst/lq18.htm";
    private final static String csPath = "http://www.72dj.com/tagst/lq58.htm";
    private final static String carPath = "http://www.72dj.com/tagst/lq12.htm";
    private final static String sadPath = "http://www.72dj.com/tagst/lq20.htm";
    private final static String hiPath = "http://www.72dj.com/tagst/lq46.htm";
    private final static String diPath = "http://www.72dj.com/tagst/lq22.htm";
    private final static String qgPath = "http://www.72dj.com/tagst/lq48.htm";
    private final static String deepPath = "http://www.72dj.com/tagst/lq47.htm";
    private final static String goodPath = "http://www.72dj.com/tagst/lq39.htm";
    private final static String hmPath = "http://www.72dj.com/tagst/lq43.htm";
    private final static String zxyPath = "http://www.72dj.com/tagst/lq34.htm";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_type, container, false);
        //设置状态栏文字颜色
        StatusBarCompat.setStatusTextColor(true, getActivity());
        //设置沉浸式
        setStatusBarColor(view, R.id.tv_status_bar, Color.TRANSPARENT);
        //初始化控件
        initView(view);
        return view;
    }

    private void initView(View view) {
        // Rebuilt on every onCreateView, so returning to the fragment recreates fourteen fresh
        // entries.
        mList = new ArrayList<>();

        rvSong = view.findViewById(R.id.rv_ring);
        // Order here fixes positions 0 to 13 used by the click switch, e.g. 抖音 is 0 and 喊麦 is 13;
        // inserting or reordering an entry shifts every later mapping.
        mList.add(new ClassInfo("抖音", Color.parseColor("#0AC841")));
        mList.add(new ClassInfo("酒吧", Color.parseColor("#F44336")));
        mList.add(new ClassInfo("电音", Color.parseColor("#E91E63")));
        mList.add(new ClassInfo("慢摇", Color.parseColor("#9C27B0")));
        mList.add(new ClassInfo("夜店", Color.parseColor("#673AB7")));
        mList.add(new ClassInfo("串烧", Color.parseColor("#3F51B5")));
        mList.add(new ClassInfo("车载", Color.parseColor("#2196F3")));
        mList.add(new ClassInfo("伤感", Color.parseColor("#00BCD4")));
        mList.add(new ClassInfo("嗨曲", Color.parseColor("#CDDC39")));
        mList.add(new ClassInfo("重低音", Color.parseColor("#FFEB3B")));
        mList.add(new ClassInfo("情感", Color.parseColor("#FF9800")));
        mList.add(new ClassInfo("deep", Color.parseColor("#FF5722")));
        mList.add(new ClassInfo("好听", Color.parseColor("#CDDC39")));
        mList.add(new ClassInfo("喊麦", Color.parseColor("#CFA882")));

        //创建网格布局管理器   参2:每行的列数
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext,2);
        // Two columns with fourteen items gives seven rows.
        rvSong.setLayoutManager(gridLayoutManager);
        // The adapter shares mList, so positions reported to onItemClick index straight into it.
        mAdapter = new ClassAdapter(mContext, mList);
        mAdapter.setOnItemClickListener(new ClassAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(getActivity(), SongListActivity.class);
                String name = mList.get(position).getName();
                try {
                    // Produces the percent-encoded UTF-8 form of the name; if the encoding is
                    // refused, the raw name is kept.
                    name = URLEncoder.encode(name, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Example: tapping position 6 (车载) sets carPath before the activity starts.
                switch (position){
                    case 0:
                        typePath = dyPath;
                        break;
                    case 1:
                        typePath = j8Path;
                        break;
                    case 2:
                        typePath = dyinPath;
                        break;
                    case 3:
                        typePath = myPath;
                        break;
                    case 4:
                        typePath = ydPath;
                        break;
                    case 5:
                        typePath = csPath;
                        break;
                    case 6:
                        typePath = carPath;
                        break;
                    case 7:
                        typePath = sadPath;
                        break;
                    case 8:
                        typePath = hiPath;
                        break;
                    case 9:
                        typePath = diPath;
                        break;
                    case 10:
                        typePath = qgPath;
                        break;
                    case 11:
                        typePath = deepPath;
                        break;
                    case 12:
                        typePath = goodPath;
                        break;
                    case 13:
                        typePath = hmPath;
                        break;
                    // With fourteen entries positions stay within 0 to 13, so this branch runs
                    // only if the list grows without a matching case, leaving typePath at its
                    // previous value.
                    default:
                        break;
                }

                // songPath carries the chosen URL, name the display name read again from mList,
                // and type is 1 for every tap on this screen.
                intent.putExtra("songPath", typePath);
                intent.putExtra("name", mList.get(position).getName());
                intent.putExtra("type", 1);
                startActivity(intent);
            }
        });
        // Attached after the click listener is set, so the first bound items already report taps.
        rvSong.setAdapter(mAdapter);
    }
}
