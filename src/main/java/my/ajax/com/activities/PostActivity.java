/*
 * Shows the posts held by the PostManager singleton in a swipeable ViewPager, starting at the
 * position passed in the launching intent, with a banner ad below. When the user nears the end of
 * the loaded posts, onPageSelected queues a GetPostsRequest for the next page on the Volley queue.
 * GetPostsListener appends the results and refreshes the adapter. mIsLoading allows only one page
 * request from this activity at a time, and a modal progress dialog covers the last page while a
 * request is pending. Back presses cancel pending requests by tag before leaving.
 */
package my.ajax.com.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.FacebookSdk;

import java.util.ArrayList;

import my.ajax.com.R;
import my.ajax.com.adapters.NewsViewPagerAdapter;
import my.ajax.com.application.AjaxApplication;
import my.ajax.com.banners.Banners;
import my.ajax.com.managers.PostManager;
import my.ajax.com.models.Post;
import my.ajax.com.network.RequestQueueProvider;
import my.ajax.com.network.requests.AddCommentRequest;
import my.ajax.com.network.requests.GetPostsRequest;
import my.ajax.com.network.requests.ReactOnCommentRequest;

public class PostActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener
{
    private Holder mHolder;
    private RequestQueue mRequestQueue;
    /**
     * True from queuing a page request until its response or error arrives. It blocks further page
     * requests and decides whether the progress dialog may appear.
     */
    private boolean mIsLoading = false;
    private NewsViewPagerAdapter mPagerAdapter;
    private GetPostsListener mGetPostsListener;
    private boolean mIsTablet;
    /**
     * First page to show, read from the intent under PostManager.POST_POSITION_KEY. It defaults to
     * 0.
     */
    private int mStartPosition;
    private ProgressDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // go to the main screen when no posts are loaded
        if (getPostManager().getItemCount() == 0)
        {
            // FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity to the front and removes the
            // activities above it in the task.
            Intent homeIntent = new Intent(this, MainActivity.class);
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(homeIntent);
            // finish only schedules the close. The rest of onCreate still runs after it.
            finish();
        }

        setContentView(R.layout.activity_show_news);

        if (!getResources().getBoolean(R.bool.isTablet))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        FacebookSdk.sdkInitialize(this);
        // Read again by addBanner to choose the ad unit.
        mIsTablet = getResources().getBoolean(R.bool.isTablet);

        mGetPostsListener = new GetPostsListener();
        mRequestQueue = RequestQueueProvider.getInstance(this).getRequestQueue();
        mStartPosition = getIntent().getIntExtra(PostManager.POST_POSITION_KEY, 0);

        // initViews must run before initViewPager, which uses the pager stored in mHolder.
        initToolbar();
        initViews();
        initViewPager();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        BaseActivity.sAppIsPaused = false;
        Log.d(BaseActivity.class.getSimpleName(), "sAppIsPaused(POST | RESUMED): " + BaseActivity.sAppIsPaused);

        // send screen events
        ((AjaxApplication) getApplication()).sendScreenEvent(getResources().getString(R.string.show_news_fragment));

