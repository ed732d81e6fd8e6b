/*
 * Drives the news list of MainActivity under Robolectric against the backend test server and
 * checks what the list shows and does. It covers the first page's rows, date headers, showcase row
 * and ad rows, loading further pages on scroll, pull-to-refresh, offline failure, and the tablet
 * layout's separate post and comment click areas. Most tests begin with start(), which builds the
 * activity, waits until PostManager holds the first ten posts, and keeps the activity, the library
 * list view and its inner RecyclerView in fields. Post counts are read from the shared PostManager
 * rather than from the adapter, because the adapter count also includes ad and load-more rows.
 */
package my.ajax.com;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.marshalchen.ultimaterecyclerview.AdmobAdapter;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerviewViewHolder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import my.ajax.com.activities.MainActivity;
import my.ajax.com.activities.PostActivity;
import my.ajax.com.adapters.NewsAdapter;
import my.ajax.com.fragments.AboutFragment;
import my.ajax.com.fragments.CommentFragment;
import my.ajax.com.fragments.NewsListFragment;
import my.ajax.com.managers.PostManager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NewsListTest extends BackendTestCase {

    /**
     * The activity under test; set by start(), or directly by the offline test, which starts it
     * with the server already stopped.
     */
    private MainActivity a;
    private UltimateRecyclerView list;
    /**
     * The UltimateRecyclerView's own RecyclerView; child views and adapter positions are read from
     * it.
     */
    private RecyclerView rv;

    private void start() throws Exception {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Page 0 holds ten posts, and the views are looked up only after that page has landed, so
        // the row assertions see real data.
        idleUntil("page 0", () -> PostManager.getInstance().getItemCount() == 10);
        list = (UltimateRecyclerView) a.findViewById(R.id.news_list_view);
        rv = list.mRecyclerView;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Expected titles come from the server's post record, so the assertions compare against the
     * backend's data rather than a copied literal.
     */
    private String title(int postId) {
        return server.post(postId).get("title").getAsString();
    }

    /**
     * Counts posts only, without the ad and load-more rows that the adapter adds.
     */
    private int posts() {
        return PostManager.getInstance().getItemCount();
    }

    private void refresh() throws Exception {
        // SwipeRefreshLayout offers no public way to fire its listener, so the private mListener
        // field is read by reflection and called directly.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        // Putting the spinner into the refreshing state first mirrors a real pull, so the later
        // isRefreshing() checks show that the code itself turned it off.
        list.mSwipeRefreshLayout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(list.mSwipeRefreshLayout)).onRefresh();
    }

    @Test
    public void pageZeroWithDateHeadersShowcaseAndAdRows() throws Exception {
        start();
        NewsAdapter adapter = (NewsAdapter) rv.getAdapter();
        // The first posts request asked for page 0.
        assertEquals(0, server.calls("getPostsFbTwitter").get(0).get("page").getAsInt());
        // 10 posts, an ad row after the eighth, the load-more row
        assertEquals(12, adapter.getItemCount());
        // Eight posts fill positions 0 to 7 and the ad takes position 8, so post index 8 moves
        // down to adapter position 9.
        assertEquals(AdmobAdapter.VIEW_TYPE_ADVIEW, adapter.getItemViewType(8));
        // One id per adapter position, including the ad at position 8, which shares 1312 with
        // positions 6 and 7; consecutive equal ids fall under one date header.
        long[] headers = {1612, 1612, 1512, 1512, 1412, 1412, 1312, 1312, 1312, 1212, 1212};
        for (int i = 0; i < headers.length; i++) assertEquals(headers[i], adapter.generateHeaderId(i));
        RecyclerView.ViewHolder header = adapter.onCreateHeaderViewHolder(rv);
        // Position 9 is the first row with id 1212, so its header shows that group's date.
        adapter.onBindHeaderViewHolder(header, 9);
        assertEquals("Saturday 12 December 2026", text(header.itemView, R.id.tv_date_header));

        // Child 0 is the showcase row for the newest post, 130, and child 2 is a normal row for
        // post 128 (130, 129, 128 by index).
        View showcase = rv.getChildAt(0), row = rv.getChildAt(2);
        assertTrue(showcase.findViewById(R.id.showcase_item).isShown());
        assertFalse(showcase.findViewById(R.id.default_item).isShown());
        assertEquals(title(130), text(showcase, R.id.showcase_title));
        assertFalse(row.findViewById(R.id.showcase_item).isShown());
        // On the phone layout the comment box is hidden; the tablet test asserts the opposite.
        assertFalse(row.findViewById(R.id.comment_box).isShown());
        assertEquals(title(128), text(row, R.id.news_news_title));
        // Time and comment count are two views, joined with a space for a single comparison.
        assertEquals("19:20 2 reacties", text(row, R.id.news_news_time) + " " + text(row, R.id.news_news_reacties));

        // Scrolling lays out the ad row and the row after it, and idling the main looper lets that
        // layout run before view holders are looked up.
        rv.scrollToPosition(9);
        shadowOf(getMainLooper()).idle();
        assertTrue(rv.findViewHolderForAdapterPosition(8).itemView instanceof AdView);
        // The tapped row sits at adapter position 9 but carries post_position 8, because the ad
        // row is not counted as a post.
        rv.findViewHolderForAdapterPosition(9).itemView.performClick();
        Intent post = shadowOf(a).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(8, post.getIntExtra("post_position", -1));
    }

    @Test
    public void loadMorePageByPageThenRefresh() throws Exception {
        start();
        // Each scroll to the last adapter position triggers one more page request, so page n is
        // the (n+1)th recorded call.
        for (int page = 1; page <= 3; page++) {
            rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
            waitForCalls("getPostsFbTwitter", page + 1);
            // The server holds thirty posts, so the expected counts after pages 1, 2 and 3 are 20,
            // 30 and 30: the third page adds nothing.
            final int expected = Math.min(30, 10 * (page + 1));
            idleUntil("page " + page, () -> posts() == expected);
            assertEquals(page, server.calls("getPostsFbTwitter").get(page).get("page").getAsInt());
        }
        // Thirty posts plus four rows that are not posts (ad and load-more rows).
        assertEquals(34, rv.getAdapter().getItemCount());
        // The last loaded post, index 29, has id 101, counting down from 130 at index 0.
        assertEquals(101, PostManager.getInstance().getPost(29).getPostId());
        assertEquals(112, ((NewsAdapter) rv.getAdapter()).generateHeaderId(32));

        // A refresh asks for page 0 again, as the fifth call, and replaces the thirty posts with
        // ten.
        refresh();
        waitForCalls("getPostsFbTwitter", 5);
        idleUntil("refreshed", () -> posts() == 10);
        assertEquals(0, server.calls("getPostsFbTwitter").get(4).get("page").getAsInt());
        assertFalse(list.mSwipeRefreshLayout.isRefreshing());
        assertEquals(130, PostManager.getInstance().getPost(0).getPostId());
        assertEquals(12, rv.getAdapter().getItemCount());

        // With the server stopped the refresh fails: a toast appears, the spinner stops, and the
        // ten posts already held are kept.
        server.stop();
        refresh();
        idleUntil("toast", () -> "Geen internetverbinding".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(list.mSwipeRefreshLayout.isRefreshing());
        assertEquals(10, posts());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void scrollingBackOverAdRowsAfterLoadMore() throws Exception {
        start();
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        idleUntil("page 1", () -> posts() == 20);
        NewsAdapter adapter = (NewsAdapter) rv.getAdapter();
        // Scrolling back and forth between position 13 and the top makes the RecyclerView recycle
        // and rebind holders, ad rows included.
        for (int position : new int[]{13, 0, 13, 0, 13}) {
            rv.scrollToPosition(position);
            shadowOf(getMainLooper()).idle();
        }
        // Set.add returns false if two on-screen ad positions are backed by the same AdView, which
        // fails the assertion.
        Set<View> ads = new HashSet<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = rv.getChildViewHolder(rv.getChildAt(i));
            int position = holder.getAdapterPosition();
            if (adapter.getItemViewType(position) == AdmobAdapter.VIEW_TYPE_ADVIEW) {
                assertTrue(holder.itemView instanceof AdView);
                assertTrue(ads.add(holder.itemView));
            } else if (adapter.getItemViewType(position) == AdmobAdapter.VIEW_TYPE_NORMAL) {
                // After rebinding, each normal row must show the title of the post at its own
                // position, so the ad rows have not shifted the post indices.
                assertEquals(adapter.getItem(position).getTitle(), text(holder.itemView, R.id.news_news_title));
            }
        }
        // Ensures that at least one ad row was on screen, so the ad checks above actually ran.
        assertFalse(ads.isEmpty());
    }

    @Test
    public void offlineFirstPageHidesTheSpinnerAndLeavingDropsTheAnswer() throws Exception {
        server.stop();
        // The activity is built with the server already down, so the very first page request
        // fails.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil("toast", () -> "Geen internetverbinding".equals(ShadowToast.getTextOfLatestToast()));
        // The progress bar must be hidden after the failure rather than left spinning.
        assertEquals(View.GONE, a.findViewById(R.id.progressBar).getVisibility());
        // Switches from the news list to the About section, then waits until SectionsTest reports
        // no request still busy, so the test does not end while the failed request is still in
        // flight.
        SectionsTest.leave(a, new NewsListFragment(), new AboutFragment());
        idleUntil("requests end", () -> !SectionsTest.busy());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletRowsOpenThePostWithOrWithoutComments() throws Exception {
        start();
        // On the tablet layout, child 1 at adapter position 1 is already a normal row, and its
        // comment box is visible.
        View showcase = rv.getChildAt(0), row = rv.getChildAt(1);
        assertEquals("18:30 5 reacties", text(showcase, R.id.showcase_time) + " " + text(showcase, R.id.showcase_reacties));
        assertTrue(row.findViewById(R.id.comment_box).isShown());
        // Tapping the row itself starts nothing; only its post_box or its comment_box opens the
        // post.
        row.performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        row.findViewById(R.id.post_box).performClick();
        Intent post = shadowOf(a).getNextStartedActivity();
        assertEquals(1, post.getIntExtra("post_position", -1));
        // post_box opens the post without comments, and comment_box opens the same post_position
        // with show_comments set.
        assertFalse(post.getBooleanExtra("show_comments", false));
        row.findViewById(R.id.comment_box).performClick();
        post = shadowOf(a).getNextStartedActivity();
        assertEquals(1, post.getIntExtra("post_position", -1));
        assertTrue(post.getBooleanExtra("show_comments", false));

        // Starting PostActivity from the comment intent must put a CommentFragment into the
        // container, with its arguments carrying the same post position.
        final PostActivity p = Robolectric.buildActivity(PostActivity.class, post).setup().get();
        idleUntil("comments", () -> p.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CommentFragment);
        assertEquals(1, p.getSupportFragmentManager().findFragmentById(R.id.container).getArguments().getInt("post_position"));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletRowReboundToAPostWithoutCommentsShowsNoLastComment() throws Exception {
        start();
        NewsAdapter adapter = (NewsAdapter) rv.getAdapter();
        // position 2 is post 128, whose last comment has an author; position 3 is post 127 without comments
        assertEquals(128, adapter.getItem(2).getPostId());
        // Post 127's last comment object exists but has no author.
        assertNull(adapter.getItem(3).getLastComment().getAuthor());
        // A holder is created directly, outside the RecyclerView, so both binds below write into
        // exactly the same views.
        UltimateRecyclerviewViewHolder holder = adapter.onCreateViewHolder(rv, AdmobAdapter.VIEW_TYPE_NORMAL);
        adapter.onBindViewHolder(holder, 2);
        View row = holder.itemView;
        assertFalse(text(row, R.id.news_last_comment_author).isEmpty());
        assertFalse(text(row, R.id.news_last_comment_content).isEmpty());

        // Rebinding the same holder to the post without comments must clear the author, content
        // and date that were left over from post 128.
        adapter.onBindViewHolder(holder, 3);
        assertEquals(adapter.getItem(3).getTitle(), text(row, R.id.news_news_title));
        assertEquals("", text(row, R.id.news_last_comment_author));
        assertEquals("", text(row, R.id.news_last_comment_content));
        assertEquals("", text(row, R.id.news_last_comment_date));
    }
}
