/*
 * Small replacement for UltimateRecyclerView's adapter (the library is not served): rows of the
 * subclass's data, an optional header view, a custom load-more row at the end, and the header ids
 * that StickyRecyclerHeadersDecoration draws.
 */
package com.marshalchen.ultimaterecyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public abstract class UltimateViewAdapter<VH extends UltimateRecyclerviewViewHolder> extends RecyclerView.Adapter<VH> {

    public static final int VIEW_TYPE_NORMAL = 0;
    public static final int VIEW_TYPE_HEADER = 1;
    public static final int VIEW_TYPE_FOOTER = 2;

    protected View customHeaderView = null;
    protected View customLoadMoreView = null;

    public abstract VH getViewHolder(View view);

    public abstract VH onCreateViewHolder(ViewGroup parent);

    public abstract int getAdapterItemCount();

    /** Rows with the same id share one sticky header; -1 means no header. */
    public abstract long generateHeaderId(int position);

    public abstract RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent);

    public abstract void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position);

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) return getViewHolder(customHeaderView);
        if (viewType == VIEW_TYPE_FOOTER) return getViewHolder(customLoadMoreView);
        return onCreateViewHolder(parent);
    }

    @Override
    public int getItemCount() {
        return getAdapterItemCount() + (customHeaderView != null ? 1 : 0) + (customLoadMoreView != null ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (customHeaderView != null && position == 0) return VIEW_TYPE_HEADER;
        if (customLoadMoreView != null && position == getItemCount() - 1) return VIEW_TYPE_FOOTER;
        return VIEW_TYPE_NORMAL;
    }

    public void setCustomLoadMoreView(View view) {
        customLoadMoreView = view;
        notifyDataSetChanged();
    }

    public <T> void insert(List<T> list, T item, int position) {
        list.add(position, item);
        notifyItemInserted(position + (customHeaderView != null ? 1 : 0));
    }

    public void clear(List<?> list) {
        list.clear();
        notifyDataSetChanged();
    }
}
