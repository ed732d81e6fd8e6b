/*
 * Small replacement for UltimateRecyclerView (the library is not served): a RecyclerView inside a
 * SwipeRefreshLayout, with pull to refresh and load-more when the end of the list is shown.
 */
package com.marshalchen.ultimaterecyclerview;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Wraps a RecyclerView in a SwipeRefreshLayout that starts disabled, and asks the listener for
 * more rows from scroll events, one request at a time until the adapter reports a change.
 * Load-more is only checked under a LinearLayoutManager or a subclass of it, so a
 * StaggeredGridLayoutManager never triggers it in this stub, unlike the library, which also
 * handles staggered grids.
 */
public class UltimateRecyclerView extends FrameLayout {

    public final RecyclerView mRecyclerView;
    public final SwipeRefreshLayout mSwipeRefreshLayout;
    private OnLoadMoreListener mOnLoadMoreListener;
    private boolean mLoadMoreEnabled = false;
    private boolean mIsLoadingMore = false;

    public interface OnLoadMoreListener {
        void loadMore(int itemsCount, int maxLastVisiblePosition);
    }

    public UltimateRecyclerView(Context context) {
        this(context, null);
    }

    public UltimateRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRecyclerView = new RecyclerView(context);
        mSwipeRefreshLayout = new SwipeRefreshLayout(context);
        mSwipeRefreshLayout.setEnabled(false);
        mSwipeRefreshLayout.addView(mRecyclerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(mSwipeRefreshLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                checkLoadMore();
            }
        });
    }

    /** Asks for more once the last row of a non-empty list is shown; again only after the data changed. */
    private void checkLoadMore() {
        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
        if (!mLoadMoreEnabled || mIsLoadingMore || mOnLoadMoreListener == null || adapter == null
                || !(mRecyclerView.getLayoutManager() instanceof LinearLayoutManager)) return;
        int last = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findLastVisibleItemPosition();
        int items = ((UltimateViewAdapter) adapter).getAdapterItemCount();
        if (items > 0 && last >= adapter.getItemCount() - 1) {
            mIsLoadingMore = true;
            mOnLoadMoreListener.loadMore(items, last);
        }
    }

    public void setAdapter(UltimateViewAdapter adapter) {
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                mIsLoadingMore = false;
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                mIsLoadingMore = false;
            }
        });
        mRecyclerView.setAdapter(adapter);
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        mRecyclerView.setLayoutManager(layoutManager);
    }

    public void setHasFixedSize(boolean hasFixedSize) {
        mRecyclerView.setHasFixedSize(hasFixedSize);
    }

    public void setItemAnimator(RecyclerView.ItemAnimator animator) {
        mRecyclerView.setItemAnimator(animator);
    }

    public RecyclerView.ItemAnimator getItemAnimator() {
        return mRecyclerView.getItemAnimator();
    }

    public void addItemDecoration(RecyclerView.ItemDecoration decoration) {
        mRecyclerView.addItemDecoration(decoration);
    }

    public void enableLoadmore() {
        mLoadMoreEnabled = true;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        mOnLoadMoreListener = listener;
    }

    public void enableDefaultSwipeRefresh(boolean enabled) {
        mSwipeRefreshLayout.setEnabled(enabled);
    }

    public void setDefaultOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        mSwipeRefreshLayout.setOnRefreshListener(listener);
    }

    public void setRefreshing(boolean refreshing) {
        mSwipeRefreshLayout.setRefreshing(refreshing);
    }
}
