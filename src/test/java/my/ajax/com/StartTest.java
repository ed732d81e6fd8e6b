/*
 * Checks what a fresh launch produces. The launcher intent from the package manager opens
 * MainActivity with its toolbar, drawer and news list. The first page of posts is fetched and
 * shown, and the run is counted and the push token sent with no user. The last test destroys
 * MainActivity and reads BaseActivity's mHandler and mShowAdds by reflection, to check that the
 * runnable is no longer queued.
 */
package my.ajax.com;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.widget.TextView;

import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import my.ajax.com.activities.BaseActivity;
import my.ajax.com.activities.MainActivity;
import my.ajax.com.fragments.NewsListFragment;
import my.ajax.com.managers.PostManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartTest extends BackendTestCase {

    private MainActivity launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class comes from the launcher intent rather than being named here, so the test also
        // depends on the manifest's launcher; the cast fails unless it is MainActivity.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (MainActivity) Robolectric.buildActivity(launcher, intent).setup().get();
    }

    @Test
    public void launcherShowsToolbarDrawerAndNewsList() throws Exception {
        MainActivity activity = launch();

        assertEquals("Nieuws", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        Menu drawer = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
        String[] titles = activity.getResources().getStringArray(R.array.nav_drawer_items);
        // Eight drawer items, titled in order from nav_drawer_items, with the score item last.
        assertEquals(8, drawer.size());
        for (int i = 0; i < 8; i++) assertEquals(titles[i], drawer.getItem(i).getTitle().toString());
        assertEquals(R.id.drawer_score, drawer.getItem(7).getItemId());
        // With no stored credentials, the footer offers to log in.
        assertEquals("Inloggen", ((TextView) activity.findViewById(R.id.footer_log_txt)).getText().toString());
        assertTrue(((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container) instanceof NewsListFragment);
    }

    @Test
    public void newsListShowsTheFirstTenPostsOfTheBackend() throws Exception {
        final MainActivity activity = launch();
        // Polls until PostManager holds posts, which happens once the first page's answer is
        // delivered.
        idleUntil("posts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PostManager.getInstance().getItemCount() > 0;
            }
        });

        // Exactly ten posts, because only page 0 is requested at start.
        assertEquals(10, PostManager.getInstance().getItemCount());
        assertEquals(0, server.calls("getPostsFbTwitter").get(0).get("page").getAsInt());
        for (int i = 0; i < 10; i++) {
            // Position i holds post 130 - i, so the list keeps the server's newest-first order.
            assertEquals(server.post(130 - i).get("title").getAsString(), PostManager.getInstance().getPost(i).getTitle());
        }
        UltimateRecyclerView list = (UltimateRecyclerView) activity.findViewById(R.id.news_list_view);
        // The first child of the list is the showcase row, which shows the newest post's title.
        TextView showcase = (TextView) list.mRecyclerView.getChildAt(0).findViewById(R.id.showcase_title);
        assertEquals(server.post(130).get("title").getAsString(), showcase.getText().toString());
    }

    @Test
    public void startCountsTheRunAndSendsThePushToken() throws Exception {
        launch();
        waitForCalls("save_push_token", 1);

        // One launch counts one run.
        assertEquals(1, my.ajax.com.utils.Storage.getRunCount());
        String token = server.calls("save_push_token").get(0).get("token").getAsString();
        // The token sent is the one PushManager currently holds.
        assertEquals(my.ajax.com.push.PushManager.getInstance(RuntimeEnvironment.getApplication()).getToken(), token);
        // No user is logged in, so userId is absent; Gson's JsonObject.get returns null for a
        // missing member.
        assertTrue(server.calls("save_push_token").get(0).get("userId") == null);
    }

    @Test
    public void destroyedMainActivityStopsItsInterstitialTimer() throws Exception {
        // Runs the whole lifecycle through destroy before the fields are read.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy().get();
        Field handler = BaseActivity.class.getDeclaredField("mHandler"), task = BaseActivity.class.getDeclaredField("mShowAdds");
        // setAccessible lets the test read both fields whatever their declared access.
        handler.setAccessible(true);
        task.setAccessible(true);
        // hasCallbacks asks whether the handler still holds that same Runnable instance; after
        // destroy it must not.
        assertFalse("ad runnable still queued after destroy", ((Handler) handler.get(a)).hasCallbacks((Runnable) task.get(a)));
    }
}
