package my.ajax.com;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import backend.BackendServer;
import my.ajax.com.managers.PostManager;
import my.ajax.com.models.Post;
import my.ajax.com.network.RequestQueueProvider;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the backend stand-in in-process for each test and points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestCase {

    protected BackendServer server;

    @Before
    public void startBackend() throws Exception {
        freshQueue();
        server = new BackendServer().start();
        System.setProperty(RequestQueueProvider.BACKEND_URL_PROPERTY, server.baseUrl());
        PostManager.getInstance().setPosts(new ArrayList<Post>());
    }

    @After
    public void stopBackend() throws Exception {
        server.stop();
        freshQueue();
    }

    /**
     * The app's request queue outlives a test, and a request whose answer was never delivered
     * holds back every later one to its URL, so each test gets a fresh queue.
     */
    private static void freshQueue() throws Exception {
        Field field = RequestQueueProvider.class.getDeclaredField("sInstance");
        field.setAccessible(true);
        if (field.get(null) != null) ((RequestQueueProvider) field.get(null)).getRequestQueue().stop();
        field.set(null, null);
    }

    /** Idles the main looper until the condition holds; fails after ten seconds. */
    protected static void idleUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void waitForCalls(final String method, final int count) throws Exception {
        idleUntil(method, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.calls(method).size() >= count;
            }
        });
    }
}
