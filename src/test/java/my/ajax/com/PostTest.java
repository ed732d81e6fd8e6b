/*
 * Exercises PostActivity as it is opened from the news list. It covers the content and counters
 * shown for a post, paging in more posts near the end, content links to WebViewActivity, like and
 * dislike with their locking and failure handling, and each share button with its counter, the
 * intent it starts, and the analytics hits it sends. open() builds MainActivity, waits for page 0,
 * taps a row, stops the main activity, and builds PostActivity from the intent that the tap
 * started, so both activities read the same PostManager posts. page() finds the pager's visible
 * fragment, swipe() moves the pager and returns that page's view, and hits() filters the tracker's
 * recorded hits.
 */
package my.ajax.com;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import my.ajax.com.activities.MainActivity;
import my.ajax.com.activities.PostActivity;
import my.ajax.com.activities.WebViewActivity;
import my.ajax.com.application.AjaxApplication;
import my.ajax.com.fragments.NewsListFragment;
import my.ajax.com.managers.PostManager;
import my.ajax.com.network.RequestQueueProvider;
import my.ajax.com.network.requests.GetPostsRequest;
import my.ajax.com.utils.CustomLinkMovementMethod;
import my.ajax.com.utils.Storage;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PostTest extends BackendTestCase {

    /**
     * The text put in front of the post link in Twitter and chooser share messages.
     */
    private static final String MESSAGE = "Gelezen in de Fanzone-app: ";
    /**
     * Kept so that the main activity can be stopped while the post is open and restarted later.
     */
    private ActivityController<MainActivity> main;
    private MainActivity a;
    private PostActivity p;
    private ViewPager pager;

    /** Starts the news list, taps the row at the adapter position and starts the PostActivity it asks for. */
    private View open(int row) throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        a = main.get();
        idleUntil("page 0", () -> PostManager.getInstance().getItemCount() == 10);
        RecyclerView rv = ((UltimateRecyclerView) a.findViewById(R.id.news_list_view)).mRecyclerView;
        // Scrolling first makes sure the tapped position has a laid-out view holder.
        rv.scrollToPosition(row);
        shadowOf(getMainLooper()).idle();
        rv.findViewHolderForAdapterPosition(row).itemView.performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        // Pausing and stopping MainActivity mirrors it going to the background when PostActivity
        // starts.
        main.pause().stop();
        p = Robolectric.buildActivity(PostActivity.class, intent).setup().get();
        pager = (ViewPager) p.findViewById(R.id.show_news_pager);
        return page();
    }

    private View page() {
        // Returns the view of the first fragment whose user-visible hint is set, or null if there
        // is none.
        for (Fragment f : p.getSupportFragmentManager().getFragments()) if (f.getUserVisibleHint()) return f.getView();
        return null;
    }

    private View swipe(int position) {
        pager.setCurrentItem(position);
        // Idling lets the pager create the page and set its visible hint before it is looked up.
        shadowOf(getMainLooper()).idle();
        return page();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private String count(int postId, String counter) {
        return server.post(postId).get(counter).getAsString();
    }

    /**
     * Waits until the view shows the expected value, because counters update only after a network
     * answer arrives.
     */
    private void shows(final View v, final int id, final String value) throws Exception {
        idleUntil(value, () -> value.equals(text(v, id)));
    }

    private List<String> hits(String key, String category) {
        List<String> out = new ArrayList<>();
        // Keeps hits whose event category (&ec) or hit type (&t) matches, and returns the
        // requested parameter, such as the &ea action or the &cd screen name.
        for (Map<String, String> hit : ((AjaxApplication) a.getApplication()).getDefaultTracker().getHits()) {
            if (category.equals(hit.get("&ec")) || category.equals(hit.get("&t"))) out.add(hit.get(key));
        }
        return out;
    }

    @Test
    public void tappedRowOpensItsPostAndNextPageLoadsNearTheEnd() throws Exception {
        View v = open(10); // past the ad row: post index 9
        // The pager index is the post index, 9, not the adapter position 10.
        assertEquals(9, pager.getCurrentItem());
        assertEquals(server.post(121).get("title").getAsString(), text(v, R.id.show_news_news_title));
        assertEquals("Door Redactie", text(v, R.id.show_news_author));
        // Date and time are separate views, joined with a space for one comparison.
        assertEquals("Saturday 12 December om 13:25", text(v, R.id.show_news_news_date) + " " + text(v, R.id.show_news_news_time));
        assertEquals(server.post(121).get("content").getAsString().replace("\r\n", "\n"), text(v, R.id.tv_news_content).trim());
        // The ids follow the digits of the expected string: reacties, likes, dislikes, comment
        // button, Facebook, Twitter, WhatsApp.
        int[] ids = {R.id.show_news_news_reacties, R.id.tv_like_count, R.id.tv_dislike_count, R.id.show_news_btn_comment_count,
                R.id.tv_fb_share_count, R.id.tv_twitter_share_count, R.id.tv_whatsapp_count};
        StringBuilder counters = new StringBuilder();
        for (int id : ids) counters.append(text(v, id)).append(' ');
        assertEquals("3 2 5 3 1 0 0 ", counters.toString());
        // The banner is the third child of the pager's grandparent, and its first child must be an
        // AdView.
        ViewGroup banner = (ViewGroup) ((ViewGroup) pager.getParent().getParent()).getChildAt(2);
        assertEquals(R.id.unibetBottom, banner.getId());
        assertTrue(banner.getChildAt(0) instanceof AdView);
        // The first view_article event has the post link as its action.
        assertEquals(server.post(121).get("link").getAsString(), hits("&ea", "view_article").get(0));

        // Opening post 9 of 10 asks for page 1; the pager then grows to 20 pages, with post 120 at
        // index 10.
        waitForCalls("getPostsFbTwitter", 2);
        assertEquals(1, server.calls("getPostsFbTwitter").get(1).get("page").getAsInt());
        idleUntil("page 1", () -> pager.getAdapter().getCount() == 20);
        assertEquals(120, PostManager.getInstance().getPost(10).getPostId());
        // The open post's comments also load, and there are three, matching its reacties counter.
        idleUntil("comments", () -> PostManager.getInstance().getPost(9).getCommentsListSize() == 3);
    }

    @Test
    public void contentLinkOpensWebViewAndBackReturnsToTheList() throws Exception {
        View v = open(0);
        TextView content = (TextView) v.findViewById(R.id.tv_news_content);
        Spanned s = (Spanned) content.getText();
        URLSpan link = s.getSpans(0, s.length(), URLSpan.class)[0];
        // Robolectric's text layout cannot map a touch to a character, so the tap goes straight to the link listener.
        Field f = CustomLinkMovementMethod.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((CustomLinkMovementMethod.OnLinkClickListener) f.get(content.getMovementMethod())).onLinkClick("voorbeschouwing", link.getURL());
        Intent web = shadowOf(p).getNextStartedActivity();
        // The WebViewActivity is built from the started intent to check which URL it loads.
        WebViewActivity w = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        assertEquals("https://club-portal.example/2026/12/trainer-we-willen-het-jaar-goed-afsluiten/",
                shadowOf((WebView) w.findViewById(R.id.webview)).getLastLoadedUrl());

        // leaving while the next page is on its way: that page must not land behind the list's back
        final AtomicBoolean pageEnded = new AtomicBoolean();
        RequestQueueProvider.getInstance(p).getRequestQueue().addRequestFinishedListener(r -> {
            // Marks when the posts page request has finished, so the test can check the list after
            // its answer.
            if ((Object) r instanceof GetPostsRequest) pageEnded.set(true);
        });
        // The pager is moved before leaving, and the page request is still running when the
        // activity finishes.
        pager.setCurrentItem(4);
        p.onBackPressed();
        assertTrue(p.isFinishing());
        idleUntil("page request ended", pageEnded::get);
        // Still ten posts: the answer that arrived after PostActivity finished was not added.
        assertEquals(10, PostManager.getInstance().getItemCount());

        // Brings MainActivity back to the front, as when the user returns from the post.
        main.restart().start().resume();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof NewsListFragment);
        assertEquals("Nieuws", ((TextView) a.findViewById(R.id.toolbar_title)).getText().toString());
        List<String> screens = hits("&cd", "screenview");
        // The last screen view is the news list, and the post screen was recorded before it.
        assertEquals("Nieuwslijst", screens.get(screens.size() - 1));
        assertTrue(screens.contains("Nieuwsbericht"));
        // the interstitial timer fires every four minutes; the stand-in never fills
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(4));
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(4));
        // Two timer periods pass without the main activity finishing.
        assertFalse(a.isFinishing());
    }

    @Test
    public void likeAndDislikeCountLockAndRestoreOnFailure() throws Exception {
        // The saved user id is sent as userId in the like request.
        Storage.saveUserID(RuntimeEnvironment.getApplication(), 1);
        View v = open(1);
        v.findViewById(R.id.btn_like).performClick();
        // Tapping one vote button locks both at once.
        assertFalse(v.findViewById(R.id.btn_like).isClickable() || v.findViewById(R.id.btn_dislike).isClickable());
        waitForCalls("addLikeForPost", 1);
        assertEquals("{\"postId\":129,\"userId\":1}", server.calls("addLikeForPost").get(0).toString());
        // The shown like count follows the server's new value, and PostManager's copy for index 1
        // becomes 6.
        shows(v, R.id.tv_like_count, count(129, "likeCount"));
        assertEquals(6, PostManager.getInstance().getPost(1).getLikeCount());
        assertTrue(Storage.isPostLiked(a, 129));
        // After a successful vote both buttons stay locked.
        assertFalse(v.findViewById(R.id.btn_like).isClickable() || v.findViewById(R.id.btn_dislike).isClickable());

        // Pager index 2 is post 128, where a dislike is sent instead.
        v = swipe(2);
        v.findViewById(R.id.btn_dislike).performClick();
        waitForCalls("addDislikeForPost", 1);
        shows(v, R.id.tv_dislike_count, count(128, "dislikeCount"));
        assertEquals("1", text(v, R.id.tv_dislike_count));
        assertTrue(Storage.isPostDisliked(a, 128));
        assertFalse(v.findViewById(R.id.btn_like).isClickable() || v.findViewById(R.id.btn_dislike).isClickable());
        // Both votes are tracked as Delen events, in the order they were made.
        assertEquals("[Like, Dislike]", hits("&ea", "Delen").toString());

        // With the server down, a like on post 127 fails: the buttons unlock, a toast appears, and
        // neither the count nor the stored liked flag changes.
        server.stop();
        final View failed = swipe(3);
        failed.findViewById(R.id.btn_like).performClick();
        assertFalse(failed.findViewById(R.id.btn_like).isClickable());
        idleUntil("buttons back", () -> failed.findViewById(R.id.btn_like).isClickable());
        assertTrue(failed.findViewById(R.id.btn_dislike).isClickable());
        assertEquals("Geen internetverbinding", ShadowToast.getTextOfLatestToast());
        assertEquals("6", text(failed, R.id.tv_like_count));
        assertFalse(Storage.isPostLiked(a, 127));
    }

    @Test
    public void likeAnsweredAfterSwipingAwayOfflineIsDropped() throws Exception {
        View v = open(1);
        // The like is sent offline and the pager then jumps away from its page; the test passes
        // when the failed answer has been handled and no request is left busy.
        server.stop();
        v.findViewById(R.id.btn_like).performClick();
        pager.setCurrentItem(4, false);
        idleUntil("requests end", () -> !SectionsTest.busy());
    }

    @Test
    public void sharesAreCountedThenOpened() throws Exception {
        // INTERNET is granted before the Facebook share starts FacebookActivity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET");
        final View v = open(2);
        String link = server.post(128).get("link").getAsString();

        // Each share first sends a counting call; the counter then shows the new value, and the
        // share activity starts.
        v.findViewById(R.id.btn_facebook_share).performClick();
        waitForCalls("addFacebookShareForPost", 1);
        shows(v, R.id.tv_fb_share_count, "4");
        assertEquals("4", count(128, "fbShareCount"));
        assertEquals("com.facebook.FacebookActivity", shadowOf(p).getNextStartedActivity().getComponent().getClassName());

        v.findViewById(R.id.btn_twitter_share).performClick();
        waitForCalls("addTwitterShareForPost", 1);
        shows(v, R.id.tv_twitter_share_count, "3");
        // With no Twitter app resolving yet, the share falls back to the web tweet URL with the
        // URL-encoded message.
        Intent web = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(MESSAGE + link, "UTF-8"), web.getDataString());

        // Registers an app for plain-text ACTION_SEND, after which the same button starts that
        // app's composer with the unencoded message.
        ResolveInfo twitter = new ResolveInfo();
        twitter.activityInfo = new ActivityInfo();
        twitter.activityInfo.packageName = "com.twitter.android";
        twitter.activityInfo.name = "com.twitter.android.Composer";
        shadowOf(p.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), twitter);
        v.findViewById(R.id.btn_twitter_share).performClick();
        waitForCalls("addTwitterShareForPost", 2);
        shows(v, R.id.tv_twitter_share_count, "4");
        assertEquals("4", count(128, "twitterShareCount"));
        Intent app = shadowOf(p).getNextStartedActivity();
        assertEquals("com.twitter.android.Composer", app.getComponent().getClassName());
        assertEquals(MESSAGE + link, app.getStringExtra(Intent.EXTRA_TEXT));

        // The WhatsApp share is counted on the server, but only a toast appears and no activity
        // starts.
        v.findViewById(R.id.btn_whatsapp_share).performClick();
        waitForCalls("shareOnWhatsapp", 1);
        idleUntil("toast", () -> "WhatsApp is niet geïnstalleerd".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("2", count(128, "whatsAppShareCount"));
        assertEquals("1", text(v, R.id.tv_whatsapp_count));
        assertNull(shadowOf(p).getNextStartedActivity());

        v.findViewById(R.id.btn_pinterest_share).performClick();
        waitForCalls("shareOnPinterest", 1);
        // A one-element array lets the lambda keep the intent that it polled for.
        final Intent[] pin = new Intent[1];
        idleUntil("pin", () -> (pin[0] = shadowOf(p).getNextStartedActivity()) != null);
        assertEquals("3", count(128, "pinterestShareCount"));
        // The Pinterest URL carries the encoded link, an empty media parameter, and the encoded
        // title.
        assertEquals("https://www.pinterest.com/pin/create/button/?url=" + URLEncoder.encode(link, "UTF-8") + "&media=&description="
                + URLEncoder.encode(server.post(128).get("title").getAsString(), "UTF-8"), pin[0].getDataString());

        ((Toolbar) p.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.share, 0);
        Intent chooser = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MESSAGE + link, share.getStringExtra(Intent.EXTRA_TEXT));
        // One Delen event per counted share, five in all; the menu share adds none.
        assertEquals("[Delen Facebook, Delen Twitter, Delen Twitter, Delen WhatsApp, Delen Pinterest]", hits("&ea", "Delen").toString());
    }
}
