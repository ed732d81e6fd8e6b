/*
 * Drives push registration through three states kept in the push_token preferences: no token yet,
 * token saved but not accepted, and token sent. onCreate picks the next step. register fetches a
 * token from GCM on a background thread and saves it before sending. sendToken posts it through
 * the shared Volley queue and sets token_sent only on success. mBusy keeps a second attempt from
 * starting while one is in flight and is cleared on every outcome.
 */
package my.ajax.com.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import my.ajax.com.network.RequestQueueProvider;
import my.ajax.com.network.requests.SavePushTokenRequest;

/**
 * Gets this device's push token from GCM once, keeps it, and sends it to the backend. Until the
 * backend has accepted it, every onCreate and onResume tries again.
 */
public class PushManager {

    private static final String TAG = PushManager.class.getSimpleName();
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private static final String PREFERENCES = "push_token";
    private static final String TOKEN = "token";
    private static final String TOKEN_SENT = "token_sent";

    private static PushManager sInstance;
    private final Context mContext;
    private boolean mBusy = false;

    private PushManager(Context context) {
        mContext = context;
    }

    public static synchronized PushManager getInstance(Context context) {
        // A new instance is made whenever the caller's application context differs from the held
        // one, which also resets mBusy.
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new PushManager(context.getApplicationContext());
        }
        return sInstance;
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public String getToken() {
        return getPreferences().getString(TOKEN, "");
    }

    public synchronized void onCreate() {
        if (mBusy || getPreferences().getBoolean(TOKEN_SENT, false)) return;
        mBusy = true;
        // An already saved token is resent directly, so a failed send repeats only the backend
        // call and not the GCM registration.
        if (getToken().isEmpty()) {
            register();
        } else {
            sendToken(getToken());
        }
    }

    public void onResume() {
        onCreate();
    }

    private void register() {
        // GCM registration blocks, so it runs off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String token = GoogleCloudMessaging.getInstance(mContext).register(SENDER_ID);
                    getPreferences().edit().putString(TOKEN, token).apply();
                    sendToken(token);
                } catch (IOException e) {
                    Log.d(TAG, "GCM registration failed: " + e.getMessage());
                    // Clearing the flag lets the next onCreate or onResume try registration again.
                    mBusy = false;
                }
            }
        }).start();
    }

    private void sendToken(String token) {
        RequestQueueProvider.getInstance(mContext).getRequestQueue().add(new SavePushTokenRequest(mContext, token,
                new Response.Listener<Integer>() {
                    @Override
                    public void onResponse(Integer response) {
                        // Once this is stored, onCreate returns at once on every later call, so
                        // the token is not sent again.
                        getPreferences().edit().putBoolean(TOKEN_SENT, true).apply();
                        mBusy = false;
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "Push token not sent: " + error);
                        mBusy = false;
                    }
                }));
    }
}
