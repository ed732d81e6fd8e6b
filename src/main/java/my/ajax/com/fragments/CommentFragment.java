/*
 * Shows one post's comments and lets the user reload, comment, reply and like, with every change
 * going to the post that PostManager holds at the position given to newInstance. onCreateView
 * reads that position, builds the views and adapter over the post's comment list, fills the
 * header, then either loads comments through Volley or reuses the ones already cached on the post.
 * Comments are kept as one flat list; checkItemLevel and insertReaction give each one a nesting
 * level from its parent id and its place in the list. Volley callbacks update that shared post
 * (comments, last comment, count) and then refresh the adapter, and they clear the loader that
 * onClick shows.
 */
package my.ajax.com.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.marshalchen.ultimaterecyclerview.uiUtils.ScrollSmoothLineaerLayoutManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import my.ajax.com.R;
import my.ajax.com.activities.WebViewActivity;
import my.ajax.com.adapters.CommentsAdapter;
import my.ajax.com.application.AjaxApplication;
import my.ajax.com.dialogs.CustomDialog;
import my.ajax.com.interfaces.TextLinkClickListener;
import my.ajax.com.managers.PostManager;
import my.ajax.com.models.Comment;
import my.ajax.com.models.Post;
import my.ajax.com.network.RequestQueueProvider;
import my.ajax.com.network.errorhandling.ErrorHandler;
import my.ajax.com.network.requests.AddCommentRequest;
import my.ajax.com.network.requests.AddLikeRequest;
import my.ajax.com.network.requests.GetCommentsRequest;
import my.ajax.com.network.requests.ReactOnCommentRequest;
import my.ajax.com.utils.Storage;

/**
 * Registers itself as the editor, click, like, reply and menu listener, so the switches in onClick
 * and onMenuItemClick sort events by view or item id.
 */
public class CommentFragment extends BaseFragment implements TextView.OnEditorActionListener, View.OnClickListener, CommentsAdapter.OnLikeClickedListener, CommentsAdapter.OnReactButtonClickListener, MenuItem.OnMenuItemClickListener {

    /**
     * The request queue shared through RequestQueueProvider; loads are tagged so onCreateView can
     * cancel earlier ones by tag.
     */
    private RequestQueue mRequestQueue;

    private CommentsAdapter mAdapter;
    /**
     * Holds the comment most recently liked; the like callbacks capture their own comment instead,
     * so overlapping likes each update the right one.
     */
    private Comment mLikedComment;

    private ScrollSmoothLineaerLayoutManager mLinearLayoutManager;


    /**
     * Index into PostManager; getCurrentPost reads through it on every call rather than keeping a
     * Post reference.
     */
    private int mPostPosition;
    /**
     * Read once in onCreateView and used for the initial load, retries, new comments and replies.
     */
    private int mPostId;
    /**
     * Counts failed loads in a row; commentsListener sets it back to 0.
     */
    private int mRetryCount;

    private Holder mHolder = new Holder();

    /**
     * Target of the next send: null posts a top-level comment, non-null posts a reply to this
     * comment.
     */
    private Comment mReactOnComment = null;
    private Date mPostDate = null;

    private InputMethodManager imm;

    /**
     * Besides placing the reply under the comment it was sent for, the post's last comment and
     * count are updated so the post screens show the new reply.
     */
    private Response.Listener<Comment> reactOnCommentListener(final Comment reactOnComment) { return new Response.Listener<Comment>() {
        @Override
        public void onResponse(Comment response) {
            mHolder.mLoader.setVisibility(View.GONE);
            insertReaction(response, reactOnComment);
            updateLastComment(response);
            updateCommentCount();
        }
    };
    }

