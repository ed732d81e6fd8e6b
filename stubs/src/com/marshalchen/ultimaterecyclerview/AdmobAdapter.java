/*
 * Small replacement for UltimateRecyclerView's AdmobAdapter (the library is not served): after
 * every `interval` data rows (or only once, with insertOnce) it shows an ad row, and maps adapter
 * positions back to the data list.
 */
package com.marshalchen.ultimaterecyclerview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public abstract class AdmobAdapter<V extends ViewGroup, T, VH extends UltimateRecyclerviewViewHolder>
        extends UltimateViewAdapter<UltimateRecyclerviewViewHolder> {

    public static final int VIEW_TYPE_ADVIEW = 3;

    public interface AdviewListener {
        ViewGroup onGenerateAdview();
    }

    protected List<T> list;
    private V mAdView;
    private final boolean mInsertOnce;
    private final int mInterval;
    private final AdviewListener mAdviewListener;

    public AdmobAdapter(V adView, boolean insertOnce, int interval, List<T> list, AdviewListener listener) {
        mAdView = adView;
        mInsertOnce = insertOnce;
        mInterval = interval;
        this.list = list;
        mAdviewListener = listener;
    }

    protected abstract int getNormalLayoutResId();

    protected abstract VH newViewHolder(View view);

    private int getAdCount() {
        int ads = mInterval > 0 ? list.size() / mInterval : 0;
        return mInsertOnce ? Math.min(ads, 1) : ads;
    }

    private boolean isAdPosition(int position) {
        return (position + 1) % (mInterval + 1) == 0 && position / (mInterval + 1) < getAdCount();
    }

    /** The data index shown at an adapter position; an ad row gives the data row before it. */
    public int getDataArrayPosition(int position) {
        return position - Math.min((position + 1) / (mInterval + 1), getAdCount());
    }

    public T getItem(int position) {
        return list.get(getDataArrayPosition(position));
    }

    @Override
    public int getAdapterItemCount() {
        return list.size() + getAdCount();
    }

    @Override
    public int getItemViewType(int position) {
        int type = super.getItemViewType(position);
        return type == VIEW_TYPE_NORMAL && isAdPosition(position) ? VIEW_TYPE_ADVIEW : type;
    }

    @Override
    public UltimateRecyclerviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ADVIEW) {
            // The given view goes to the first ad row only: a cached or pooled holder still owns it.
            if (mAdView == null) return getViewHolder(mAdviewListener.onGenerateAdview());
            V adView = mAdView;
            mAdView = null;
            return getViewHolder(adView);
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public UltimateRecyclerviewViewHolder onCreateViewHolder(ViewGroup parent) {
        return newViewHolder(LayoutInflater.from(parent.getContext()).inflate(getNormalLayoutResId(), parent, false));
    }
}
