/*
 * Binds SongInfo names into item_song rows for a RecyclerView with two separate tap targets: the
 * whole row goes to an OnItemClickListener and the listen text to a
 * SongAdapter.OnEditClickListener, so a listener written for the ListView rows can be reused here.
 * Both listeners are optional and both report the position at tap time. setData replaces the list
 * and redraws everything.
 */
package com.bralerix.cardj.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bralerix.cardj.R;
import com.bralerix.cardj.bean.SongInfo;

import java.util.List;

/**
 * The song list under the players: a tap on the row or its listen button switches song.
 */
public class TurnAdapter extends RecyclerView.Adapter<TurnAdapter.Holder> {
    private final Context mContext;
    private List<SongInfo> mList;
    private OnItemClickListener onItemClickListener;
    private SongAdapter.OnEditClickListener onEditClickListener;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public TurnAdapter(Context context, List<SongInfo> list) {
        this.mContext = context;
        this.mList = list;
    }

    public void setData(List<SongInfo> list) {
        this.mList = list;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnEditClickListener(SongAdapter.OnEditClickListener onEditClickListener) {
        this.onEditClickListener = onEditClickListener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Same row layout as SongAdapter, so the tv_listen view is there for the holder to find.
        return new Holder(LayoutInflater.from(mContext).inflate(R.layout.item_song, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        holder.tvName.setText(mList.get(position).getRingName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    // getAdapterPosition is read when the tap happens, so a row that moved reports
                    // its new slot; a row on its way out gives NO_POSITION.
                    onItemClickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        // The listen text has its own listener, so a tap on it does not also fire the row's click.
        holder.tvListen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onEditClickListener != null) {
                    onEditClickListener.onListen(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView tvName;
        final TextView tvListen;

        Holder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_name);
            tvListen = itemView.findViewById(R.id.tv_listen);
        }
    }
}