    /**
     * Stores the loaded list on the post, then checkItemLevel computes levels and shows the list
     * again.
     */
    private Response.Listener<ArrayList<Comment>> commentsListener = new Response.Listener<ArrayList<Comment>>() {
        @Override
        public void onResponse(ArrayList<Comment> response) {
            Log.d("REQUEST_COMMENT", "response loading all comments: " + response);

            mHolder.mCommentsListView.setRefreshing(false);
            mRetryCount = 0;

            getCurrentPost().setComments(response);
            checkItemLevel();
        }
    };
    /**
     * A new top-level comment is appended, so after the insert the last adapter index is the new
     * comment and the list scrolls there.
     */
    private Response.Listener<Comment> addCommentsListener = new Response.Listener<Comment>() {
        @Override
        public void onResponse(Comment response) {
            mAdapter.insert(response);
            Log.d("REQUEST_COMMENT", "response add a comment: " + response);
            mLinearLayoutManager.scrollToPosition(mAdapter.getItemCount() - 1);
            mHolder.mLoader.setVisibility(View.GONE);
            updateLastComment(response);
            updateCommentCount();

        }
    };

    /**
     * The like was already counted in onLikeClicked, so success only records the comment id in
     * Storage and redraws the rows.
     */
    private Response.Listener<Integer> likesListener(final Comment likedComment) { return new Response.Listener<Integer>() {
        @Override
        public void onResponse(Integer response) {
            Storage.saveLikedCommentId(likedComment.getCommentId());
            mAdapter.notifyDataSetChanged();
        }
    };
    }

    private Response.ErrorListener getCommentsErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.d("REQUEST_COMMENT", "ERROR loading all comments: " + error);
            // Up to two automatic retries; a load that succeeds resets mRetryCount.
            if (mRetryCount < 2) {
                // Retries go through getComments, so they carry the load tag and reuse these same
                // listeners, which is what keeps the count going.
                getComments(mPostId);
                mRetryCount++;
            } else {
                ErrorHandler.handle(error, getActivity());
                hideLoading();
            }

