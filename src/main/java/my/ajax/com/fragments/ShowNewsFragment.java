/*
 * Shows one news post, chosen by its index in the PostManager list, and lets the user like it,
 * dislike it, share it or open its comments. onCreateView reads the position and the show-comments
 * flag. onViewCreated fills the views through initViews, starts a comment preload and may jump
 * straight to CommentFragment. A like, dislike or share click disables its button and sends a
 * Volley request tagged with this fragment. Most success handlers update the Post's counts and the
 * per-post flags in Storage, then redraw through setButtonStates and setCounters. onDestroy
 * cancels every request carrying that tag.
 */
package my.ajax.com.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import my.ajax.com.R;
import my.ajax.com.activities.WebViewActivity;
import my.ajax.com.application.AjaxApplication;
import my.ajax.com.managers.PostManager;
import my.ajax.com.models.Comment;
import my.ajax.com.models.Post;
import my.ajax.com.network.RequestQueueProvider;
import my.ajax.com.network.requests.AddDislikeForPostRequest;
import my.ajax.com.network.requests.AddFacebookShareForPostRequest;
import my.ajax.com.network.requests.AddLikeForPostRequest;
import my.ajax.com.network.requests.AddPinterestShareForPost;
import my.ajax.com.network.requests.AddTwitterShareForPostRequest;
import my.ajax.com.network.requests.AddWhatsappShareForPost;
import my.ajax.com.network.requests.GetCommentsRequest;
import my.ajax.com.utils.CustomLinkMovementMethod;
import my.ajax.com.utils.Storage;

public class ShowNewsFragment extends BaseFragment implements View.OnClickListener, MenuItem.OnMenuItemClickListener {
    /**
     * Package-name prefixes passed to getResolveInfo, which matches with startsWith, so any
     * installed package whose name begins with this text counts as a match.
     */
    private static String TWITTER_PACKAGE_NAME = "com.twitter.android";
    private static String WHATSAPP_PACKAGE_NAME = "com.whatsapp";
    private static String PINTEREST_PACKAGE_NAME = "com.pinterest";
    /**
     * Parses the post's creation timestamp in the form yyyy-MM-dd HH:mm:ss. The two formats below
     * turn the parsed value into a weekday-day-month line and an HH:mm time line.
     */
    private SimpleDateFormat mInputFormat;
    private SimpleDateFormat mFullyWrittenDateFormat;
    private SimpleDateFormat mTimeFormat;
    private Holder mHolder;
    private ImageLoader mImageLoader;
    private RequestQueue mRequestQueue;
    /**
     * Comes from the hosting activity's intent, not from this fragment's arguments, and is cleared
     * after use in onViewCreated.
     */
    private boolean mShowComments;
    /**
     * Index into PostManager's post list; it stays 0 when the fragment has no arguments.
     */
    private int mPostPosition;

    /**
     * One object serves as both the success and the error callback of the comment preload request.
     */
    private GetCommentsListener mGetCommentsListener;

