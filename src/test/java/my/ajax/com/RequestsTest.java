/*
 * Puts request objects straight into the app's Volley queue and checks what reaches the listeners
 * and what the server recorded. The success listener and the error listener both write to one
 * AtomicReference. send therefore returns either the parsed response or a VolleyError, as soon as
 * idleUntil sees the reference set.
 */
package my.ajax.com;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import my.ajax.com.network.RequestQueueProvider;
import my.ajax.com.network.requests.AddShareRequest;
import my.ajax.com.network.requests.SavePushTokenRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The public calls no screen makes: AddShareRequest and both SavePushTokenRequest constructors. */
public class RequestsTest extends BackendTestCase {

    /**
     * Cleared before each send, so the answer to a previous request is never taken for the next
     * one's.
     */
    private final AtomicReference<Object> answer = new AtomicReference<>();

    /**
     * Generic so that one method yields listeners for both Boolean and Integer responses; the type
     * argument is given explicitly at each call.
     */
    private <T> Response.Listener<T> listener() {
        return new Response.Listener<T>() {
            @Override
            public void onResponse(T response) {
                answer.set(response);
            }
        };
    }

    private final Response.ErrorListener error = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError e) {
            answer.set(e);
        }
    };

    private Object send(Request<?> request) throws Exception {
        answer.set(null);
        // Uses the app's own queue singleton. Volley posts responses to the main looper by
        // default, so they arrive only while idleUntil idles it.
        RequestQueueProvider.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue().add(request);
        idleUntil("answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answer.get() != null;
            }
        });
        return answer.get();
    }

    @Test
    public void incrementSharesCountsTheUsersShares() throws Exception {
        // Read first so that the check holds for whatever share count the user starts with.
        int shares = server.user("tester").get("shareCount").getAsInt();

        assertEquals(Boolean.TRUE, send(new AddShareRequest("tester", "tester@example.org", this.<Boolean>listener(), error)));
        assertEquals(shares + 1, server.user("tester").get("shareCount").getAsInt());
        // An unknown user gets false as a normal response, not an error, so the Boolean listener
        // receives it.
        assertEquals(Boolean.FALSE, send(new AddShareRequest("niemand", "niemand@example.org", this.<Boolean>listener(), error)));
    }

    @Test
    public void pushTokenIsSavedWithAndWithoutTheUser() throws Exception {
        // Both constructors are answered with 1. The first one is given the user id 1.
        assertEquals(1, send(new SavePushTokenRequest(RuntimeEnvironment.getApplication(), 1, "token-a", this.<Integer>listener(), error)));
        assertEquals(1, send(new SavePushTokenRequest(RuntimeEnvironment.getApplication(), "token-b", this.<Integer>listener(), error)));

        // Each send waits for its answer, so the calls are recorded in order: index 0 is the call
        // with the user id and index 1 the one without.
        assertEquals("android", server.calls("save_push_token").get(0).get("type").getAsString());
        assertEquals(1, server.calls("save_push_token").get(0).get("userId").getAsInt());
        assertEquals("token-b", server.calls("save_push_token").get(1).get("token").getAsString());
        assertFalse(server.calls("save_push_token").get(1).has("userId"));
        assertTrue(server.calls("save_push_token").get(1).has("udid"));
    }
}