            // Runs on every failure, including the ones that start a retry.
            mHolder.mCommentsListView.setRefreshing(false);
        }
    };

    private Response.ErrorListener addCommentErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.d("REQUEST_COMMENT", "ERROR add a comment: " + error);
            ErrorHandler.handle(error, getActivity());
            mHolder.mLoader.setVisibility(View.GONE);
        }
    };
    private Response.ErrorListener reactOnCommentErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            ErrorHandler.handle(error, getActivity());
            mHolder.mLoader.setVisibility(View.GONE);
        }
    };

    /**
     * Reverses the optimistic +1 and liked flag set in onLikeClicked, on the comment that this like
     * was sent for.
     */
    private Response.ErrorListener likeErrorListener(final Comment likedComment) { return new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // The user may have left the comments by now; the rollback still counts, the toast not.
            if (error instanceof NoConnectionError && isAdded()) {
                Toast.makeText(getContext(), getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
            }
            likedComment.setLikes(likedComment.getLikes() - 1);
            likedComment.setLiked(false);
            mAdapter.notifyDataSetChanged();
        }
    };
    }


    /**
     * Only the position is stored; the post id is looked up from PostManager when the view is
     * created.
     */
    public static CommentFragment newInstance(int position) {

        CommentFragment fragment = new CommentFragment();

        Bundle args = new Bundle();
        args.putInt(PostManager.POST_POSITION_KEY, position);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Without arguments mPostPosition keeps its default of 0, so every later lookup reads the
        // post at index 0.
        if (getArguments() != null) {

            mPostPosition = getArguments().getInt(PostManager.POST_POSITION_KEY);
            mPostId = getCurrentPost().getPostId();
        }

        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.fragment_comment, container, false);

        // The queue must be set before the code below, because reloadListView and the refresh
        // listener add requests to it.
        mRequestQueue = RequestQueueProvider.getInstance(getContext()).getRequestQueue();

        // initViews has to run first because setComponentsData writes into the Holder views it
        // finds.
        initViews(view);
        setComponentsData();
        imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // An empty cached list cancels any tagged load still pending and starts a new one with the
        // full-screen loader; otherwise the cached comments only need their levels.
        if (getCurrentPost().getCommentsListSize() == 0) {
            mRequestQueue.cancelAll(GetCommentsRequest.REQUEST_TAG);
            reloadListView(true);
        } else {
            checkItemLevel();
        }
        return view;
    }

    private Post getCurrentPost() {
        return PostManager.getInstance().getPost(mPostPosition);
    }

    /**
     * Adds one to the post's count locally; the count is not fetched from the server again.
     */
    private void updateCommentCount() {
        getCurrentPost().setCommentsCount(getCurrentPost().getCommentsCount() + 1);
    }

    private void updateLastComment(Comment comment) {
        getCurrentPost().setLastComment(comment);
    }

    private void initViews(View view) {

        mHolder.mCommentsListView = (UltimateRecyclerView) view.findViewById(R.id.comments_list_view);

        // This fragment is passed twice, as the like listener and as the reply listener; tapped
        // links in comment text open WebViewActivity with the clicked string.
        mAdapter = new CommentsAdapter(getContext(), getCurrentPost().getComments(), this, this, new TextLinkClickListener() {
            @Override
            public void onTextLinkClick(View textView, String clickedString) {
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra(WebViewActivity.WEB_URL, clickedString);
                startActivity(intent);
            }
        });
        mLinearLayoutManager = new ScrollSmoothLineaerLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false, 3000);
        mHolder.mCommentsListView.enableDefaultSwipeRefresh(true);
        mHolder.mCommentsListView.setDefaultOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reads the post id from the post and uses the same listeners as
                // getComments, so its failures also take part in the retry count.
                mRequestQueue.add(new GetCommentsRequest(getCurrentPost().getPostId(), getCommentsErrorListener, commentsListener));
            }
        });
        mHolder.mCommentsListView.setLayoutManager(mLinearLayoutManager);
        mHolder.mCommentsListView.setAdapter(mAdapter);
        mHolder.mPostTitleTV = (TextView) view.findViewById(R.id.show_comment_news_title);
        mHolder.mPostDateTV = (TextView) view.findViewById(R.id.show_news_date_normal);
        mHolder.mDateBold = (TextView) view.findViewById(R.id.show_news_date_bold);
        mHolder.mPostTimeTV = (TextView) view.findViewById(R.id.show_comment_time);
        mHolder.mReaction_ET = (EditText) view.findViewById(R.id.comment_box);
        mHolder.mReaction_ET.setOnEditorActionListener(this);
        mHolder.mReaction_ET.setOnClickListener(this);
        mHolder.mSendReaction_BTN = (Button) view.findViewById(R.id.btn_submit_comment);
        mHolder.mSendReaction_BTN.setOnClickListener(this);

        mHolder.replyAuthor = (TextView) view.findViewById(R.id.show_reply_comment_author);
        // The three reply preview views stay hidden until onReactButtonClicked fills them.
        mHolder.replyAuthor.setVisibility(View.GONE);

        mHolder.replyContent = (TextView) view.findViewById(R.id.show_reply_comment_content);
        mHolder.replyContent.setVisibility(View.GONE);

        mHolder.replyDate = (TextView) view.findViewById(R.id.show_reply_comment_date);
        mHolder.replyDate.setVisibility(View.GONE);


        mHolder.mLoader = (RelativeLayout) view.findViewById(R.id.progressView);
        mHolder.mLoader.setVisibility(View.GONE);

    }

    @Override
    public void onResume() {
        // Reports the comments screen to AjaxApplication each time the fragment resumes.
        super.onResume();
        ((AjaxApplication) getActivity().getApplication()).sendScreenEvent(getResources().getString(R.string.comments_fragment));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops items already in the menu, so only the comments menu with its share
        // item is shown.
        menu.clear();
        inflater.inflate(R.menu.comments, menu);
        menu.findItem(R.id.share).setOnMenuItemClickListener(this);
        // The toolbar title is in the activity's layout, not this fragment's, so it is looked up
        // through getActivity.
        TextView titleTextView = (TextView) getActivity().findViewById(R.id.toolbar_title);
        titleTextView.setText(getResources().getString(R.string.show_news_news_reacties));
    }

    /**
     * The tag is what lets onCreateView cancel this load with cancelAll.
     */
    private void getComments(int postId) {
        mRequestQueue.add(new GetCommentsRequest(postId, getCommentsErrorListener, commentsListener)).setTag(GetCommentsRequest.REQUEST_TAG);
    }

    /**
     * Only hides the keyboard; it never sends the comment, which takes the submit button.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (event != null) {
            // Only a key-down event with an actionId equal to KEYCODE_ENTER counts as handled;
            // other actions return false and keep the editor's default behaviour.
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (actionId == KeyEvent.KEYCODE_ENTER)) {
                imm.hideSoftInputFromWindow(mHolder.mReaction_ET.getWindowToken(), 0);
                handled = true;
            }
        }
        return handled;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Home pops the child fragment manager's back stack, not the activity's.
            case android.R.id.home:
                getChildFragmentManager().popBackStack();
                break;

            case R.id.btn_reply_cancel:
                mReactOnComment = null;
                showCommentReply(false);
                break;

            case R.id.btn_submit_comment:

                // Without saved credentials a login dialog opens, nothing is sent and the typed
                // text stays.
                if (!Storage.isCredentialsSaved(getContext())) {
                    CustomDialog customDialog = new CustomDialog().newInstance(CustomDialog.DIALOG_LOG);
                    customDialog.show(getActivity().getSupportFragmentManager(), CustomDialog.TAG);
                } else {
                    // The loader stays up until a response or error listener hides it.
                    mHolder.mLoader.setVisibility(View.VISIBLE);
                    // Credentials come back as an array with the username at index 0 and the
                    // password at index 1.
                    String username = Storage.getCredentials(getContext())[0];
                    String password = Storage.getCredentials(getContext())[1];
                    String content = mHolder.mReaction_ET.getText().toString();

                    // A non-null mReactOnComment means the reply panel was opened, so this posts a
                    // reply instead of a top-level comment.
                    if (mReactOnComment != null) {

                        mRequestQueue.add(new ReactOnCommentRequest(username, password, mPostId, content, mReactOnComment.getCommentId(), reactOnCommentErrorListener, reactOnCommentListener(mReactOnComment))).setTag(ReactOnCommentRequest.REQUEST_TAG);
                        // The answer places the reply under the comment it was sent for, so the
                        // panel and mReactOnComment are cleared now for the next comment or reply.
                        mReactOnComment = null;
                        showCommentReply(false);


                    } else {

                        mRequestQueue.add(new AddCommentRequest(username, password, mPostId, content, addCommentsListener, addCommentErrorListener)).setTag(AddCommentRequest.REQUEST_TAG);
                    }
                    // The field is cleared as soon as a request is queued, not when the answer
                    // arrives.
                    mHolder.mReaction_ET.setText("");
                    mHolder.mReaction_ET.clearFocus();
                    imm.hideSoftInputFromWindow(mHolder.mReaction_ET.getWindowToken(), 0);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Likes are counted at once and undone by likeErrorListener if the request fails; for example
     * 4 likes show 5 right away and go back to 4 on error. A comment already marked liked is
     * ignored.
     */
    @Override
    public void onLikeClicked(int position) {
        mLikedComment = getCurrentPost().getComment(position);
        if (!mLikedComment.isLiked()) {
            mLikedComment.setLiked(true);
            mLikedComment.setLikes(mLikedComment.getLikes() + 1);
            mAdapter.notifyItemChanged(position);

            // The like is sent with the user id from Storage, not with the saved username and
            // password.
            int userId = Storage.getUserID(getActivity().getApplicationContext());
            mRequestQueue.add(new AddLikeRequest(mLikedComment.getCommentId(), userId, likesListener(mLikedComment), likeErrorListener(mLikedComment)));
        }
    }

    /**
     * Sets the reply target, brings up the keyboard and fills the reply panel with the target
     * comment's time, text and author.
     */
    @Override
    public void onReactButtonClicked(int position) {

        mReactOnComment = getCurrentPost().getComment(position);
        mHolder.mReaction_ET.requestFocus();
        imm.toggleSoftInput(0, 0);
        Date date = null;
        // The stored creation time is read as year-month-day hour:minute:second and shown as
        // hour:minute, a bar, then day-month.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            date = format.parse(mReactOnComment.getDateCreated());
        } catch (ParseException e) {
        }

        SimpleDateFormat replyDateFormat = new SimpleDateFormat("HH:mm | dd-MM");
        mHolder.mReaction_ET.setOnEditorActionListener(this);
        mHolder.replyDate.setVisibility(View.VISIBLE);
        mHolder.replyDate.setText(replyDateFormat.format(date));
        mHolder.replyContent.setVisibility(View.VISIBLE);
        mHolder.replyContent.setText(mReactOnComment.getContent());
        mHolder.replyAuthor.setVisibility(View.VISIBLE);
        mHolder.replyAuthor.setText(mReactOnComment.getAuthor());
        showCommentReply(true);

    }

    /**
     * Shows the full-screen loader when showSpinner is true, otherwise the swipe indicator.
     */
    private void reloadListView(boolean showSpinner) {
        getComments(mPostId);
        showLoading(showSpinner);
    }

    /**
     * In both modes the list is hidden until hideLoading shows it again.
     */
    private void showLoading(boolean showSpinner) {
        if (showSpinner) {
            mHolder.mCommentsListView.setRefreshing(false);
            mHolder.mLoader.setVisibility(View.VISIBLE);
        } else {
            mHolder.mCommentsListView.setRefreshing(true);
            mHolder.mLoader.setVisibility(View.GONE);
        }

        mHolder.mCommentsListView.setVisibility(View.GONE);
    }

    /**
     * Called from checkItemLevel, so the list reappears only once levels are set, or once a load
     * has failed for good.
     */
    private void hideLoading() {
        mHolder.mCommentsListView.setVisibility(View.VISIBLE);
        mHolder.mLoader.setVisibility(View.GONE);
        mHolder.mCommentsListView.setRefreshing(false);
    }

    /**
     * Goes through the list once in order, so a parent's level is already set only if it comes
     * before its child. For example ids 5 (parent 0), 7 (parent 5) and 9 (parent 7) get levels 0,
     * 1 and 2. A child whose parent id is not in the list keeps whatever level it had.
     */
    private void checkItemLevel() {
        for (Comment comment : getCurrentPost().getComments()) {
            if (comment.getParentId() != 0) {
                for (Comment parent : getCurrentPost().getComments()) {
                    if (comment.getParentId() == parent.getCommentId()) {
                        comment.setLevel(parent.getLevel() + 1);
                        break;
                    }
                }
            } else {
                comment.setLevel(0);
            }
        }
        // The list is shown and redrawn only after every level is set.
        hideLoading();
        mAdapter.notifyDataSetChanged();
    }


    private void insertReaction(Comment reaction, Comment reactOnComment) {
        // Defaults to the end of the list, which is kept when a scan below finds no stopping
        // point.
        int positionToAdd = getCurrentPost().getCommentsListSize();
        reaction.setLevel(reactOnComment.getLevel() + 1);
        // Replies are placed by level. Replying to a comment that is not last scans forward from
        // it for the first comment at the parent's level or lower, where the parent's thread ends.
        // For levels [0,1,2,1,0], replying at index 1 stops at index 3, so the reply goes there with
        // level 2. If the scan finds nothing, every later comment is in the parent's thread, so the
        // reply goes at the end, one level below its parent.
        if (getCurrentPost().getComments().indexOf(reactOnComment) != getCurrentPost().getCommentsListSize() - 1) {
            if (reactOnComment.getLevel() > 1) {
                for (int j = getCurrentPost().getComments().indexOf(reactOnComment) + 1; j < getCurrentPost().getCommentsListSize(); j++) {
                    if (getCurrentPost().getComment(j).getLevel() <= reactOnComment.getLevel()) {
                        positionToAdd = j;
                        reaction.setLevel(reactOnComment.getLevel() + 1);
                        break;
                    }
                }
            } else if (reactOnComment.getLevel() == 1) {
                for (int j = getCurrentPost().getComments().indexOf(reactOnComment) + 1; j < getCurrentPost().getCommentsListSize(); j++) {
                    if (getCurrentPost().getComment(j).getLevel() <= 1) {
                        positionToAdd = j;
                        reaction.setLevel(2);
                        break;
                    }
                }
            } else if (reactOnComment.getLevel() == 0) {
                for (int j = getCurrentPost().getComments().indexOf(reactOnComment) + 1; j < getCurrentPost().getCommentsListSize(); j++) {
                    if (getCurrentPost().getComment(j).getLevel() == 0) {
                        positionToAdd = j;
                        reaction.setLevel(1);
                        break;
                    }
                }
            }
        } else {
            // When the parent is the last comment, the reply is simply appended.
            positionToAdd = getCurrentPost().getCommentsListSize();
            reaction.setLevel(reactOnComment.getLevel() + 1);
        }

        // Inserts at the computed index and scrolls there so the new reply is visible.
        mAdapter.insert(reaction, positionToAdd);
        mLinearLayoutManager.scrollToPosition(positionToAdd);
    }

    /**
     * Views are looked up through getView on each call, so this only works once the fragment's
     * view exists.
     */
    private void showCommentReply(boolean visible) {

        LinearLayout replyLayout = (LinearLayout) getView().findViewById(R.id.reply_layout);
        View backgroundFade = getView().findViewById(R.id.reply_background_fade);
        if (visible) {
            replyLayout.setVisibility(View.VISIBLE);
            backgroundFade.setVisibility(View.VISIBLE);

            final TextView replyContent = (TextView) getView().findViewById(R.id.show_reply_comment_content);
            RelativeLayout replyScrollLayout = (RelativeLayout) getView().findViewById(R.id.reply_comment_scroller_layout);
            final Button cancelReplyButton = (Button) getView().findViewById(R.id.btn_reply_cancel);
            cancelReplyButton.setOnClickListener(this);

            // Measuring the reply text at full screen width with no height limit gives its full
            // height before layout.
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(size.x, View.MeasureSpec.EXACTLY);
            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);


            replyContent.measure(widthMeasureSpec, heightMeasureSpec);

            Log.d("replyHeight", "Height: " + replyContent.getHeight() + " " + replyContent.getMeasuredHeight() + " " + replyContent.getMeasuredHeight() + " " + widthMeasureSpec + " " + heightMeasureSpec);
            // Text measured taller than 120 pixels gets a scroll area capped at 120 pixels;
            // shorter text lets the area wrap its content.
            if (replyContent.getMeasuredHeight() > 120) {
                replyScrollLayout.getLayoutParams().height = 120;
            } else {
                replyScrollLayout.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            }
        } else {
            // Closing the panel also hides the keyboard and sets the comment input area back to
            // wrap its content.
            replyLayout.setVisibility(View.GONE);
            backgroundFade.setVisibility(View.GONE);
            imm.hideSoftInputFromWindow(mHolder.mReaction_ET.getWindowToken(), 0);
            RelativeLayout commentLayout = (RelativeLayout) getView().findViewById(R.id.comment_layout);
            commentLayout.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        }
    }

    /**
     * Splits the post time across three views: weekday with day number in bold, month name, and
     * hour:minute after " om ".
     */
    private void setComponentsData() {
        mHolder.mPostTitleTV.setText(getCurrentPost().getTitle());

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            mPostDate = format.parse(getCurrentPost().getDateCreated());
        } catch (ParseException e) {
        }
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE d ", Locale.getDefault());
        // The formatted day text gets its first letter upper-cased, because some locales write
        // weekday names in lower case.
        mHolder.mDateBold.setText(dayFormat.format(mPostDate).substring(0, 1).toUpperCase() + dayFormat.format(mPostDate).substring(1));
        SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM", Locale.getDefault());
        mHolder.mPostDateTV.setText(monthFormat.format(mPostDate));
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        mHolder.mPostTimeTV.setText(" om " + timeFormat.format(mPostDate));
    }


    /**
     * Keeps the views found in initViews so other methods don't have to look them up again.
     */
    private class Holder {
        UltimateRecyclerView mCommentsListView;
        TextView mPostTitleTV;
        TextView mPostDateTV;
        TextView mPostTimeTV;
        TextView mDateBold;
        EditText mReaction_ET;
        TextView replyAuthor;
        TextView replyDate;
        TextView replyContent;
        Button mSendReaction_BTN;
        RelativeLayout mLoader;
    }

    /**
     * Share sends plain text made of a string resource and the post's link through the system
     * chooser; it returns false for every item.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.share:
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "AJAX FANZONE app");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.show_news_twitter_message) + " " + getCurrentPost().getLink());
                startActivity(Intent.createChooser(shareIntent, "Share"));
                break;
            default:
                break;
        }
        return false;
    }
}
