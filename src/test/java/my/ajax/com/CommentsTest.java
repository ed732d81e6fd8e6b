/*
 * Drives the post screen and its comment list against the in-process backend that BackendTestCase
 * starts. Posts are loaded into PostManager through the app's own queue, and PostActivity is
 * started at a position. The comments fragment is then reached by the page button, the toolbar
 * action or the tablet intent. The static helpers find the visible page, wait until the comments
 * fragment shows a list of an exact length, reach rows by scrolling first, and pull to refresh.
 * Failure tests stop the server, then count "ERROR loading" lines under REQUEST_COMMENT and the
 * comment loads still queued. All helpers rely on the queue and PostManager that setup resets
 * before each test.
 */
package my.ajax.com;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import my.ajax.com.activities.MainActivity;
import my.ajax.com.activities.PostActivity;
import my.ajax.com.activities.WebViewActivity;
import my.ajax.com.fragments.CommentFragment;
import my.ajax.com.fragments.ShowNewsFragment;
import my.ajax.com.managers.PostManager;
import my.ajax.com.models.Post;
import my.ajax.com.network.RequestQueueProvider;
import my.ajax.com.network.requests.GetCommentsRequest;
import my.ajax.com.network.requests.GetPostsRequest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class CommentsTest extends BackendTestCase {

    /**
     * The provider is asked every time because the base class replaces its instance around each
     * test, so a queue kept between tests would be a stopped one.
     */
    static RequestQueue queue() {
        return RequestQueueProvider.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue();
    }

    /** Loads page 0 as the news list does, then opens the post as NewsListFragment does. */
    static PostActivity openPost(int position) throws Exception {
        loadPosts();
        return startPost(position);
    }

    static void loadPosts() throws Exception {
        // The error handler is empty, so a failed page load shows up only as idleUntil timing out
        // after ten seconds.
        queue().add(new GetPostsRequest(0, r -> PostManager.getInstance().setPosts(r), e -> { }));
        idleUntil("posts", () -> PostManager.getInstance().getItemCount() > 0);
    }

    static PostActivity startPost(int position) {
        // Only the position is passed, so PostActivity looks the post up in PostManager; loadPosts
        // must have run first or that position holds no post.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostActivity.class).putExtra("post_position", position);
        return Robolectric.buildActivity(PostActivity.class, intent).setup().get();
    }

    /** The page of the post shown, as the pager shows it. */
    static View page(PostActivity activity) {
        // The pager can keep neighbouring ShowNewsFragment pages attached at the same time; the
        // user-visible hint picks the one on screen.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof ShowNewsFragment && f.getUserVisibleHint()) return f.getView();
        throw new AssertionError("no post page");
    }

    static CommentFragment comments(PostActivity activity, int count) throws Exception {
        // A one-element array lets the lambda hand the found fragment back out, since a lambda can
        // only capture effectively final locals.
        Fragment[] f = new Fragment[1];
        // All three must hold at once: the container holds the comments fragment, its list is
        // shown, and the adapter count equals count exactly, so a count of 0 waits for an empty
        // list rather than any list.
        idleUntil("comments", () -> (f[0] = activity.getSupportFragmentManager().findFragmentById(R.id.container)) instanceof CommentFragment
                && f[0].getView().findViewById(R.id.comments_list_view).isShown() && list(f[0]).getAdapter().getItemCount() == count);
        return (CommentFragment) f[0];
    }

    /** Clicks the post's comments button and waits for the comments. */
    static CommentFragment openComments(PostActivity activity, int count) throws Exception {
        page(activity).findViewById(R.id.show_news_btn_comments).performClick();
        return comments(activity, count);
    }

    static RecyclerView list(Fragment fragment) {
        // The inner RecyclerView of the UltimateRecyclerView holds the adapter and the view
        // holders the tests read.
        return ((UltimateRecyclerView) fragment.getView().findViewById(R.id.comments_list_view)).mRecyclerView;
    }

    static View row(Fragment fragment, int position) {
        // Scrolling and then idling lays out the row; for a row off screen,
        // findViewHolderForAdapterPosition would otherwise return null and itemView would throw.
        list(fragment).scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list(fragment).findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String levels(Post post) {
        // Builds "id:level" pairs separated by spaces; comments 1001 at level 0 and 1002 at level
        // 1 give "1001:0 1002:1", and trim drops the trailing space.
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < post.getCommentsListSize(); i++)
            s.append(post.getComment(i).getCommentId()).append(':').append(post.getComment(i).getLevel()).append(' ');
        return s.toString().trim();
    }

    @Test
    public void postButtonOpensTheCommentsInThreadOrderWithLevels() throws Exception {
        PostActivity activity = openPost(0);
        CommentFragment fragment = openComments(activity, 5);

        Post post = PostManager.getInstance().getPost(0);
        // 1005 comes before 1004 here, so the list follows each reply's thread rather than sorting
        // by id.
        assertEquals("1001:0 1002:1 1003:2 1005:1 1004:0", levels(post));
        assertEquals("Reacties", text(activity, R.id.toolbar_title));
        assertEquals(post.getTitle(), text(fragment.getView(), R.id.show_comment_news_title));
        View third = row(fragment, 2);
        assertEquals(server.comments(130).get(2).get("content").getAsString(), text(third, R.id.comment_content));
        // One indent is 16 dp in pixels; at density 1.5 that is 24 px, so the level-2 row must be
        // padded 48 px more than the level-0 row.
        int indent = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        assertEquals(row(fragment, 0).getPaddingLeft() + 2 * indent, third.getPaddingLeft());
    }

    @Test
    public void toolbarCommentActionOpensCommentsAndBackReturnsToThePost() throws Exception {
        PostActivity activity = openPost(1);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        View action = toolbar.getMenu().findItem(R.id.comments).getActionView();
        // Post 1 has no comments, so the counter reads "0" and the test waits for an empty list.
        assertEquals("0", text(action, R.id.comment_counter_optionitem));
        action.performClick();
        CommentFragment fragment = comments(activity, 0);
        assertEquals("Reacties", text(activity, R.id.toolbar_title));

        // Back must pop only the comments fragment: the activity stays open and gets the post
        // title and the comments menu item back.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fragment.isAdded());
        assertFalse(activity.isFinishing());
        assertEquals("Nieuws", text(activity, R.id.toolbar_title));
        assertNotNull(toolbar.getMenu().findItem(R.id.comments));
    }

    /**
     * The sw600dp qualifier selects the tablet resources, in which each news row has a comment
     * box.
     */
    @Config(qualifiers = "sw600dp")
    @Test
    public void tabletCommentBoxOpensThePostWithItsComments() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView news = ((UltimateRecyclerView) main.findViewById(R.id.news_list_view)).mRecyclerView;
        // MainActivity loads page 0 by itself, and ten posts mark that the page has arrived.
        idleUntil("page 0", () -> PostManager.getInstance().getItemCount() == 10);
        news.scrollToPosition(2);
        shadowOf(Looper.getMainLooper()).idle();
        news.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.comment_box).performClick();
        // Under Robolectric the click only records the intent, so the test builds PostActivity
        // from that intent itself.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("show_comments", false));
        assertEquals(2, intent.getIntExtra("post_position", -1));
        PostActivity activity = Robolectric.buildActivity(PostActivity.class, intent).setup().get();
        // The show_comments extra opens the comments without any click on the page.
        CommentFragment fragment = comments(activity, 2);
        assertEquals(PostManager.getInstance().getPost(2).getTitle(), text(fragment.getView(), R.id.show_comment_news_title));
        assertEquals("1006:0 1007:1", levels(PostManager.getInstance().getPost(2)));
    }

    @Test
    public void pullToRefreshLoadsTheCommentsAgain() throws Exception {
        PostActivity activity = openPost(0);
        CommentFragment fragment = openComments(activity, 5);
        Post post = PostManager.getInstance().getPost(0);
        // Damages the loaded comments by dropping the fifth and flattening one level, so the
        // checks after the refresh prove that list and levels were rebuilt from the server.
        post.getComments().remove(4);
        post.getComment(1).setLevel(0);

        refresh(fragment);

        assertEquals("1001:0 1002:1 1003:2 1005:1 1004:0", levels(post));
        assertEquals(5, list(fragment).getAdapter().getItemCount());
    }

    /** Pulls the list down as the swipe layout does: spinner on, then its listener. */
    static void refresh(Fragment fragment) throws Exception {
        SwipeRefreshLayout swipe = ((UltimateRecyclerView) fragment.getView().findViewById(R.id.comments_list_view)).mSwipeRefreshLayout;
        // The gesture is not simulated: the spinner is turned on and the layout's private listener
        // is called through reflection.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // Waits until the spinner is off again, which marks the end of the load.
        idleUntil("refresh", () -> !swipe.isRefreshing());
    }

    @Test
    public void loadIsRetriedTwiceThenHandedToTheErrorHandler() throws Exception {
        loadPosts();
        // With the posts loaded and the server stopped, opening the post starts comment loads that
        // fail.
        server.stop();
        PostActivity activity = startPost(0);
        // Waits for those first loads to leave the queue; clearing the log then keeps their
        // failures out of the count below.
        idleUntil("preloads to fail", () -> pendingCommentLoads() == 0);
        ShadowLog.clear();
        page(activity).findViewById(R.id.show_news_btn_comments).performClick();
        // Three failures are the first try plus two retries.
        idleUntil("three failures", () -> failures() == 3);

        assertEquals(0, pendingCommentLoads());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aLoadThatFailsForGoodShowsTheListInsteadOfTheLoader() throws Exception {
        PostActivity activity = openPost(1);
        server.stop();
        page(activity).findViewById(R.id.show_news_btn_comments).performClick();
        // After the final failure the progress view is gone and the list is shown, because
        // comments() waits until the list is visible.
        assertEquals(View.GONE, comments(activity, 0).getView().findViewById(R.id.progressView).getVisibility());
    }

    @Test
    public void aLoadThatSucceedsGivesTheNextLoadItsRetriesAgain() throws Exception {
        PostActivity activity = openPost(0);
        CommentFragment fragment = openComments(activity, 5);
        // The second round expects three failures again after the successful refresh between the
        // rounds.
        for (int round = 1; round <= 2; round++) {
            server.stop();
            ShadowLog.clear();
            refresh(fragment);
            idleUntil("three failures in round " + round, () -> failures() == 3);
            // Points the app at the restarted server before the refresh that must succeed.
            System.setProperty(RequestQueueProvider.BACKEND_URL_PROPERTY, server.start().baseUrl());
            refresh(fragment);
        }
    }

    /** Counts the comment loads still in the queue (the filter cancels none). */
    static int pendingCommentLoads() {
        int[] n = {0};
        // cancelAll runs the filter on every queued request; the filter counts comment loads, and
        // ++n[0] < 0 is false for every count from 1 up, so nothing is cancelled.
        queue().cancelAll(r -> r instanceof GetCommentsRequest && ++n[0] < 0);
        return n[0];
    }

    static long failures() {
        // Only lines logged since the last ShadowLog.clear count, which is why the tests clear the
        // log before each failing load.
        return ShadowLog.getLogsForTag("REQUEST_COMMENT").stream().filter(l -> l.msg.startsWith("ERROR loading")).count();
    }

    @Test
    public void shareItemAndLinksInCommentsLeaveTheApp() throws Exception {
        PostActivity activity = openPost(0);
        Post post = PostManager.getInstance().getPost(0);
        // Waits for the preload so that the first comment exists before its content is replaced
        // with a link.
        idleUntil("preloaded comments", () -> post.getCommentsListSize() == 5);
        post.getComment(0).setContent("https://club-portal.example/verslag/");
        CommentFragment fragment = openComments(activity, 5);

        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.share, 0);
        // Sharing goes through a chooser; the send intent itself is carried in the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Gelezen in de Fanzone-app: " + post.getLink(), share.getStringExtra(Intent.EXTRA_TEXT));

        TextView content = (TextView) row(fragment, 0).findViewById(R.id.comment_content);
        long now = SystemClock.uptimeMillis();
        // Two pixels inside the padded text area is the first character, which belongs to the
        // link, so the tap opens it.
        float x = content.getTotalPaddingLeft() + 2, y = content.getTotalPaddingTop() + 2;
        content.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://club-portal.example/verslag/", web.getStringExtra("WEB_URL"));
    }

    /**
     * Looks in the whole activity, for views such as the toolbar title that lie outside any
     * fragment.
     */
    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
