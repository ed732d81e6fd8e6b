/*
 * An Application subclass that, when the process starts, stores its base context in a static field
 * and sorts the launch into a normal run, a new install or an upgrade. It does this by comparing a
 * version code fixed in the code with the one saved through Storage. It also builds one Google
 * Analytics Tracker on first use from an XML config. Helper methods send event hits through that
 * tracker, each with a fixed category and a value of 1, or a screen-view hit.
 */
package my.ajax.com.application;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import my.ajax.com.R;
import my.ajax.com.utils.Storage;

public class AjaxApplication extends Application{

    private static final String TAG = AjaxApplication.class.getSimpleName();
    private static final String SHARE_CATEGORY = "Delen";
    private static final String POPUP_CATEGORY = "Popup";
    private static final String MENU_CATEGORY = "Menu";

    /**
     * Null until onCreate runs. It holds the base context rather than the Application object
     * itself.
     */
    public static Context sApplicationContext;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate()");
        sApplicationContext = getBaseContext();
        checkFirstRun();
    }

    private Tracker mTracker;

    /**
     * Synchronized, so threads that race on the first call still create only one Tracker. Every
     * later call returns the cached one.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.analytics);
        }
        return mTracker;
    }
    public void sendViewPostEvent(String action) {
        getDefaultTracker().send(new HitBuilders.EventBuilder()
                .setCategory("view_article")
                .setAction(action)
                .setValue(1)
                .build());
    }
    public void sendSharingEvent(String action) {
        getDefaultTracker().send(new HitBuilders.EventBuilder()
                .setCategory(SHARE_CATEGORY)
                .setAction(action)
                .setValue(1)
                .build());
    }
    public void sendPopupEvent(String action) {
        getDefaultTracker().send(new HitBuilders.EventBuilder()
                .setCategory(POPUP_CATEGORY)
                .setAction(action)
                .setValue(1)
                .build());
    }
    public void sendMenuClickEvent(String action) {
        getDefaultTracker().send(new HitBuilders.EventBuilder()
                .setCategory(MENU_CATEGORY)
                .setAction(action)
                .setValue(1)
                .build());
    }
    public void sendScreenEvent(String screenName){
        // The screen name stays set on the shared tracker, so later hits from the other send
        // methods carry it too.
        getDefaultTracker().setScreenName(screenName);
        getDefaultTracker().send(new HitBuilders.ScreenViewBuilder().build());
    }



    /**
     * Worked cases with this build's 8208: a saved code of 8208 only bumps the run count. A saved
     * -1 or 8000 clears the rated flag, resets the count and bumps it to 1, then saves 8208. A
     * saved 9000 matches no branch, but 8208 is still saved.
     */
    private void checkFirstRun() {
        /* CONFIGURATION */

        final int IGNORED_VERSION_CODE = -1;
        /* END CONFIGURATION */

        final int thisVersionCode = 8208;
        final int savedVersionCode = Storage.getPreviousVersionCode();

        if (thisVersionCode == savedVersionCode) {
            // Normal run
            Log.i(TAG, "Normal run");

            Storage.incrementRunCount();

        } else {
            // A saved code of -1 is read as "no earlier version recorded".
            if (savedVersionCode == IGNORED_VERSION_CODE) {
                // New install
                Log.i(TAG, "New install run");

                Storage.saveRated(false, getApplicationContext());
                Storage.resetRunCount();
                Storage.incrementRunCount();

            } else if (thisVersionCode > savedVersionCode) {
                // Upgrade
                Log.i(TAG, "Upgrade run");

                Storage.saveRated(false, getApplicationContext());

                // Reset all counters
                Storage.resetRunCount();
                Storage.incrementRunCount();

            }
            // Save current version code
            Storage.setPreviousVersionCode(thisVersionCode);
        }
    }
}
