/*
 * Shows the paged news list from the shared PostManager in an UltimateRecyclerView, with fade
 * animations, sticky headers, swipe-to-refresh, load-more and ad views handed to NewsAdapter.
 * Every page request goes through the shared Volley queue and reports to one GetPostsListener.
 * That listener appends a page or, after a swipe refresh, replaces the posts, then notifies the
 * adapter. Posts live in the PostManager singleton, so a recreated view reuses them and fetches
 * the first page only when the manager is empty. Tapping an item opens PostActivity with that
 * item's position.
 */
package my.ajax.com.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.ads.AdView;
import com.marshalchen.ultimaterecyclerview.AdmobAdapter;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.marshalchen.ultimaterecyclerview.animators.FadeInAnimator;
import com.marshalchen.ultimaterecyclerview.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;

import my.ajax.com.R;
import my.ajax.com.activities.PostActivity;
import my.ajax.com.adapters.NewsAdapter;
import my.ajax.com.application.AjaxApplication;
import my.ajax.com.banners.Banners;
import my.ajax.com.managers.PostManager;
import my.ajax.com.models.Post;
import my.ajax.com.network.RequestQueueProvider;
import my.ajax.com.network.requests.GetPostsRequest;

public class NewsListFragment extends BaseFragment implements NewsAdapter.NewsItemClickListener {

    private static final String TAG = NewsListFragment.class.getSimpleName();

    /**
     * Set by swipe refresh so the next answer replaces the posts instead of being appended. It is
     * cleared by the next response or error.
     */
    private boolean mRefresh = false;
    private NewsAdapter mNewsAdapter;
    private RequestQueue mQueue;
    private Holder mHolder;
    /**
     * One instance is both the success and the error listener for every page request. This also
     * lets onDestroyView pick out this list's requests by identity.
     */
    private GetPostsListener mGetPostsListener;
    private ImageLoader mImageLoader;
    private boolean mIsTablet;

    private PostManager getPostManager(){
        return PostManager.getInstance();
    }

