/*
 * Builds ListView rows from SongInfo names. The whole row is not wired here; only its listen
 * button calls back, with the row position, to one optional listener. setData replaces the list
 * and redraws.
 */
package com.bralerix.cardj.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bralerix.cardj.R;
import com.bralerix.cardj.bean.SongInfo;

import java.util.List;

/**
 * Song rows for a ListView: the name and a listen button.
 */
public class SongAdapter extends BaseAdapter {
    private final Context mContext;
    private List<SongInfo> mList;
    private OnEditClickListener onEditClickListener;

    public interface OnEditClickListener {
        void onListen(int position);
    }

    public SongAdapter(Context context, List<SongInfo> list) {
        this.mContext = context;
        this.mList = list;
    }

    /**
     * Callers hand in the list the adapter already holds, so it is kept, not copied.
     */
    public void setData(List<SongInfo> list) {
        this.mList = list;
        notifyDataSetChanged();
    }

    public void setOnEditClickListener(OnEditClickListener onEditClickListener) {
        this.onEditClickListener = onEditClickListener;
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
        // The position doubles as the id.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Only a fresh row is inflated; a recycled one is refilled below.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_song, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(mList.get(position).getRingName());
        // A new listener is set on every getView, so a recycled row's button drops the position of
        // its old slot and reports the one it shows now.
        convertView.findViewById(R.id.tv_listen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onEditClickListener != null) {
                    // position is the final parameter of this call, e.g. a row bound at 3 reports
                    // 3 until it is rebound.
                    onEditClickListener.onListen(position);
                }
            }
        });
        return convertView;
    }
}
