/*
 * Binds a list of FilterItem entries to RecyclerView rows, each showing the item name in white
 * and, once set, the preview bitmap at the same index in mFilterBitmaps. Row 0 gets the selection
 * frame by default. After setPo picks a position, only that row is framed and every row is
 * rebound. A click on a row passes its adapter position to the listener given through
 * setOnClickListener. The bitmap list is indexed by position, so it needs at least as many entries
 * as the data list.
 */
package com.syteza.gallery.filtershow.category;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syteza.gallery.R;
import com.syteza.gallery.filtershow.meishefilter.FilterItem;

import java.util.ArrayList;

public class VideoFilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<FilterItem> videoFilterDataList;
    private ArrayList<Bitmap> mFilterBitmaps;
    private onClickListener mOnClickListener;
    /**
     * -1 means no selection has been made yet, so row 0 keeps the default frame.
     */
    private int selectedPosition = -1;

    public VideoFilterAdapter(ArrayList<FilterItem> videoFilterDataList) {
        this.videoFilterDataList = videoFilterDataList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.videofilter_item, parent, false);
        FilterViewHolder viewHolder = new FilterViewHolder(inflate);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Log.e("TAG", "onBindViewHolder: " + videoFilterDataList.get(position).getFilterName());
        FilterViewHolder holder2 = (FilterViewHolder) holder;
        holder2.mFilterName.setText(videoFilterDataList.get(position).getFilterName());
        holder2.mFilterName.setTextColor(Color.WHITE);
        if (mFilterBitmaps != null) {
            holder2.mFilterImg.setImageBitmap(mFilterBitmaps.get(position));
        }

        // Each branch sets or clears the background, because recycled holders would otherwise keep
        // a frame from an earlier row.
        if (position == 0) {
            holder.itemView.setBackgroundResource(R.drawable.filter_frame_select);
        } else {
            holder.itemView.setBackground(null);
        }
        if (selectedPosition != -1) {
            if (selectedPosition == position) {
                holder.itemView.setBackgroundResource(R.drawable.filter_frame_select);
            } else {
                holder.itemView.setBackground(null);
            }
        }
        // The lambda captures the position at bind time. This stays correct for whole-list changes
        // because setPo rebinds every row through notifyDataSetChanged.
        holder.itemView.setOnClickListener(v -> {
            mOnClickListener.onClick(position);
        });
    }

    public void setPo(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    public ArrayList<FilterItem> getVideoFilterDataList() {
        return videoFilterDataList;
    }

    @Override
    public int getItemCount() {
        return videoFilterDataList.size();
    }

    /**
     * No notify call is made here, so the previews appear only when rows are next bound.
     */
    public void setFilterBitmaps(ArrayList<Bitmap> filterBitmaps) {
        mFilterBitmaps = filterBitmaps;
    }

    /**
     * Looks up the name and image views once per inflated row so that binding does not search
     * again.
     */
    private class FilterViewHolder extends RecyclerView.ViewHolder {

        private final TextView mFilterName;
        private final ImageView mFilterImg;

        public FilterViewHolder(View itemView) {
            super(itemView);
            mFilterName = itemView.findViewById(R.id.filter_name);
            mFilterImg = itemView.findViewById(R.id.filter_img);
        }
    }

    public void setOnClickListener(onClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    public interface onClickListener {
        void onClick(int position);
    }
}
