/*
 * Shows each SongInfo's name on the same tile layout as the category grid, but every tile in the
 * primary colour. A tap reports only the position; the listener gets no view.
 */
package com.bralerix.cardj.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bralerix.cardj.R;
import com.bralerix.cardj.bean.SongInfo;

import java.util.List;

/**
 * The search screen's tag grid; a tap hands back the tag's position.
 */
public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.Holder> {
    private final Context mContext;
    private final List<SongInfo> mList;
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public SearchAdapter(Context context, List<SongInfo> list) {
        this.mContext = context;
        // The list is stored as given, not copied; additions to it need a notify call to show.
        this.mList = list;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Reuses item_class, so tiles match the category tiles in size and text view.
        return new Holder(LayoutInflater.from(mContext).inflate(R.layout.item_class, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        holder.tvName.setText(mList.get(position).getRingName());
        // One fixed colour from resources, unlike ClassAdapter's per-item colour.
        holder.tvName.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    // The position is looked up at tap time, so it follows items that moved; it
                    // may be NO_POSITION for a row being removed.
                    onItemClickListener.onItemClick(holder.getAdapterPosition());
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

        Holder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_name);
        }
    }
}
