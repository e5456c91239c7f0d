/*
 * Fills a ListView row with a LocalInfo's name and size text, reusing recycled rows. setData swaps
 * in a new list and redraws.
 */
package com.bralerix.cardj.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bralerix.cardj.R;
import com.bralerix.cardj.bean.LocalInfo;

import java.util.List;

/**
 * Downloaded files with their sizes.
 */
public class LocalAdapter extends BaseAdapter {
    private final Context mContext;
    private List<LocalInfo> mList;

    public LocalAdapter(Context context, List<LocalInfo> list) {
        this.mContext = context;
        this.mList = list;
    }

    public void setData(List<LocalInfo> list) {
        this.mList = list;
        // Without this the ListView would keep showing the old rows and count.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across setData.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already holds the inflated layout, so only a new one is inflated; both
        // get fresh text below.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_local, parent, false);
        }
        LocalInfo info = mList.get(position);
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(info.getName());
        ((TextView) convertView.findViewById(R.id.tv_size)).setText(info.getSize());
        return convertView;
    }
}
