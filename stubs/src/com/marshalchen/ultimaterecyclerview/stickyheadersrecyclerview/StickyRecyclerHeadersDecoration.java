/*
 * Small replacement for UltimateRecyclerView's sticky headers (the library is not served): above
 * the first row of each header-id group it leaves room for and draws that group's header, built
 * by the adapter; the group of the top row keeps its header pinned at the top.
 */
package com.marshalchen.ultimaterecyclerview.stickyheadersrecyclerview;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.marshalchen.ultimaterecyclerview.UltimateViewAdapter;

/**
 * Caches one header view holder per header id, adds top space above the first row of each group,
 * and draws those headers over the list, pinning the header of the top row.
 */
public class StickyRecyclerHeadersDecoration extends RecyclerView.ItemDecoration {

    private final UltimateViewAdapter mAdapter;
    private final LongSparseArray<RecyclerView.ViewHolder> mHeaders = new LongSparseArray<>();

    public StickyRecyclerHeadersDecoration(UltimateViewAdapter adapter) {
        mAdapter = adapter;
    }

    public void invalidateHeaders() {
        mHeaders.clear();
    }

    private long headerId(int position) {
        int type = mAdapter.getItemViewType(position);
        if (type == UltimateViewAdapter.VIEW_TYPE_HEADER || type == UltimateViewAdapter.VIEW_TYPE_FOOTER) return -1;
        return mAdapter.generateHeaderId(position);
    }

    private boolean startsGroup(int position) {
        long id = headerId(position);
        return id >= 0 && (position == 0 || headerId(position - 1) != id);
    }

    private View getHeader(RecyclerView parent, int position) {
        long id = headerId(position);
        RecyclerView.ViewHolder holder = mHeaders.get(id);
        if (holder == null) {
            holder = mAdapter.onCreateHeaderViewHolder(parent);
            mAdapter.onBindHeaderViewHolder(holder, position);
            mHeaders.put(id, holder);
        }
        View header = holder.itemView;
        int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        if (header.getWidth() != width || header.isLayoutRequested()) {
            header.measure(View.MeasureSpec.makeMeasureSpec(Math.max(width, 0), width > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        }
        return header;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION && startsGroup(position)) {
            outRect.top = getHeader(parent, position).getMeasuredHeight();
        }
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || headerId(position) < 0) continue;
            if (i == 0 || startsGroup(position)) {
                View header = getHeader(parent, position);
                int top = child.getTop() - header.getMeasuredHeight();
                canvas.save();
                // Each header is drawn on its own, so the next group's header slides over the
                // pinned one in this stub, unlike the library, which pushes the pinned header up
                // as the next one arrives.
                canvas.translate(parent.getPaddingLeft(), i == 0 ? Math.max(top, 0) : top);
                header.draw(canvas);
                canvas.restore();
            }
        }
    }
}
