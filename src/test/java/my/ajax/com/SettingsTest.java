/*
 * Checks the three push switches on the settings screen, the push states kept in Storage, and how
 * switch changes reach the server. states turns each switch into on or off, marks disabled ones
 * and adds the stored array, so one string compares screen and storage. openSettings reaches the
 * screen through LogInTest.settings and waits for the start-up save_push_token call. pending
 * reports whether a SavePushRequest is still queued.
 */
package my.ajax.com;

import android.view.View;
import android.widget.CompoundButton;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

import my.ajax.com.activities.MainActivity;
import my.ajax.com.fragments.AboutFragment;
import my.ajax.com.network.RequestQueueProvider;
import my.ajax.com.network.requests.SavePushRequest;
import my.ajax.com.utils.Storage;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends BackendTestCase {

    static String states(View s) {
        String r = "";
        for (int id : new int[]{R.id.news_push_switch, R.id.react_push_switch, R.id.like_push_switch}) {
            CompoundButton b = s.findViewById(id);
            // The (disabled) mark shows which switches cannot be used, as in the logged-out case
            // for react and like.
            r += (b.isChecked() ? "on" : "off") + (b.isEnabled() ? " " : "(disabled) ");
        }
        // Storage returns four states though only three switches exist, so the fourth is compared
        // only as stored.
        return r + Arrays.toString(Storage.getPushesStates(RuntimeEnvironment.getApplication()));
    }

    /** True while the app's queue holds a push-settings request not yet finished. */
    static boolean pending() {
        boolean[] found = {false};
        // Like SectionsTest.busy, the filter cancels nothing; it only looks for a SavePushRequest
        // among the requests still queued.
        RequestQueueProvider.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue().cancelAll(r -> {
            found[0] |= r instanceof SavePushRequest;
            return false;
        });
        return found[0];
    }

    View openSettings() throws Exception {
        View s = LogInTest.settings(Robolectric.buildActivity(MainActivity.class).setup().get());
        waitForCalls("save_push_token", 1);
        return s;
    }

    @Test
    public void firstLaunchLoggedOutTurnsOnNewsOnlyAndSendsNothing() throws Exception {
        View s = openSettings();
        assertEquals("on off(disabled) off(disabled) [true, false, false, false]", states(s));
        // Two seconds of looper time pass with no save_push_settings call, so the default
        // news-only state is not sent while logged out.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(server.calls("save_push_settings").isEmpty());
    }

    @Test
    public void leavingOfflineRightAfterLogOutDropsTheSendAndItsAnswer() throws Exception {
        Storage.saveCredentials(RuntimeEnvironment.getApplication(), "tester", "geheim1");
        View s = openSettings();
        // The server goes down before log out, so any request the log out sends fails.
        server.stop();
        s.findViewById(R.id.settings_login_button).performClick();
        // Leaving at once, before idling, means the failure arrives after the settings view is
        // replaced; the test then waits until the queue is empty.
        SectionsTest.leave((MainActivity) s.getContext(), new AboutFragment());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        idleUntil("requests end", () -> !SectionsTest.busy());
    }

    @Test
    public void switchChangesAreSavedAtOnceAndSentOnceAfterAPause() throws Exception {
        Storage.saveCredentials(RuntimeEnvironment.getApplication(), "tester", "geheim1");
        View s = openSettings();
        assertEquals("on on on [true, true, true, false]", states(s));

        s.findViewById(R.id.news_push_switch).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        s.findViewById(R.id.react_push_switch).performClick();
        // Each change is stored at once, before anything is sent.
        assertEquals("off off on [false, false, true, false]", states(s));
        // The clock also runs on with real time, so the checks keep a margin.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        // 600 ms after the second click, which is 1100 ms after the first, nothing has been sent.
        // So the send delay starts again with each change instead of running from the first one.
        assertFalse(pending() || !server.calls("save_push_settings").isEmpty());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        idleUntil("settings sent", () -> !pending() && !server.calls("save_push_settings").isEmpty());
        // Exactly one call: both changes went out together in one send.
        assertEquals(1, server.calls("save_push_settings").size());
        JsonObject sent = server.calls("save_push_settings").get(0);
        // The flags are read as raw JSON numbers; news and react are off and like is on, so the
        // string is 0, 0, 1.
        assertEquals("001", "" + sent.get("showPost") + sent.get("showReaction") + sent.get("showLike"));
    }
}