    @Nullable
    @Override
    @SuppressWarnings("all")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.news_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mQueue = RequestQueueProvider.getInstance(getActivity()).getRequestQueue();
        mImageLoader = RequestQueueProvider.getInstance(getActivity()).getImageLoader();
        mGetPostsListener = new GetPostsListener();
        mIsTablet = getResources().getBoolean(R.bool.isTablet);
        initViews(view);
        initList();
        // Pending tagged page requests are cancelled first, so only the first-page answer fills
        // the empty list.
        if(getPostManager().getItemCount() == 0){
            mQueue.cancelAll(GetPostsRequest.REQUEST_TAG);
            mQueue.add(new GetPostsRequest(getPostManager().getFirstPageNumber(), mGetPostsListener, mGetPostsListener)).setTag(GetPostsRequest.REQUEST_TAG);
            mHolder.mProgressBar.setVisibility(View.VISIBLE);

        }
        else mNewsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AjaxApplication)getActivity().getApplication()).sendScreenEvent(getResources().getString(R.string.news_list_fragment));
        mNewsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        // The answers fill this view and need the fragment attached, so they are dropped with the
        // view. Only this list's own requests: other screens' page requests carry the same tag.
        mQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return request.getErrorListener() == mGetPostsListener;
            }
        });
        super.onDestroyView();
    }


    private void initViews(View v){
        mHolder = new Holder();
        mHolder.mNewsListView = (UltimateRecyclerView)v.findViewById(R.id.news_list_view);
        mHolder.mProgressBar = (ProgressBar)v.findViewById(R.id.progressBar);
    }

    private void initList(){
        // The ad interval is 11 when isAmountInchDevice(6.5) holds, else 6 when
        // isAmountInchDevice(3.8) holds, else 8. The checks run in that order, so a device that
        // passes both gets 11.
        int interval = 8;
        if (isAmountInchDevice(6.5)) interval = 11;
        else if (isAmountInchDevice(3.8)) interval = 6;

        Log.d("NEWS", "isSevenInch: " + isAmountInchDevice(6.5));
        Log.d("NEWS", "isFourInch: " + isAmountInchDevice(3.8));
        Log.d("NEWS", "interval: " + interval);
        // createAdmob supplies the first ad view, and the listener calls it again whenever the
        // adapter asks for another one.
        mNewsAdapter = new NewsAdapter(getPostManager().getPosts(), mImageLoader, interval, createAdmob(),
                new AdmobAdapter.AdviewListener() {
                    @Override
                    public ViewGroup onGenerateAdview() {
                        return createAdmob();
                    }
                }, this, mIsTablet);

        // The setup steps below read mNewsAdapter, so they run after it is built. setAdapter comes
        // last.
        mHolder.mNewsListView.setHasFixedSize(false);
        setAnimations();
        setStickyHeaders();
        setSwipeToRefresh();
        setLoadMore();
        setLayoutManager();


        mHolder.mNewsListView.setAdapter(mNewsAdapter);
    }

    private void setAnimations(){
        mHolder.mNewsListView.setItemAnimator(new FadeInAnimator());
        mHolder.mNewsListView.getItemAnimator().setAddDuration(300);
        mHolder.mNewsListView.getItemAnimator().setRemoveDuration(300);
    }

    private void setLoadMore(){
        mHolder.mNewsListView.enableLoadmore();
        mHolder.mNewsListView.setOnLoadMoreListener(new UltimateRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMore(int itemsCount, int maxLastVisiblePosition) {
                // Each load-more queues a request for PostManager's next page under the shared
                // tag. Its answer goes to the same listener as every other page.
                mQueue.add(new GetPostsRequest(getPostManager().getNextPageNumber(), mGetPostsListener, mGetPostsListener)).setTag(GetPostsRequest.REQUEST_TAG);
            }
        });
        mNewsAdapter.setCustomLoadMoreView(LayoutInflater.from(getActivity()).inflate(R.layout.custom_list_loading_view, null));
    }

    private void setLayoutManager(){
        mHolder.mNewsListView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    private void setStickyHeaders(){
        mHolder.mNewsListView.addItemDecoration(new StickyRecyclerHeadersDecoration(mNewsAdapter));
    }

    private void setSwipeToRefresh(){
        mHolder.mNewsListView.enableDefaultSwipeRefresh(true);
        mHolder.mNewsListView.setDefaultOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pending page requests are dropped and mRefresh is set before the first page is
                // requested again, so that answer replaces the list instead of being appended.
                mQueue.cancelAll(GetPostsRequest.REQUEST_TAG);
                mRefresh = true;
                mQueue.add(new GetPostsRequest(getPostManager().getFirstPageNumber(), mGetPostsListener, mGetPostsListener)).setTag(GetPostsRequest.REQUEST_TAG);
            }
        });
    }

    private AdView createAdmob() {
        // Tablets get their own ad unit.
        return mIsTablet?
                Banners.getAdBlock(getContext(), "ca-app-pub-XXXXXXXXXXXXXXXX/NEWS_CARD_TABLET_UNIT") :
                Banners.getAdBlock(getContext(), "ca-app-pub-XXXXXXXXXXXXXXXX/NEWS_CARD_UNIT");
    }

    @Override
    public void onNewsItemClick(int position, int type) {
        Intent postIntent = new Intent(getActivity(), PostActivity.class);
        // Cancels every tagged page request in the shared queue before the list is left.
        RequestQueueProvider.getInstance(getActivity()).getRequestQueue().cancelAll(GetPostsRequest.REQUEST_TAG);
        // Both known types pass the position, and the comment type also asks PostActivity to show
        // comments. Any other type starts PostActivity with neither extra.
        switch (type) {
            case NewsAdapter.TYPE_OPEN_WITH_POST:
                postIntent.putExtra(PostManager.POST_POSITION_KEY, position);
                break;
            case NewsAdapter.TYPE_OPEN_WITH_COMMENT:
                postIntent.putExtra(PostManager.POST_POSITION_KEY, position);
                postIntent.putExtra(PostManager.SHOW_COMMENTS_KEY, true);
                break;
        }
        // Started through the activity, so the result with request code 1 goes to the activity's
        // onActivityResult, not to this fragment's.
        getActivity().startActivityForResult(postIntent, 1);
    }

    private class GetPostsListener implements Response.Listener<ArrayList<Post>>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            // Only a missing connection is reported to the user. Any other error just ends the
            // progress and refresh indicators.
            if (error instanceof NoConnectionError)
                Toast.makeText(getActivity(), getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
            mHolder.mProgressBar.setVisibility(View.GONE);
            if (mRefresh) {
                mHolder.mNewsListView.setRefreshing(false);
                mRefresh = false;
            }
        }

        @Override
        public void onResponse(ArrayList<Post> response) {
            // The full progress bar is made visible only by the first-page load in onViewCreated.
            if(mHolder.mProgressBar.isShown()) mHolder.mProgressBar.setVisibility(View.GONE);
            if(mRefresh){
                // On a refresh, the adapter is cleared and PostManager's posts are replaced with
                // the first page. Otherwise the page is added to the existing posts.
                mNewsAdapter.clear();
                getPostManager().setPosts(response);
                mHolder.mNewsListView.setRefreshing(false);
                mRefresh = false;
            }
            else getPostManager().addPosts(response);
            mNewsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Keeps the two views that initViews looks up.
     */
    private class Holder{
        private UltimateRecyclerView mNewsListView;
        private ProgressBar mProgressBar;
    }
}