        // Makes the pager re-read the data each time the activity returns to the foreground.
        mPagerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        BaseActivity.sAppIsPaused = true;
        Log.d(BaseActivity.class.getSimpleName(), "sAppIsPaused(POST | PAUSED): " + BaseActivity.sAppIsPaused);
    }

    private PostManager getPostManager()
    {
        return PostManager.getInstance(); // handle singleton post manager
    }

    private void initToolbar()
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        TextView titleTextView = (TextView) findViewById(R.id.toolbar_title);
        titleTextView.setText(getResources().getString(R.string.show_news_news_title));
    }

    @Override
    public void onBackPressed()
    {
        // A back stack entry means a fragment sits on top of the pager. Leaving it reports the
        // news screen again and cancels requests tagged by AddCommentRequest and
        // ReactOnCommentRequest.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
        {
            ((AjaxApplication) getApplication()).sendScreenEvent(getResources().getString(R.string.show_news_fragment));
            mRequestQueue.cancelAll(AddCommentRequest.REQUEST_TAG);
            mRequestQueue.cancelAll(ReactOnCommentRequest.REQUEST_TAG);
        }

        // Page loading is cancelled on every back press. Volley then delivers neither a response
        // nor an error for it, so the listener does not run.
        mRequestQueue.cancelAll(GetPostsRequest.REQUEST_TAG);
        super.onBackPressed();
    }

    private void initViews()
    {
        mHolder = new Holder();
        mHolder.mNewsPager = (ViewPager) findViewById(R.id.show_news_pager);
        mHolder.mBannerLayout = (LinearLayout) findViewById(R.id.unibetBottom);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getResources().getString(R.string.loading_viewpager));
        // Not cancelable, so it stays on screen until GetPostsListener dismisses it on a response
        // or an error.
        mProgressDialog.setCancelable(false);
    }

    private void initViewPager()
    {
        mPagerAdapter = new NewsViewPagerAdapter(getSupportFragmentManager());
        mHolder.mNewsPager.setAdapter(mPagerAdapter);
        mHolder.mNewsPager.addOnPageChangeListener(this);
        mHolder.mNewsPager.setCurrentItem(mStartPosition);

        addBanner();
    }

    private void addBanner()
    {
        if (mIsTablet)
        {
            // Tablets and phones each get their own ad unit, chosen by mIsTablet.
            mHolder.mBannerLayout.addView(Banners.getAdView(this, "YOUR_TABLET_AD_UNIT_ID")); // Tablet banner
        } else
        {
            mHolder.mBannerLayout.addView(Banners.getAdView(this, "YOUR_PHONE_AD_UNIT_ID")); // Phone banners
        }
    }

    private class Holder
    {
        LinearLayout mBannerLayout;
        ViewPager mNewsPager;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    @Override
    public void onPageSelected(int position)
    {
        // track viewed post
        ((AjaxApplication) getApplication()).sendViewPostEvent(PostManager.getInstance().getPost(position).getLink());

        if (position == getPostManager().getItemCount() - 1 && mIsLoading && !mProgressDialog.isShowing())
            mProgressDialog.show(); // show loading at the end of viewPager while loading new items

        // adapter counts all items, when last positions are reached, load new items
        if (position > (mPagerAdapter.getCount() - 7) && !mIsLoading)
        {

            // The tag is set on the request that add returns, so onBackPressed can cancel it.
            mRequestQueue.add(new GetPostsRequest(getPostManager().getNextPageNumber(), mGetPostsListener, mGetPostsListener)).setTag(GetPostsRequest.REQUEST_TAG);
            mIsLoading = true;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        invalidateOptionsMenu();
    }


    /**
     * Handles both outcomes of a page request. Each path clears mIsLoading and dismisses the
     * dialog, so after a failed load, selecting a page near the end tries again.
     */
    private class GetPostsListener implements Response.Listener<ArrayList<Post>>, Response.ErrorListener
    {

        @Override
        public void onErrorResponse(VolleyError error)
        {
            // Only a missing connection gets a toast. Other errors just end the load without a
            // message.
            if (error instanceof NoConnectionError)
            {
                Toast.makeText(PostActivity.this
                        , getResources().getString(R.string.no_internet_connection)
                        , Toast.LENGTH_SHORT).show();
            }
            if (mProgressDialog.isShowing()) mProgressDialog.dismiss();
            mIsLoading = false;
        }

        @Override
        public void onResponse(ArrayList<Post> response)
        {
            // The new posts are added to PostManager before the adapter is told to refresh.
            PostManager.getInstance().addPosts(response);
            mPagerAdapter.notifyDataSetChanged();
            mIsLoading = false;

            if (mProgressDialog.isShowing()) mProgressDialog.dismiss();
        }
    }

}
