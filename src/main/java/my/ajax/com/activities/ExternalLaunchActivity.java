/*
 * Turns an incoming intent into an open post. A data URI is first resolved to a post id on the
 * server, while a "like", "react" or "post" action reads the id from the POST_ID_KEY extra. Both
 * paths then call initListWithPostId, and GetPostsListener pages through GetPostsRequest results
 * into mSavePostList until an item with mPostId turns up. When one does, the whole accumulated
 * list goes to PostManager and PostActivity opens at that index. An empty page or a request error
 * sends the user to MainActivity instead. mSavePageNumber, mSavePostList, mIsLoading and
 * mListPosition are shared between the calls of this paging loop.
 */
package my.ajax.com.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import my.ajax.com.R;
import my.ajax.com.managers.PostManager;
import my.ajax.com.models.Post;
import my.ajax.com.network.RequestQueueProvider;
import my.ajax.com.network.requests.GetPostIdFromUrlRequest;
import my.ajax.com.network.requests.GetPostsRequest;

public class ExternalLaunchActivity extends AppCompatActivity {

    public static final String TAG = MainActivity.class.getSimpleName();

    public static final String CONDITION_KEY = "condition";
    public static final String POST_ID_KEY = "post_id";
    public static final String ITEM_POSITION_KEY = "item_position";
    private ArrayList<Post> mSavePostList = new ArrayList<>();
    private int mListPosition;
    private int mPostId;
    private int mSavePageNumber;
    private boolean mIsLoading = false;
    /**
     * Set for the "like" and "react" actions and forwarded to PostActivity as SHOW_COMMENTS_KEY.
     */
    private boolean mShowComments = false;

    private RequestQueue mRequestQueue;
    private RelativeLayout mProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_show_news);

        // Phones are locked to portrait; tablets keep free rotation.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mRequestQueue = RequestQueueProvider.getInstance(this).getRequestQueue();

        mProgressBar = (RelativeLayout) findViewById(R.id.image_progress);

        // With neither extras nor a URI there is no post to look for, so the activity hands over
        // to MainActivity and finishes.
        if (getIntent().getExtras() == null && getIntent().getData() == null) {
            startMainActivity();
        } else {
            if (getIntent().getData() != null)
                openWithUrl();
            if (getIntent().getAction().equals("like")) {
                mShowComments = true;
                mListPosition = getIntent().getIntExtra(ITEM_POSITION_KEY, 0);
                openWithPushNotification();
            }
            if (getIntent().getAction().equals("react")) {
                mShowComments = true;
                mListPosition = getIntent().getIntExtra(ITEM_POSITION_KEY, 0);
                openWithPushNotification();
            }
            if (getIntent().getAction().equals("post")) {
                mListPosition = getIntent().getIntExtra(ITEM_POSITION_KEY, 0);
                openWithPushNotification();
            }
        }

    }

    private PostManager getPostManager() {
        return PostManager.getInstance();
    }

    private void openWithPushNotification() {
        mIsLoading = true;
        // The position is reset here and replaced later by the index where the post is found;
        // mPostId falls back to 0 when the extra is absent.
        mListPosition = 0;
        mPostId = getIntent().getIntExtra(POST_ID_KEY, 0);
        initListWithPostId();
    }

    private void openWithUrl() {
        Uri data = getIntent().getData();
        String url = data.toString();
        mIsLoading = true;
        mListPosition = 0;
        // The whole URI string is sent to the server, which answers with a post id; only then does
        // paging start.
        mRequestQueue.add(new GetPostIdFromUrlRequest(url,
                new Response.Listener<Integer>() {
                    @Override
                    public void onResponse(Integer response) {
                        mPostId = response;
                        initListWithPostId();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error instanceof NoConnectionError)
                            Toast.makeText(ExternalLaunchActivity.this, getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                        mIsLoading = false;
                        mProgressBar.setVisibility(View.VISIBLE);
                        startMainActivity();
                    }
                }
        ));
    }

    private void startMainActivity() {
        // Cancels any outstanding page requests so no listener can start another activity after
        // this one finishes.
        RequestQueueProvider.getInstance(this).getRequestQueue().cancelAll(GetPostsRequest.REQUEST_TAG);
        Intent homeIntent = new Intent(this, MainActivity.class);
        // CLEAR_TOP removes activities above an existing MainActivity instead of stacking a new
        // one over them.
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(homeIntent);
        getIntent().setData(null);
        finish();
    }

    private void startPostActivity(int position) {
        RequestQueueProvider.getInstance(this).getRequestQueue().cancelAll(GetPostsRequest.REQUEST_TAG);
        Intent postIntent = new Intent(this, PostActivity.class);
        postIntent.putExtra(PostManager.POST_POSITION_KEY, position);
        postIntent.putExtra(PostManager.SHOW_COMMENTS_KEY, mShowComments);
        postIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(postIntent);
        getIntent().setData(null);

        finish();
    }

    /**
     * Starts at mSavePageNumber, which is 0 on the first call; later pages are requested from
     * GetPostsListener.onResponse.
     */
    private void initListWithPostId() {
        mProgressBar.setVisibility(View.VISIBLE);
        GetPostsListener getPostsListener = new GetPostsListener();

        mRequestQueue.add(new GetPostsRequest(
                mSavePageNumber,
                getPostsListener,
                getPostsListener)
                .setTag(GetPostsRequest.REQUEST_TAG)
        );
    }

    private class GetPostsListener implements Response.Listener<ArrayList<Post>>, Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (error instanceof NoConnectionError)
                Toast.makeText(ExternalLaunchActivity.this, getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
            mIsLoading = false;
            mProgressBar.setVisibility(View.GONE);
            startMainActivity();
        }

        @Override
        public void onResponse(ArrayList<Post> response) {
            // Only the items just appended are scanned, assuming ten posts per page. For example,
            // with mSavePageNumber 1 and ten posts already saved, a new page of ten is scanned
            // over indices 10 to 19, and a match at index 13 makes mListPosition 13. The loop does
            // not stop at a match, so a duplicate id leaves the index of the last match.
            int i = mSavePageNumber * 10;
            mSavePageNumber++;
            mSavePostList.addAll(response);
            for (; i < mSavePostList.size(); i++) {
                if (mSavePostList.get(i).getPostId() == mPostId) {
                    getPostManager().setPosts(mSavePostList);
                    mListPosition = i;
                    mIsLoading = false;
                }
            }
            // A match cleared mIsLoading, so the post is opened.
            if (mIsLoading == false) {
                mProgressBar.setVisibility(View.GONE);
                startPostActivity(mListPosition);
            } else if (response.isEmpty()) {
                mProgressBar.setVisibility(View.GONE);
                startMainActivity();
            } else
                mRequestQueue.add(new GetPostsRequest(
                        mSavePageNumber,
                        this,
                        this)
                        .setTag(GetPostsRequest.REQUEST_TAG)
                );
        }
    }

    /**
     * Pending page requests are cancelled so that a late response cannot open PostActivity after
     * the user has left.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        mRequestQueue.cancelAll(GetPostsRequest.REQUEST_TAG);
        finish();
    }
}
