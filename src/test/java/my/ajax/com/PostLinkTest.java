/*
 * Checks how ExternalLaunchActivity routes incoming links and push intents. A known post link is
 * resolved through the server's url_to_postid call and opens PostActivity at that post, while an
 * unknown link, an empty intent, a failed lookup, or a push for a post found in no page all land
 * on MainActivity. follow() starts the launcher with an intent, waits until it finishes, and
 * returns the intent it started next.
 */
package my.ajax.com;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

import my.ajax.com.activities.ExternalLaunchActivity;
import my.ajax.com.activities.MainActivity;
import my.ajax.com.activities.PostActivity;
import my.ajax.com.managers.PostManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PostLinkTest extends BackendTestCase {

    /** Starts ExternalLaunchActivity with the intent and returns the activity it goes on to. */
    private Intent follow(Intent intent) throws Exception {
        // Robolectric builds and sets up the launcher, which begins routing with the given intent.
        final ExternalLaunchActivity activity = Robolectric.buildActivity(ExternalLaunchActivity.class, intent).setup().get();
        idleUntil("next activity", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The launcher finishes once it has started its next activity, so finishing marks
                // the point where that intent can be read.
                return activity.isFinishing();
            }
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void postLinkOpensThatPost() throws Exception {
        // The link comes from the server's own post record, so it is one that url_to_postid knows.
        String link = server.post(117).get("link").getAsString();
        List<android.content.pm.ResolveInfo> handlers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(view(link), 0);
        // The first activity that resolves such a view intent must be ExternalLaunchActivity.
        assertEquals(ExternalLaunchActivity.class.getName(), handlers.get(0).activityInfo.name);

        Intent post = follow(view(link));

        assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(link, server.calls("url_to_postid").get(0).get("url").getAsString());
        // post_position is an index into PostManager's list, and the post stored at that index
        // must be 117.
        assertEquals(117, PostManager.getInstance().getPost(post.getIntExtra("post_position", -1)).getPostId());
    }

    @Test
    public void unknownLinkFailedRequestAndEmptyIntentGoToTheMainScreen() throws Exception {
        // An unknown URL goes to the main screen without loading any page of posts.
        assertEquals(MainActivity.class.getName(), follow(view("https://club-portal.example/2026/12/bestaat-niet/")).getComponent().getClassName());
        assertEquals(0, server.calls("getPostsFbTwitter").size());

        // An intent with no data and no extras also lands on the main screen.
        assertEquals(MainActivity.class.getName(), follow(new Intent()).getComponent().getClassName());

        // With the server down the lookup fails, the no-connection toast is shown, and the user
        // ends on the main screen.
        server.stop();
        assertEquals(MainActivity.class.getName(), follow(view(server.post(117).get("link").getAsString())).getComponent().getClassName());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pushForAPostThatIsInNoPageGoesToTheMainScreen() throws Exception {
        // A push carrying a post id that matches no loaded post.
        Intent push = new Intent("post").putExtra(ExternalLaunchActivity.POST_ID_KEY, 999999);
        assertEquals(MainActivity.class.getName(), follow(push).getComponent().getClassName());
    }
}
