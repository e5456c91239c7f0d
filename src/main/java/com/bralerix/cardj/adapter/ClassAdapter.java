/*
 * Binds each ClassInfo to a tile whose text is the name and whose background is the stored colour
 * int, and reports taps to one optional listener with the tapped view and position. The list is
 * kept as passed, so later changes to it show only after a notify call.
 */
package com.bralerix.cardj.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bralerix.cardj.R;
import com.bralerix.cardj.bean.ClassInfo;

import java.util.List;

/**
 * Category tiles, each in its own colour.
 */
public class ClassAdapter extends RecyclerView.Adapter<ClassAdapter.Holder> {
    private final Context mContext;
    private final List<ClassInfo> mList;
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public ClassAdapter(Context context, List<ClassInfo> list) {
        this.mContext = context;
        this.mList = list;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return new Holder(LayoutInflater.from(mContext).inflate(R.layout.item_class, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        ClassInfo info = mList.get(position);
        holder.tvName.setText(info.getName());
        holder.tvName.setBackgroundColor(info.getColor());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    // The position is read at tap time rather than captured at bind time, so it
                    // stays right after items above move; it is NO_POSITION when the row is being
                    // removed.
                    onItemClickListener.onItemClick(v, holder.getAdapterPosition());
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
