/*
 * Lists the files in a songDownLoad folder on external storage, showing each file's name and
 * formatted size in a ListView; the back icon closes the screen.
 */
package com.bralerix.cardj.activity;

import android.graphics.Color;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.bralerix.cardj.R;
import com.bralerix.cardj.adapter.LocalAdapter;
import com.bralerix.cardj.base.BaseActivity;
import com.bralerix.cardj.bean.LocalInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalSongActivity extends BaseActivity {

    private ListView lvLocal;
    private List<LocalInfo> mList;
    private LocalAdapter mAdapter;
    private ImageView ivBack;

    @Override
    protected int initLayout() {
        return R.layout.activity_local;
    }

    @Override
    protected void initView() {
        setStatusBarColor(R.id.tv_status_bar, Color.TRANSPARENT);
        lvLocal = findViewById(R.id.lv_local);
        ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
             finish();
            }
        });
    }

    @Override
    protected void initData() {
        mList = new ArrayList<>();
        // The adapter is bound to an empty list first, so the ListView has an adapter even when
        // the folder is missing.
        mAdapter = new LocalAdapter(mContext,mList);
        lvLocal.setAdapter(mAdapter);
        getFiles();
    }

    /**
     * Built once when the activity is constructed, from the external storage root plus
     * songDownLoad.
     */
    private String savePath= Environment.getExternalStorageDirectory() + File.separator + "songDownLoad";

    private void getFiles() {
        File rootFile = new File(savePath);
        //给定的抽象路径名是一个目录,返回一个文件数组对象，否则返回{@code null}。
        File[] files = rootFile.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read, which leaves
        // the list empty; the order of the returned files is not guaranteed.
        if (files!=null){
            for (int i = 0; i < files.length; i++) {
                long fileSize = files[i].length();
                // Turns the byte count into a short, locale-aware size string for display.
                String size = Formatter.formatFileSize(mContext, fileSize);
                mList.add(new LocalInfo(files[i].getName(), size));
            }
            mAdapter.setData(
                    mList);
        }
    }
}
