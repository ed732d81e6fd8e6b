/*
 * Checks which popup cards MainActivity shows at startup for a given run count, and what each
 * card's buttons do. run() sets the stored run count to an exact value, starts a fresh activity,
 * and lists the visible cards of every CustomDialog in fragment order, also keeping those dialogs
 * so that click() can press a button on the last one. Stored flags such as rated, the credentials
 * and the user id persist between run() calls within one test, so later runs see what earlier
 * clicks saved.
 */
package my.ajax.com;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import my.ajax.com.activities.MainActivity;
import my.ajax.com.dialogs.CustomDialog;
import my.ajax.com.fragments.NewsListFragment;
import my.ajax.com.fragments.UserScoreFragment;
import my.ajax.com.utils.Storage;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PopupsTest extends BackendTestCase {
    /**
     * Id suffixes of the dialog's cards, in the order in which visible cards are reported.
     */
    private static final String[] CARDS = {"rate", "rank", "push", "like", "share"};
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity a;
    /**
     * Dialogs found by the latest run(); the list is cleared on each call.
     */
    private final List<CustomDialog> dialogs = new ArrayList<>();

    /** Starts MainActivity on the given run and names the popups it shows, in order. */
    private List<String> run(int count) {
        // Resetting first makes the count exactly the requested value, whatever an earlier run
        // left behind.
        Storage.resetRunCount();
        for (int i = 0; i < count; i++) Storage.incrementRunCount();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper lets the dialogs that were posted during startup actually show.
        shadowOf(getMainLooper()).idle();
        dialogs.clear();
        List<String> shown = new ArrayList<>();
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (!(f instanceof CustomDialog)) continue;
            assertTrue(((CustomDialog) f).getDialog().isShowing());
            dialogs.add((CustomDialog) f);
            for (String card : CARDS) {
                // Each card's view id is resolved by name as custom_dialog_ plus its suffix.
                int id = a.getResources().getIdentifier("custom_dialog_" + card, "id", a.getPackageName());
                if (f.getView().findViewById(id).getVisibility() == View.VISIBLE) shown.add(card);
            }
        }
        return shown;
    }

    /** Clicks a button of the only (or last) popup; true if that popup is gone afterwards. */
    private boolean click(int id) {
        CustomDialog d = dialogs.get(dialogs.size() - 1);
        d.getView().findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
        // A dismissed DialogFragment no longer has a dialog, so null means the click closed the
        // popup.
        return d.getDialog() == null;
    }

    @Test
    public void popupsFollowTheRunCount() {
        // Each row pairs a run count with the visible cards joined by spaces, and an empty string
        // means no popup; for example, run 15 shows rate and rank, and run 3 shows nothing.
        Object[][] table = {{1, "rank push"}, {2, "like"}, {3, ""}, {5, "rate"}, {15, "rate rank"}, {25, "rate share"},
                {50, "rate rank"}, {75, "rate rank"}, {100, "rate rank"}};
        for (Object[] row : table) {
            assertEquals("run " + row[0], row[1], String.join(" ", run((Integer) row[0])));
        }
    }

    @Test
    public void rateNowOpensTheMarketOrElseTheWebStore() {
        // Run 5 shows the rate card; rate now opens the market details URI and stores the app as
        // rated.
        run(5);
        assertTrue(click(R.id.rate_now));
        assertEquals("market://details?id=my.ajax.com", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(Storage.isRated(app));

        // The rated flag is cleared and a browser is registered for the web store URL.
        Storage.saveRated(false, app);
        String web = "http://play.google.com/store/apps/details?id=my.ajax.com";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // With checkActivities(true), starting an intent that no activity resolves fails, so the
        // market link fails and the web store address is started instead.
        shadowOf(app).checkActivities(true);
        // Run 10 shows the rate card again because rated was reset.
        run(10);
        assertTrue(click(R.id.rate_now));
        assertEquals(web, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void rateLaterAsksAgainAndNeverStopsAsking() {
        assertEquals(Arrays.asList("rate"), run(5));
        // Rate later keeps rated false, so run 10 asks again; rate never sets it, after which run
        // 15 shows only rank (unlike the rate and rank pair in the table) and run 20 shows
        // nothing.
        assertTrue(click(R.id.rate_later));
        assertFalse(Storage.isRated(app));
        assertEquals(Arrays.asList("rate"), run(10));
        assertTrue(click(R.id.rate_never));
        assertTrue(Storage.isRated(app));
        assertEquals(Arrays.asList("rank"), run(15));
        assertEquals(Arrays.asList(), run(20));
    }

    @Test
    public void rankPopupOpensTheRankingAndBackReturnsToNews() throws Exception {
        // Saved credentials and user id 1 let the rank card open the ranking for that user.
        Storage.saveCredentials(app, "tester", "geheim1");
        Storage.saveUserID(app, 1);
        run(15);
        assertTrue(click(R.id.ranking_dialog_button));
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof UserScoreFragment);
        waitForCalls("getUserRanking", 1);
        // The ranking request carries the saved user id.
        assertEquals(1, server.calls("getUserRanking").get(0).get("userId").getAsInt());
        assertEquals("Ranglijst", ((TextView) a.findViewById(R.id.toolbar_title)).getText().toString());
        // Back from the ranking returns to the news list instead of finishing the activity.
        a.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof NewsListFragment);
        assertFalse(a.isFinishing());
    }

    @Test
    public void likeOpensTheFacebookPageAndShareTheShareDialog() {
        run(2);
        // Run 2 shows the like card, whose button views the Facebook page URL from the string
        // resources.
        assertTrue(click(R.id.like_dialog_button));
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(a.getString(R.string.facebook_page_url), i.getDataString());

        // INTERNET is granted before run 25, whose share card must start FacebookActivity.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        run(25);
        assertTrue(click(R.id.share_dialog_button));
        i = shadowOf(app).getNextStartedActivity();
        assertEquals(com.facebook.FacebookActivity.class.getName(), i.getComponent().getClassName());
    }
}
