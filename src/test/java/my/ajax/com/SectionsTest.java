/*
 * Walks MainActivity's drawer sections under Robolectric against the server. nav taps a menu item
 * and returns the view of the fragment then in R.id.container. The tests read titles, list rows,
 * loaded WebView URLs and started intents from that view. The field a is set by start and read by
 * nav, title and again, so start must run first in each test. The static helpers busy and leave
 * are also used by SettingsTest, to check that requests left running when a screen is replaced
 * come to an end.
 */
package my.ajax.com;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import my.ajax.com.activities.MainActivity;
import my.ajax.com.activities.WebViewActivity;
import my.ajax.com.adapters.RankingAdapter;
import my.ajax.com.fragments.AboutFragment;
import my.ajax.com.fragments.NewsListFragment;
import my.ajax.com.fragments.StandFragment;
import my.ajax.com.fragments.UserScoreFragment;
import my.ajax.com.models.Ranking;
import my.ajax.com.network.RequestQueueProvider;
import my.ajax.com.utils.Storage;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SectionsTest extends BackendTestCase {
    private MainActivity a;
    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity start() {
        // setup runs create, start, postCreate, resume and visible, so the first fragment is in
        // place when this returns.
        return a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps a drawer entry as NavigationView does: through its menu, to MainActivity's listener. */
    private View nav(int id) {
        NavigationView nv = (NavigationView) a.findViewById(R.id.navigation_view);
        nv.getMenu().performIdentifierAction(id, 0);
        // The listener commits its fragment transaction asynchronously, so the looper is idled
        // before the container is read.
        shadowOf(getMainLooper()).idle();
        // Returns the fragment's root view; callers that then call findViewById fail if the
        // fragment has no view.
        return a.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private String title() {
        // Searches from the decor view, since the toolbar title lies outside the fragment's view.
        return text(a.getWindow().getDecorView(), R.id.toolbar_title);
    }

    private static String url(View v, int id) {
        // The shadow reports the last URL passed to loadUrl; no page is fetched.
        return shadowOf((WebView) v.findViewById(id)).getLastLoadedUrl();
    }

    /** True while the app's queue holds a request not yet ended. */
    static boolean busy() {
        // A one-element array, because the lambda cannot assign to a local variable.
        boolean[] found = {false};
        // With a filter, cancelAll visits every request still held by the queue. This filter only
        // records that it saw one and returns false, so nothing is cancelled. Volley drops a
        // request from the queue when it finishes, whether with a response or an error.
        RequestQueueProvider.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue().cancelAll(r -> {
            found[0] = true;
            return false;
        });
        return found[0];
    }

    /** Replaces the shown fragment at once, without idling between, as a user leaving the screen does. */
    static void leave(MainActivity m, Fragment... next) {
        // Every transaction is executed at once with no looper idling, so network answers for a
        // replaced fragment can only arrive after it is gone.
        for (Fragment f : next) {
            m.openFragment(f);
            m.getSupportFragmentManager().executePendingTransactions();
        }
    }

    /** Builds the shown fragment's view again on the same fragment, as coming back to it does. */
    private View again() {
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.container);
        // commitNow detaches and then attaches synchronously. Detach destroys the view and attach
        // builds it again through onCreateView, while the fragment instance and its fields stay.
        a.getSupportFragmentManager().beginTransaction().detach(f).commitNow();
        a.getSupportFragmentManager().beginTransaction().attach(f).commitNow();
        return f.getView();
    }

    @Test
    public void standShowsTheTableAndToastsWhenTheBackendIsDown() throws Exception {
        start();
        final ListView list = (ListView) nav(R.id.drawer_stand).findViewById(R.id.table_listview);
        // The adapter is filled when the table answer is delivered. 18 is the number of rows the
        // server's table returns.
        idleUntil("table", () -> list.getAdapter().getCount() == 18);
        assertEquals("Stand", title());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(Arrays.asList("1", "FC Voorbeeld", "15", "+21", "34"), Arrays.asList(text(row, R.id.table_team_position),
                text(row, R.id.table_team_name), text(row, R.id.table_team_ges), text(row, R.id.table_team_goals), text(row, R.id.table_team_points)));
        // Row 7 is bound into the row view already used for row 0. This also checks that the
        // reused view keeps no old values: the goals column must come out empty for this team.
        row = list.getAdapter().getView(7, row, list);
        assertEquals("FC Zandbaak", text(row, R.id.table_team_name));
        assertEquals("", text(row, R.id.table_team_goals));
        assertEquals("21", text(row, R.id.table_team_points));

        // With the server down, opening the section again makes a request that fails. That must
        // show the no-connection toast and hide the progress image.
        server.stop();
        View v = nav(R.id.drawer_stand);
        idleUntil("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(a.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, v.findViewById(R.id.image_progress).getVisibility());
    }

    @Test
    public void leavingStandAndRankingOfflineDropsTheirAnswers() throws Exception {
        start();
        // Lets the start screen's requests finish first, so that only those of the fragments
        // opened below are queued when the server stops.
        idleUntil("start", () -> !busy());
        server.stop();
        // No idling between the replacements: the stand and ranking fragments send their requests
        // and are replaced before any failure can be delivered.
        leave(a, new StandFragment(), new UserScoreFragment(), new AboutFragment());
        // Idling now delivers those failures after their fragments are gone; the wait ends once
        // the queue is empty.
        idleUntil("requests end", () -> !busy());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void viewsBuiltAgainShowTheSameWidgetAndRanking() throws Exception {
        // Storing a user id first makes the ranking section request that user's ranking.
        Storage.saveUserID(app, 1);
        start();
        nav(R.id.drawer_competitie);
        // again builds the view anew on the same fragment, so this checks that the rebuilt view
        // loads the widget with the same URL.
        assertEquals("http://portal.example/ajax1widget.php?w=310&h=395", url(again(), R.id.stand_content));
        nav(R.id.drawer_score);
        // The first ranking answer must be delivered before the view is rebuilt; the rebuilt
        // view's own request is then waited for too.
        idleUntil("ranking", () -> !busy());
        View v = again();
        idleUntil("ranking again", () -> !busy());
        // mRecyclerView is the RecyclerView inside UltimateRecyclerView that holds the adapter.
        RecyclerView rv = ((UltimateRecyclerView) v.findViewById(R.id.ranking_recycler_view)).mRecyclerView;
        // 11 items after the rebuild means the list was neither emptied nor added twice.
        assertEquals(11, ((RankingAdapter) rv.getAdapter()).getAdapterItemCount());
    }

    @Test
    public void rankingShowsOwnRowAsHeaderThenTopTen() throws Exception {
        // Credentials and user id are stored before start, so the activity opens logged in and the
        // ranking is asked for user 1.
        Storage.saveCredentials(app, "tester", "geheim1");
        Storage.saveUserID(app, 1);
        start();
        RecyclerView rv = ((UltimateRecyclerView) nav(R.id.drawer_score).findViewById(R.id.ranking_recycler_view)).mRecyclerView;
        final RankingAdapter ad = (RankingAdapter) rv.getAdapter();
        // The adapter count reaches 11 only once the ranking answer has been delivered.
        idleUntil("ranking", () -> ad.getAdapterItemCount() == 11);
        assertEquals("Ranglijst", title());
        assertEquals(1, server.calls("getUserRanking").get(0).get("userId").getAsInt());
        // The header holder is created and bound by hand, since the RecyclerView is not laid out
        // here; the header shows the user's own row as position, name and likes.
        RecyclerView.ViewHolder h = ad.onCreateHeaderViewHolder(rv);
        ad.onBindHeaderViewHolder(h, 0);
        assertEquals("12 Tester 120", text(h.itemView, R.id.table_user_ranking) + " " + text(h.itemView, R.id.table_user_name) + " " + text(h.itemView, R.id.table_user_likes));
        String[] names = {"Bram de Boer", "Sanne de Vries", "Jan Jansen", "Ruud Bakker", "Fatima El Amrani", "Pieter B.", "Youssef Haddou", "Kees van Dijk", "Eva Visser", "Lisa Mulder"};
        // Each of the 11 items gets a fresh holder bound by hand. The item at index 10 is bound as
        // hidden, so the loop checks that and stops.
        for (int i = 0; i < 11; i++) {
            h = ad.createViewHolder(rv, 0);
            ad.bindViewHolder((RankingAdapter.RankingItemHolder) h, i);
            if (i == 10) { assertEquals(View.GONE, h.itemView.getVisibility()); break; }
            assertEquals("" + (i + 1), text(h.itemView, R.id.table_user_ranking));
            assertEquals(names[i], text(h.itemView, R.id.table_user_name));
            // only Sanne wrote the most liked comment of all time
            assertEquals(i == 1 ? View.VISIBLE : View.INVISIBLE, h.itemView.findViewById(R.id.table_silver).getVisibility());
            int colour = i < 4 ? R.color.star_gold : i < 9 ? R.color.star_red : R.color.star_silver;
            assertEquals(a.getResources().getColor(colour), ((TextView) h.itemView.findViewById(R.id.table_user_name)).getCurrentTextColor());
        }
        // the colour rule at its bounds: 250 silver, 251 and 1500 red, 1501 gold
        ArrayList<Ranking> list = new ArrayList<>();
        // The third constructor argument sets the likes that the colour rule reads.
        for (int likes : new int[]{0, 250, 251, 1500, 1501}) list.add(new Ranking(1, "n", likes, 0, 0, 0, 0, "", 0, 0, 0));
        // An adapter built directly from a list, with no request involved.
        RankingAdapter bounds = new RankingAdapter(a, list);
        int[] want = {R.color.star_silver, R.color.star_red, R.color.star_red, R.color.star_gold};
        for (int i = 0; i < 4; i++) {
            h = bounds.createViewHolder(rv, 0);
            bounds.bindViewHolder((RankingAdapter.RankingItemHolder) h, i);
            assertEquals(a.getResources().getColor(want[i]), ((TextView) h.itemView.findViewById(R.id.table_user_name)).getCurrentTextColor());
        }
    }

    @Test
    public void webSectionsLoadTheirPagesAndCompetitieReloadsOnNetwork() throws Exception {
        start();
        // The programma and forum sections share the webview1 id, while competitie has its own
        // stand_content WebView.
        assertEquals("http://portal.example/appProgramma.php", url(nav(R.id.drawer_programma), R.id.webview1));
        assertEquals("Programma", title());
        View v = nav(R.id.drawer_competitie);
        assertEquals("http://portal.example/ajax1widget.php?w=310&h=395", url(v, R.id.stand_content));
        WebView web = (WebView) v.findViewById(R.id.stand_content);
        // A connectivity broadcast while a network is active makes the competitie fragment reload
        // its WebView once.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // With no active network info, the next broadcast looks like a lost connection, so the
        // reload count must stay at 1.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // The forum section loads the URL held in the forum_state_url string resource.
        assertEquals(a.getString(R.string.forum_state_url), url(nav(R.id.drawer_forum), R.id.webview1));
        assertEquals("Forumstatus", title());
    }

    @Test
    public void overOpensSitesAndLinks() {
        start();
        View v = nav(R.id.drawer_over);
        // Each click starts an activity. getNextStartedActivity takes the started intents in
        // order, so each is read right after its own click.
        v.findViewById(R.id.btn_site_ajax).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        // Only the first intent is built into a WebViewActivity, to check that its extras become
        // the toolbar title and the loaded URL. The later intents are checked by their extras
        // alone.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, i).setup().get();
        assertEquals("Fanzone", text(web.getWindow().getDecorView(), R.id.toolbar_title));
        assertEquals("https://club-portal.example/", url(web.getWindow().getDecorView(), R.id.webview));
        v.findViewById(R.id.btn_site_dtt).performClick();
        i = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("https://dtt.example/ DTT", i.getStringExtra("WEB_URL") + " " + i.getStringExtra("WEB_TITLE"));

        TextView about = (TextView) v.findViewById(R.id.fragment_about_text);
        Spanned s = (Spanned) about.getText();
        ClickableSpan[] links = s.getSpans(0, s.length(), ClickableSpan.class);
        // The about text holds two ClickableSpans, returned in text order: first the contact page,
        // then the mail address.
        assertEquals(2, links.length);
        links[0].onClick(about);
        i = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("https://club-portal.example/contact Fanzone", i.getStringExtra("WEB_URL") + " " + i.getStringExtra("WEB_TITLE"));
        links[1].onClick(about);
        i = shadowOf(a).getNextStartedActivity();
        // The mail link wraps its SENDTO intent in a chooser, so the mailto data is read from
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, i.getAction());
        Intent mail = i.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("redactie@club-portal.example", mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void backFromAnySectionReturnsToNewsThenLeaves() {
        start();
        NavigationView nv = (NavigationView) a.findViewById(R.id.navigation_view);
        // Seven of the eight drawer items; the news item is left out because each round starts
        // from, and returns to, the news list.
        for (int id : new int[]{R.id.drawer_stand, R.id.drawer_programma, R.id.drawer_competitie, R.id.drawer_instellingen,
                R.id.drawer_over, R.id.drawer_forum, R.id.drawer_score}) {
            nav(id);
            assertTrue(nv.getMenu().findItem(id).isChecked());
            // Back from any other section goes to the news list, checks the first drawer item and
            // keeps the activity running.
            a.onBackPressed();
            shadowOf(getMainLooper()).idle();
            assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof NewsListFragment);
            assertEquals("Nieuws", title());
            assertTrue(nv.getMenu().getItem(0).isChecked());
            assertTrue(!a.isFinishing());
        }
        // Back from the news list itself finishes the activity.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
