/*
 * Shows a ranking list in an UltimateRecyclerView with sticky section headers and an ad banner.
 * onCreateView binds the views into mHolder, takes the request queue and calls getRankings.
 * getRankings builds the adapter and queues a GetRankingRequest for the stored user ID, with the
 * fragment as both listener and tag, and then the progress bar is shown. The answer refills the
 * rows through the adapter and hides the progress bar; an error hides it too, with a toast when
 * there is no connection. onDestroyView cancels the request.
 */
package my.ajax.com.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.marshalchen.ultimaterecyclerview.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;

import my.ajax.com.R;
import my.ajax.com.adapters.RankingAdapter;
import my.ajax.com.application.AjaxApplication;
import my.ajax.com.banners.Banners;
import my.ajax.com.models.Ranking;
import my.ajax.com.network.RequestQueueProvider;
import my.ajax.com.network.requests.GetRankingRequest;
import my.ajax.com.utils.Storage;

public class UserScoreFragment extends BaseFragment implements Response.Listener<ArrayList<Ranking>>, Response.ErrorListener {

    private RequestQueue mRequestQueue;

    private ArrayList<Ranking> mRankingArrayList = new ArrayList<>();
    private RankingAdapter mRankingAdapter;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public UserScoreFragment() {}

    /**
     * Holds the current view references; they are replaced on each onCreateView and read by the
     * callbacks.
     */
    Holder mHolder = new Holder();

    private class Holder {
        UltimateRecyclerView mRankingList;
        ProgressBar mProgressBar;
        LinearLayout mUnibetLayout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with the container but not attached, as the fragment manager attaches the
        // returned view.
        View view = inflater.inflate(R.layout.user_standings, container, false);

        initViews(view);
        mRequestQueue = RequestQueueProvider.getInstance(getActivity()).getRequestQueue();
        // getRankings needs mHolder.mRankingList from initViews and mRequestQueue from the line
        // above, so it must follow both.
        getRankings();
        mHolder.mProgressBar.setVisibility(View.VISIBLE);

        return view;
    }

    private void initViews(View view) {

        mHolder.mUnibetLayout = (LinearLayout) view.findViewById(R.id.unibetBottom);
        // The isTablet resource picks which ad unit Banners builds.
        if (getResources().getBoolean(R.bool.isTablet)) {
            mHolder.mUnibetLayout.addView(Banners.getAdView(getActivity().getApplicationContext(), "YOUR_RANKING_TABLET_AD_UNIT_ID"));
        } else {
            mHolder.mUnibetLayout.addView(Banners.getAdView(getActivity().getApplicationContext(), "YOUR_RANKING_AD_UNIT_ID"));
        }

        mHolder.mRankingList =
                (UltimateRecyclerView) view.findViewById(R.id.ranking_recycler_view);

        mHolder.mProgressBar =
                (ProgressBar) view.findViewById(R.id.progressBar);
    }

    @Override
    public void onResume() {
        super.onResume();

        ((AjaxApplication) getActivity().getApplication())
                .sendScreenEvent(getResources().getString(R.string.user_score_fragment));
    }

    @Override
    public void onDestroyView() {
        // The answer fills this view and needs the fragment attached, so it is dropped with the view.
        mRequestQueue.cancelAll(this);
        super.onDestroyView();
    }

    /**
     * Each call builds a new adapter over the same field list, a linear layout and a sticky-header
     * decoration, then queues the ranking request for the stored user ID.
     */
    public void getRankings() {
        this.mRankingAdapter = new RankingAdapter(getActivity(), mRankingArrayList);
        mHolder.mRankingList.setLayoutManager(new LinearLayoutManager(getActivity()));
        mHolder.mRankingList.setHasFixedSize(false);
        StickyRecyclerHeadersDecoration headerDecor = new StickyRecyclerHeadersDecoration(mRankingAdapter);
        mHolder.mRankingList.addItemDecoration(headerDecor);
        // When the adapter reports a full data change, the decoration's cached headers are dropped
        // so they are measured again from the new rows.
        mRankingAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                headerDecor.invalidateHeaders();
            }
        });

        GetRankingRequest rankingRequest = new GetRankingRequest(Storage.getUserID(getActivity()),
                this, this);

        mHolder.mRankingList.setAdapter(mRankingAdapter);
        // Tagged with the fragment so cancelAll(this) in onDestroyView removes it.
        mRequestQueue.add(rankingRequest).setTag(this);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.d("RANKING", "error: " + error);
        if (error instanceof NoConnectionError) {
            Toast.makeText(getContext(), getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
        }
        mHolder.mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onResponse(ArrayList<Ranking> response) {
        Log.d("RANKING", "response: " + response);
        // Rows are inserted one by one after the rows of an earlier answer are cleared, so a view
        // built again shows the ranking once.
        mRankingAdapter.clear(mRankingArrayList);
        for (Ranking rank : response) {
            mRankingAdapter.insert(rank);
        }
        mHolder.mProgressBar.setVisibility(View.GONE);
    }

}