    /**
     * The position is stored in the arguments bundle so that onCreateView can read it back after
     * the fragment is recreated.
     */
    public static ShowNewsFragment newInstance(int position) {
        ShowNewsFragment fragment = new ShowNewsFragment();
        Bundle args = new Bundle();
        args.putInt(PostManager.POST_POSITION_KEY, position);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Arguments are null only when the fragment was not built through newInstance. In that
        // case the position keeps its default of 0 and comments are not opened.
        if (getArguments() != null) {
            mShowComments = getActivity().getIntent().getBooleanExtra(PostManager.SHOW_COMMENTS_KEY, false);
            mPostPosition = getArguments().getInt(PostManager.POST_POSITION_KEY);
        }

        // Without this call, onCreateOptionsMenu would not be invoked for this fragment, and the
        // post menu and toolbar comment counter would not appear.
        setHasOptionsMenu(true);

        mGetCommentsListener = new GetCommentsListener();

        // The image loader and request queue come from one shared provider, so requests added here
        // share that queue with the rest of the app.
        mImageLoader = RequestQueueProvider.getInstance(getContext()).getImageLoader();
        mRequestQueue = RequestQueueProvider.getInstance(getContext()).getRequestQueue();

        // The formats use the device's default locale, so weekday and month names follow the
        // device language. They are rebuilt each time the view is created.
        mInputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        mFullyWrittenDateFormat = new SimpleDateFormat("EEEE dd MMMM ", Locale.getDefault());

        mTimeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.news_fragment, container, false);

    }

    /**
     * Looks the post up in PostManager on every call rather than keeping a reference, so every
     * read and update in this class goes through the manager's entry at mPostPosition.
     */
    private Post getCurrentPost() {
        return PostManager.getInstance().getPost(mPostPosition);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The views must be bound and filled before CommentFragment may replace this fragment
        // below.
        initViews(view);

        // The preload runs even when the comments screen is about to open, so comments may already
        // be stored on the Post by the time that screen needs them.
        preLoadComments();
        if (mShowComments) {
            // Writing false back into the activity intent makes the jump happen once. When the
            // user returns from the comments screen, onCreateView reads false and this fragment
            // stays shown.
            getActivity().getIntent().putExtra(PostManager.SHOW_COMMENTS_KEY, false);
            openFragment(CommentFragment.newInstance(mPostPosition));
        }
    }

    private void preLoadComments() {
        // Size 0 means either not yet downloaded or a post whose comment list is empty. In both
        // cases a request is sent, so a post with no comments is requested again on each view
        // creation. The request uses GetCommentsRequest's own tag, not this fragment.
        if (getCurrentPost().getCommentsListSize() == 0) {
            //if the post comments are not yet downloaded call the server and get them.
            mRequestQueue
                    .add(new GetCommentsRequest(getCurrentPost().getPostId(),
                            mGetCommentsListener, mGetCommentsListener))
                    .setTag(GetCommentsRequest.REQUEST_TAG);
        }
    }

    /**
     * Finds every view into a new Holder, fills them from the current post, wires the click
     * listener and finally applies the Storage-based button states and counters.
     */
    private void initViews(View view) {
        mHolder = new Holder();
        mHolder.mTitleTextView = (TextView) view.findViewById(R.id.show_news_news_title);
        mHolder.mAuthorTextView = (TextView) view.findViewById(R.id.show_news_author);
        mHolder.mDateTextView = (TextView) view.findViewById(R.id.show_news_news_date);
        mHolder.mTimeTextView = (TextView) view.findViewById(R.id.show_news_news_time);
        mHolder.mReactiesTextView = (TextView) view.findViewById(R.id.show_news_news_reacties);
        mHolder.mContentTextView = (TextView) view.findViewById(R.id.tv_news_content);
        mHolder.mLikeCountTextView = (TextView) view.findViewById(R.id.tv_like_count);
        mHolder.mDisLikeCountTextView = (TextView) view.findViewById(R.id.tv_dislike_count);
        mHolder.mShowNewsCommentCountTextView = (TextView) view.findViewById(R.id.show_news_btn_comment_count);
        mHolder.mFaceBookShareCountTextView = (TextView) view.findViewById(R.id.tv_fb_share_count);
        mHolder.mTwitterShareCountTextView = (TextView) view.findViewById(R.id.tv_twitter_share_count);
        mHolder.mGooglePlusCountTextView = (TextView) view.findViewById(R.id.tv_googleplus_count);
        mHolder.mWhatsAppShareCountTextView = (TextView) view.findViewById(R.id.tv_whatsapp_count);
        mHolder.mBannerLayout = (LinearLayout) view.findViewById(R.id.unibetBottom);
        mHolder.mNewsImage = (NetworkImageView) view.findViewById(R.id.show_news_news_image);
        mHolder.mBtnLike = (ImageButton) view.findViewById(R.id.btn_like);
        mHolder.mBtnDislike = (ImageButton) view.findViewById(R.id.btn_dislike);
        mHolder.mBtnFacebookShare = (ImageButton) view.findViewById(R.id.btn_facebook_share);
        mHolder.mBtnTwitterShare = (ImageButton) view.findViewById(R.id.btn_twitter_share);
        mHolder.mBtnGooglePlusShare = (ImageButton) view.findViewById(R.id.btn_googleplus);
        mHolder.mBtnShowComments = (ImageButton) view.findViewById(R.id.show_news_btn_comments);
        mHolder.mBtnWhatsappShare = (ImageButton) view.findViewById(R.id.btn_whatsapp_share);
        mHolder.mBtnPinterestShare = (ImageButton) view.findViewById(R.id.btn_pinterest_share);

        // NetworkImageView fetches the image asynchronously through the shared ImageLoader.
        mHolder.mNewsImage.setImageUrl(getCurrentPost().getImageLink(), mImageLoader);
        mHolder.mTitleTextView.setText(getCurrentPost().getTitle());
        // The author name is inserted into the show_news_author string resource through
        // String.format.
        mHolder.mAuthorTextView.setText(String.format(getResources().getString(R.string.show_news_author), getCurrentPost().getAuthor()));
        try {
            // The formatted date already ends with a space from the pattern, then the literal "om"
            // is appended. A parse failure leaves the date view with whatever text it had from the
            // layout.
            mHolder.mDateTextView.setText(String.format("%som", mFullyWrittenDateFormat.format(mInputFormat.parse(getCurrentPost().getDateCreated()))));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            // The timestamp is parsed a second time here, so the date and time lines fail
            // independently when the text does not match mInputFormat.
            mHolder.mTimeTextView.setText(mTimeFormat.format(mInputFormat.parse(getCurrentPost().getDateCreated())));

        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The comment count is written both to this view and to the comments button counter below.
        mHolder.mReactiesTextView.setText(String.valueOf(getCurrentPost().getCommentsCount()));
        mHolder.mContentTextView.setText(Html.fromHtml(formattedContent()));
        // Link taps inside the content are routed through the listener given to
        // CustomLinkMovementMethod. That listener opens the URL in WebViewActivity under the
        // WEB_URL extra.
        mHolder.mContentTextView.setMovementMethod(new CustomLinkMovementMethod(new CustomLinkMovementMethod.OnLinkClickListener() {
            @Override
            public void onLinkClick(String title, String url) {
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra(WebViewActivity.WEB_URL, url);
                startActivity(intent);
            }
        }));
        // setCounters, called at the end, writes these counters again and also fills the WhatsApp
        // count, which is not set here.
        mHolder.mLikeCountTextView.setText(String.valueOf(getCurrentPost().getLikeCount()));
        mHolder.mDisLikeCountTextView.setText(String.valueOf(getCurrentPost().getDislikeCount()));
        mHolder.mShowNewsCommentCountTextView.setText(String.valueOf(getCurrentPost().getCommentsCount()));
        mHolder.mFaceBookShareCountTextView.setText(String.valueOf(getCurrentPost().getFbShareCount()));
        mHolder.mTwitterShareCountTextView.setText(String.valueOf(getCurrentPost().getTwitterShareCount()));
        mHolder.mGooglePlusCountTextView.setText(String.valueOf(getCurrentPost().getGooglePlusShareCount()));


        //set the on click listeners for all the buttons.
        mHolder.mBtnLike.setOnClickListener(this);
        mHolder.mBtnDislike.setOnClickListener(this);
        mHolder.mBtnFacebookShare.setOnClickListener(this);
        mHolder.mBtnTwitterShare.setOnClickListener(this);
        mHolder.mBtnGooglePlusShare.setOnClickListener(this);
        mHolder.mBtnShowComments.setOnClickListener(this);
        mHolder.mBtnWhatsappShare.setOnClickListener(this);
        mHolder.mBtnPinterestShare.setOnClickListener(this);
        // The icons and clickability come from the per-post flags in Storage, so a vote or share
        // made in an earlier session is still shown.
        setButtonStates();
        setCounters();
    }

    /**
     * Rebuilds clickability and icons from Storage. Voting locks both vote buttons: with liked set
     * and disliked clear, like becomes unclickable, dislike is first set clickable and then set to
     * isDisliked, which is false. The disliked case mirrors this. With neither flag set, both
     * buttons are clickable.
     */
    private void setButtonStates() {
        mHolder.mBtnLike.setClickable(!Storage.isPostLiked(getContext(), getCurrentPost().getPostId()));
        mHolder.mBtnDislike.setClickable(!Storage.isPostDisliked(getContext(), getCurrentPost().getPostId()));
        // These three share buttons are re-enabled on every call, which undoes the
        // setClickable(false) done when their share starts. A shared post keeps only the pressed
        // icon.
        mHolder.mBtnWhatsappShare.setClickable(true);
        mHolder.mBtnFacebookShare.setClickable(true);
        mHolder.mBtnTwitterShare.setClickable(true);
        // Google Plus stays clickable only until Storage records a share for this post.
        mHolder.mBtnGooglePlusShare.setClickable(!Storage.isPostGooglePlusShared(getContext(), getCurrentPost().getPostId()));
        if (Storage.isPostLiked(getContext(), getCurrentPost().getPostId())) {
            mHolder.mBtnLike.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_like_pressed));
            mHolder.mBtnDislike.setClickable(Storage.isPostDisliked(getContext(), getCurrentPost().getPostId()));
        } else {
            mHolder.mBtnLike.setImageResource(R.drawable.like_button_resource);
        }

        if (Storage.isPostDisliked(getContext(), getCurrentPost().getPostId())) {
            mHolder.mBtnDislike.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_dislike_pressed));
            mHolder.mBtnLike.setClickable(Storage.isPostLiked(getContext(), getCurrentPost().getPostId()));
        } else {
            mHolder.mBtnDislike.setImageResource(R.drawable.dislike_button_resource);
        }

        if (Storage.isPostWhatsAppShared(getContext(), getCurrentPost().getPostId())) {
            mHolder.mBtnWhatsappShare.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icn_whatsapp_pressed));
        } else {
            mHolder.mBtnWhatsappShare.setImageResource(R.drawable.whatsapp_share_selector);
        }

        if (Storage.isPostFacebookShared(getContext(), getCurrentPost().getPostId())) {
            mHolder.mBtnFacebookShare.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_fb_pressed));
        } else {
            mHolder.mBtnFacebookShare.setImageResource(R.drawable.fb_button_resource);
        }

        if (Storage.isPostTwitterShared(getContext(), getCurrentPost().getPostId())) {
            mHolder.mBtnTwitterShare.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_twitter_pressed));
        } else {
            mHolder.mBtnTwitterShare.setImageResource(R.drawable.twitter_button_resource);
        }
        if (Storage.isPostGooglePlusShared(getContext(), getCurrentPost().getPostId())) {
            mHolder.mBtnGooglePlusShare.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_googleplus_pressed));
        } else {
            mHolder.mBtnGooglePlusShare.setImageResource(R.drawable.googleplus_button_resource);
        }

    }

    /**
     * Wraps the content in one paragraph and turns each blank line written as two CRLF pairs into
     * a paragraph break. For example, "A\r\n\r\nB" becomes "<p>A</p><p>B</p>". A single CRLF is
     * left untouched.
     */
    private String formattedContent() {
        String content = "<p>" + getCurrentPost().getContent() + "</p>";
        return content.replace("\r\n\r\n", "</p><p>");
    }

    /**
     * Redraws all counters from the in-memory Post. The action handlers call it after changing a
     * count, so the screen shows the local count without a reload.
     */
    private void setCounters() {
        mHolder.mLikeCountTextView.setText(String.valueOf(getCurrentPost().getLikeCount()));
        mHolder.mDisLikeCountTextView.setText(String.valueOf(getCurrentPost().getDislikeCount()));
        mHolder.mShowNewsCommentCountTextView.setText(String.valueOf(getCurrentPost().getCommentsCount()));
        mHolder.mFaceBookShareCountTextView.setText(String.valueOf(getCurrentPost().getFbShareCount()));
        mHolder.mTwitterShareCountTextView.setText(String.valueOf(getCurrentPost().getTwitterShareCount()));
        mHolder.mGooglePlusCountTextView.setText(String.valueOf(getCurrentPost().getGooglePlusShareCount()));
        mHolder.mWhatsAppShareCountTextView.setText(String.valueOf(getCurrentPost().getWhatsAppShareCount()));
    }

    /**
     * Replaces the activity's R.id.container content and adds the transaction to the back stack,
     * so Back returns to this post.
     */
    public void openFragment(Fragment fragment) {
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack("1").commit();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears items added by the activity or other fragments before inflating the post menu, so
        // only this screen's items show.
        menu.clear();
        //replace the menu, set the on click listeners and show the comments count in the comments action view.
        inflater.inflate(R.menu.post, menu);
        // The toolbar title view is looked up in the activity layout, not in this fragment's view.
        TextView titleTextView = (TextView) getActivity().findViewById(R.id.toolbar_title);
        titleTextView.setText(getResources().getString(R.string.show_news_news_title));

        MenuItem commentsItem = menu.findItem(R.id.comments);
        MenuItem shareItem = menu.findItem(R.id.share);

        shareItem.setOnMenuItemClickListener(this);
        commentsItem.setOnMenuItemClickListener(this);

        // The comments item gets a custom action view so that it can show a counter badge.
        MenuItemCompat.setActionView(commentsItem, R.layout.comment_optionitem);

        View commentIcon = menu.findItem(R.id.comments).getActionView();
        // Taps on the custom action view go to onClick, not to onMenuItemClick.
        commentIcon.setOnClickListener(this);
        // Writes into mHolder, which initViews creates, so this relies on the fragment's view
        // already being built.
        mHolder.mToolbarCommentsCount = (TextView) commentIcon.findViewById(R.id.comment_counter_optionitem);
        mHolder.mToolbarCommentsCount.setText(String.valueOf(getCurrentPost().getCommentsCount()));

        setButtonStates();
        setCounters();
    }

    /**
     * Lists the activities that can handle the intent and returns the last one whose package name
     * starts with the prefix, or null if none does. The loop does not break, so with two matching
     * entries the later one in the list wins.
     */
    private ResolveInfo getResolveInfo(String prefix, Intent intent) {
        ResolveInfo info = null;
        List<ResolveInfo> resolvedInfoList = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        //Traversing through all the items in the Intent List to find the app with the given package prefix
        for (ResolveInfo resolveInfo : resolvedInfoList) {
            // If the response contains the package, it means the app is installed
            if (resolveInfo.activityInfo.packageName.startsWith(prefix)) {
                // Keeps overwriting on each match rather than stopping at the first.
                info = resolveInfo;
            }
        }
        return info;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Only the share item is handled here. Returning false in all cases leaves the click
        // unconsumed, so the framework may still pass it on to its normal menu handling.
        switch (item.getItemId()) {
            case R.id.share:
                // Builds a generic plain-text share through the system chooser, using the post
                // link and the Twitter message text, with no specific app targeted.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "AJAX FANZONE app");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.show_news_twitter_message) + " " + getCurrentPost().getLink());
                startActivity(Intent.createChooser(shareIntent, "Share"));
                break;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. Like, dislike and the four share buttons first send an analytics
        // event through AjaxApplication, then start their request. The two comments cases only
        // open CommentFragment.
        switch (v.getId()) {
            case R.id.btn_pinterest_share:
                ((AjaxApplication) getActivity().getApplication()).sendSharingEvent(getResources().getString(R.string.share_pinterest_clicked));
                shareOnPinterest();
                break;
            case R.id.btn_like:
                ((AjaxApplication) getActivity().getApplication()).sendSharingEvent(getResources().getString(R.string.share_like_clicked));
                addLikeToPost();
                break;
            case R.id.btn_dislike:
                ((AjaxApplication) getActivity().getApplication()).sendSharingEvent(getResources().getString(R.string.share_dislike_clicked));
                addDislikeToPost();
                break;
            case R.id.show_news_btn_comments:
                openFragment(CommentFragment.newInstance(mPostPosition));
                break;
            case R.id.btn_facebook_share:
                ((AjaxApplication) getActivity().getApplication()).sendSharingEvent(getResources().getString(R.string.share_facebook_share_clicked));
                shareOnFacebook();
                break;
            case R.id.btn_twitter_share:
                ((AjaxApplication) getActivity().getApplication()).sendSharingEvent(getResources().getString(R.string.share_twitter_share_clicked));
                shareOnTwitter();
                break;
            case R.id.btn_whatsapp_share:
                ((AjaxApplication) getActivity().getApplication()).sendSharingEvent(getResources().getString(R.string.share_whatsapp_share_clicked));
                shareOnWhatsapp();
                break;
            case R.id.comments:
                openFragment(CommentFragment.newInstance(mPostPosition));
                break;
        }
    }

    /**
     * Form-encodes the text as UTF-8, so a space becomes "+". It returns an empty string if the
     * encoding is rejected.
     */
    private String urlEncode(String string) {
        String encodedText = "";
        try {
            encodedText = URLEncoder.encode(string, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encodedText;
    }

    /**
     * Records the share on the server first and opens Pinterest only after that succeeds. It does
     * not change Storage, the local count or the icon.
     */
    private void shareOnPinterest() {
        mHolder.mBtnPinterestShare.setClickable(false);
        mRequestQueue.add(new AddPinterestShareForPost(getCurrentPost().getPostId(),
                new Response.Listener<Integer>() {
                    @Override
                    public void onResponse(Integer pinterestShareCount) {
                        String shareUrl = getCurrentPost().getLink();
                        String mediaUrl = getCurrentPost().getImageLink();
                        String description = getCurrentPost().getTitle();
                        // The link, the image link and the title are each encoded so that their
                        // own "&" or "?" characters cannot break the query string.
                        String pinterestSharingUrl = String.format("https://www.pinterest.com/pin/create/button/?url=%s&media=%s&description=%s",
                                urlEncode(shareUrl), urlEncode(mediaUrl), urlEncode(description));

                        Intent pinterestIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pinterestSharingUrl));

                        //check if the pinterest package is located on the device.
                        final ResolveInfo info = getResolveInfo(PINTEREST_PACKAGE_NAME, pinterestIntent);
                        // When a Pinterest app is found, setPackage limits the intent to it.
                        // Otherwise any handler for the web URL, such as a browser, may open it.
                        if (info != null) {
                            pinterestIntent.setPackage(info.activityInfo.packageName);
                        }
                        startActivity(pinterestIntent);
                        mHolder.mBtnPinterestShare.setClickable(true);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only a missing connection shows a toast. Any error re-enables the button.
                if (error instanceof NoConnectionError) {
                    Toast.makeText(getContext(), getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                }
                mHolder.mBtnPinterestShare.setClickable(true);
            }
        })).setTag(this);
    }

    /**
     * Shows the pressed icon and disables the button immediately. The real state is restored by
     * setButtonStates once the request answers.
     */
    private void shareOnWhatsapp() {
        mHolder.mBtnWhatsappShare.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icn_whatsapp_pressed));
        mHolder.mBtnWhatsappShare.setClickable(false);
        mRequestQueue.add(new AddWhatsappShareForPost(getCurrentPost().getPostId(), new Response.Listener<Integer>() {
            @Override
            public void onResponse(Integer share) {
                // The message puts the Twitter message text, the title and the link on separate
                // lines.
                String whatsAppSharingMessage = getResources().getString(R.string.show_news_twitter_message) + "\n" + getCurrentPost().getTitle() + "\n" + getCurrentPost().getLink();

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, whatsAppSharingMessage);
                sendIntent.setType("text/plain");

                final ResolveInfo info = getResolveInfo(WHATSAPP_PACKAGE_NAME, sendIntent);
                // The share is stored and counted locally only when a WhatsApp activity resolves.
                // setClassName targets that exact activity instead of showing a chooser.
                if (info != null) {
                    Storage.savedWhatsAppSharedPost(getContext(), getCurrentPost().getPostId());
                    sendIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                    startActivity(sendIntent);
                    getCurrentPost().setWhatsAppShareCount(getCurrentPost().getWhatsAppShareCount() + 1);
                    setButtonStates();
                    setCounters();
                } else {
                    // When WhatsApp is missing, setButtonStates puts back the icon recorded in
                    // Storage, which is unpressed unless the post was shared before.
                    Toast.makeText(getContext(), getResources().getString(R.string.whatsapp_not_installed_error), Toast.LENGTH_LONG).show();
                    setButtonStates();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error instanceof NoConnectionError) {
                    Toast.makeText(getContext(), getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                }
                // The error path redraws from Storage and the Post, undoing the pressed icon shown
                // at click time if no share was stored.
                setButtonStates();
                setCounters();
            }
        })).setTag(this);
    }

    /**
     * Stores the share and bumps the local count as soon as the server answers, before any Twitter
     * screen opens.
     */
    private void shareOnTwitter() {
        mHolder.mBtnTwitterShare.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_twitter_pressed));
        mHolder.mBtnTwitterShare.setClickable(false);
        mRequestQueue.add(new AddTwitterShareForPostRequest(getCurrentPost().getPostId(), new Response.Listener<Integer>() {
            @Override
            public void onResponse(Integer share) {
                Storage.savedTwitterSharedPost(getContext(), getCurrentPost().getPostId());
                getCurrentPost().setTwitterShareCount(getCurrentPost().getTwitterShareCount() + 1);
                setButtonStates();
                setCounters();

                Intent twitterIntent = new Intent(Intent.ACTION_SEND);
                String sharingMessage = getResources().getString(R.string.show_news_twitter_message) + " " + getCurrentPost().getLink();
                twitterIntent.putExtra(Intent.EXTRA_TEXT, sharingMessage);
                twitterIntent.setType("text/plain");

                //find if the twitter app is located on the device.
                final ResolveInfo info = getResolveInfo(TWITTER_PACKAGE_NAME, twitterIntent);
                // If the Twitter app resolves, the intent is sent straight to its activity.
                // Otherwise a web URL is built from the api_twitter_prefix resource plus the
                // encoded message.
                if (info != null) {
                    twitterIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                    startActivity(twitterIntent);
                } else {
                    Intent webIntent = new Intent();
                    webIntent.putExtra(Intent.EXTRA_TEXT, sharingMessage);
                    webIntent.setAction(Intent.ACTION_VIEW);
                    //setting up the twitter api uri so it will open the page of twitter in a web browser
                    webIntent.setData(Uri.parse(getResources().getString(R.string.api_twitter_prefix) + urlEncode(sharingMessage)));
                    startActivity(webIntent);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error instanceof NoConnectionError) {
                    Toast.makeText(getContext(), getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                }
                setButtonStates();
            }
        })).setTag(this);
    }

    /**
     * Marks the share and bumps the count when the server answers, then opens the Facebook share
     * dialog for the post link.
     */
    private void shareOnFacebook() {
        mHolder.mBtnFacebookShare.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_fb_pressed));
        mHolder.mBtnFacebookShare.setClickable(false);
        mRequestQueue.add(new AddFacebookShareForPostRequest(getCurrentPost().getPostId(), new Response.Listener<Integer>() {
            @Override
            public void onResponse(Integer response) {
                Storage.savedFacebookSharedPost(getActivity(), getCurrentPost().getPostId());

                getCurrentPost().setFbShareCount(getCurrentPost().getFbShareCount() + 1);
                setButtonStates();
                setCounters();

                // The content description is the post's HTML converted to plain text through
                // Html.fromHtml and String.valueOf.
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(getCurrentPost().getLink()))
                        .setContentTitle(getCurrentPost().getTitle())
                        .setContentDescription(String.valueOf(Html.fromHtml(getCurrentPost().getContent())))
                        .build();
                ShareDialog.show(getActivity(), content);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error instanceof NoConnectionError) {
                    Toast.makeText(getContext(), getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                }

                setButtonStates();
            }
        })).setTag(this);
    }

    /**
     * Both vote buttons are disabled while the request runs, so the user cannot send a like and a
     * dislike at the same time.
     */
    private void addDislikeToPost() {
        mHolder.mBtnDislike.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_dislike_pressed));
        mHolder.mBtnLike.setClickable(false);
        mHolder.mBtnDislike.setClickable(false);
        mRequestQueue.add(new AddDislikeForPostRequest(getCurrentPost().getPostId(), new Response.Listener<Integer>() {
            @Override
            public void onResponse(Integer dislikeCount) {
                // After the id is saved, setButtonStates leaves both vote buttons unclickable, as
                // traced in that method.
                Storage.saveDislikedPostId(getContext(), getCurrentPost().getPostId());
                getCurrentPost().setDislikeCount(getCurrentPost().getDislikeCount() + 1);
                setButtonStates();
                setCounters();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error instanceof NoConnectionError) {
                    Toast.makeText(getContext(), getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                }
                // If no vote is stored, setButtonStates makes both vote buttons clickable again
                // and restores the unpressed dislike icon.
                setButtonStates();
            }
        })).setTag(this);
    }

    /**
     * Unlike the dislike request, this request also sends the user id read from Storage. The
     * success and error paths otherwise mirror addDislikeToPost.
     */
    private void addLikeToPost() {
        mHolder.mBtnLike.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_like_pressed));
        mHolder.mBtnLike.setClickable(false);
        mHolder.mBtnDislike.setClickable(false);
        // The application context is used for the user id lookup.
        int userId = Storage.getUserID(getActivity().getApplicationContext());

        mRequestQueue.add(new AddLikeForPostRequest(getCurrentPost().getPostId(), userId, new Response.Listener<Integer>() {
            @Override
            public void onResponse(Integer likeCount) {
                Storage.saveLikedPostId(getContext(), getCurrentPost().getPostId());
                getCurrentPost().setLikeCount(getCurrentPost().getLikeCount() + 1);
                setButtonStates();
                setCounters();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error instanceof NoConnectionError) {
                    Toast.makeText(getContext(), getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                }
                setButtonStates();
            }
        })).setTag(this);
    }

    /**
     * Redraws from Storage and the Post, so flags and counts that changed while another screen was
     * on top are shown again.
     */
    @Override
    public void onResume() {
        super.onResume();
        setButtonStates();
        setCounters();
    }

    @Override
    public void onDestroy() {
        // The like and share answers need the fragment attached, so they are dropped when it goes.
        mRequestQueue.cancelAll(this);
        // The tag matches setTag(this) in the action methods. The comment preload uses
        // GetCommentsRequest's own tag, so it is not cancelled here.
        super.onDestroy();
    }

    /**
     * Holds the view references found in initViews, plus the toolbar comment counter set in
     * onCreateOptionsMenu. A new Holder is created each time the view is built.
     */
    private class Holder {
        TextView mTitleTextView;
        TextView mAuthorTextView;
        TextView mDateTextView;
        TextView mReactiesTextView;
        TextView mContentTextView;
        TextView mLikeCountTextView;
        TextView mDisLikeCountTextView;
        TextView mShowNewsCommentCountTextView;
        TextView mFaceBookShareCountTextView;
        TextView mTwitterShareCountTextView;
        TextView mGooglePlusCountTextView;
        TextView mWhatsAppShareCountTextView;

        NetworkImageView mNewsImage;
        TextView mToolbarCommentsCount;

        ImageButton mBtnLike;
        ImageButton mBtnDislike;
        ImageButton mBtnFacebookShare;
        ImageButton mBtnTwitterShare;
        ImageButton mBtnGooglePlusShare;
        ImageButton mBtnShowComments;
        ImageButton mBtnWhatsappShare;
        ImageButton mBtnPinterestShare;

        TextView mTimeTextView;
        LinearLayout mBannerLayout;
    }

    /**
     * Handles the comment preload answer by storing the list on the current post. A non-empty list
     * then makes preLoadComments skip the next request.
     */
    private class GetCommentsListener implements Response.Listener<ArrayList<Comment>>, Response.ErrorListener {

        @Override
        public void onResponse(ArrayList<Comment> response) {
            getCurrentPost().setComments(response);
        }

        @Override
        public void onErrorResponse(VolleyError error) {

        }
    }
}
