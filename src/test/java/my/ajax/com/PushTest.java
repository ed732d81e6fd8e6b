/*
 * Drives push handling end to end under Robolectric. push builds a GCM receive broadcast, lets it
 * start GcmIntentService, runs that service by hand and returns the first posted notification.
 * open then launches the notification's saved intent in ExternalLaunchActivity and returns the
 * intent that activity starts. The tests check which post, by its position in PostManager, and
 * whether the comments that intent asks for. The last test checks that discarded, failed or
 * unknown messages post nothing.
 */
package my.ajax.com;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import my.ajax.com.activities.ExternalLaunchActivity;
import my.ajax.com.activities.PostActivity;
import my.ajax.com.fragments.CommentFragment;
import my.ajax.com.managers.PostManager;
import my.ajax.com.push.GcmIntentService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends BackendTestCase {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Delivers a GCM message as the system does and runs the service the receiver starts. */
    private Notification push(String type, String postId, String title, String messageType) {
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
        // The category is the app's package name. The extras type, postId and title form the
        // message payload.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("type", type).putExtra("postId", postId).putExtra("title", title);
        // A null messageType leaves message_type out, as in an ordinary message; the last test
        // passes deleted_messages and send_error through it.
        if (messageType != null) gcm.putExtra("message_type", messageType);
        app.sendBroadcast(gcm);
        // sendBroadcast only queues delivery, so the main looper must be idled before a receiver
        // runs and can start the service.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Takes the intent handed to startService; if nothing was started this is null and the
        // next line fails.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        // Robolectric does not run started services by itself, so the service is built from that
        // intent and handleIntent runs onHandleIntent on this thread.
        Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when nothing was posted, which the last test relies on. Notifications pile up
        // within one test, so a push that posted would be seen again at index 0 by a later push in
        // the same test.
        return shadowOf(manager).size() == 0 ? null : shadowOf(manager).getAllNotifications().get(0);
    }

    /** Opens the notification's intent and waits until ExternalLaunchActivity starts PostActivity. */
    private Intent open(Notification notification) throws Exception {
        // The PendingIntent's shadow gives back the intent it wraps, and that intent is handed to
        // ExternalLaunchActivity. setup runs the activity through create, start and resume.
        final ExternalLaunchActivity activity = Robolectric.buildActivity(ExternalLaunchActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        // The activity finishing is taken as the sign that it has started the next screen. This
        // may happen only after background loading, so the looper is idled until then.
        idleUntil("post activity", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        // Returns the started intent rather than an activity, so the tests can read post_position
        // and show_comments from it.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void postMessageNotifiesAndOpensThePost() throws Exception {
        Notification notification = push("post", "129", "Nieuw bericht", null);

        assertEquals("Nieuw bericht", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent post = open(notification);
        assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
        // post_position indexes PostManager's loaded list. The default -1 is used only if the
        // extra is absent.
        assertEquals(129, PostManager.getInstance().getPost(post.getIntExtra("post_position", -1)).getPostId());
        // The default true makes this fail when the extra is missing, so a plain post must set
        // show_comments to false explicitly.
        assertFalse(post.getBooleanExtra("show_comments", true));
    }

    @Test
    public void reactMessagePagesOnAndOpensTheComments() throws Exception {
        Intent post = open(push("react", "105", "Reactie op je bericht", null));

        // The server was asked for three pages, so opening kept paging until post 105 was loaded
        // rather than stopping after the first page.
        assertEquals(3, server.calls("getPostsFbTwitter").size());
        assertEquals(105, PostManager.getInstance().getPost(post.getIntExtra("post_position", -1)).getPostId());
        assertTrue(post.getBooleanExtra("show_comments", false));
        // Building PostActivity from the returned intent checks that show_comments makes it put
        // CommentFragment in the container.
        PostActivity activity = Robolectric.buildActivity(PostActivity.class, post).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CommentFragment);
    }

    @Test
    public void likeMessageOpensTheComments() throws Exception {
        Intent post = open(push("like", "121", "Iemand vindt je reactie leuk", null));

        // A like message opens its post with the comments, as a reaction does.
        assertEquals(121, PostManager.getInstance().getPost(post.getIntExtra("post_position", -1)).getPostId());
        assertTrue(post.getBooleanExtra("show_comments", false));
    }

    @Test
    public void deletedSendErrorAndUnknownMessagesPostNothing() {
        // Each call grants, broadcasts and runs the service again. Null means no notification was
        // posted for either discarded message type or for an unknown type.
        assertNull(push("post", "129", "Weg", "deleted_messages"));
        assertNull(push("post", "129", "Fout", "send_error"));
        assertNull(push("statistics", "129", "Onbekend", null));
    }
}
