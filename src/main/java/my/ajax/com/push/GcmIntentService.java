/*
 * Handles Google Cloud Messaging intents on the IntentService worker thread, one at a time, and
 * turns data messages into system notifications. onHandleIntent reads the message type and payload
 * extras. sendNotification asks checkPushType for an ExternalLaunchActivity intent that matches
 * the payload's "type", then posts a notification that opens it. Send-error, deleted and
 * unknown-type messages produce nothing. Every handled intent ends with completeWakefulIntent.
 */
package my.ajax.com.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import my.ajax.com.R;
import my.ajax.com.activities.ExternalLaunchActivity;

public class GcmIntentService extends IntentService {

    /**
     * Shared by every notification posted here, so they can be bundled as one group.
     */
    private static final String NOTIFICATIONS_GROUP_KEY = "notification_group_key";
    public static final String PUSH_ID_KEY = "postId";
    public static final String PUSH_TYPE_KEY = "type";
    /**
     * The "title" extra supplies the notification body text, not its title; the title is always
     * the app name.
     */
    public static final String PUSH_MESSAGE_KEY = "title";
    public static final String TYPE_POST = "post";
    public static final String TYPE_REACT = "react";
    public static final String TYPE_LIKE = "like";
    /**
     * No case in checkPushType matches this type, so a push of this type is dropped without a
     * notification.
     */
    public static final String TYPE_STATISTICS = "statistics";

    public static final String TAG = "GcmIntentService";

    /**
     * Fetched again on each sendNotification call.
     */
    private NotificationManager mNotificationManager;

    public GcmIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // An empty payload skips all branches but still reaches completeWakefulIntent below.
        if (!extras.isEmpty()) {
            // Send-error and deleted-message notices are accepted and ignored.
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                sendNotification(extras.getString(PUSH_MESSAGE_KEY),
                        extras.getString(PUSH_TYPE_KEY),
                        extras.getString(PUSH_ID_KEY));
            }
        }
        // Sits outside every branch, so the wakeful start of this intent is ended for ignored and
        // empty messages too.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * postId must be a decimal integer string. It is parsed with Integer.valueOf, which throws on
     * null or non-numeric text, and the result serves as both the PendingIntent request code and
     * the notification id.
     */
    private void sendNotification(String msg, String type, String postId) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = checkPushType(type, postId);

        // A null or unrecognised type yields no intent, so nothing is shown.
        if (notificationIntent == null) {
            return;
        }

        // Request code equals the post id, and FLAG_UPDATE_CURRENT is set. A second push for post
        // 17 reuses the same PendingIntent and replaces its extras with the newer ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, Integer.valueOf(postId), notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        final Bitmap bm = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_launcher_material);

        // The watch display opens the same target as tapping the phone notification.
        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender()
                .setDisplayIntent(pendingIntent);

        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_ajax_fanzone)
                .setContentTitle(getString(R.string.app_name))
                .setSound(RingtoneManager
                        .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setStyle(new NotificationCompat
                        .BigTextStyle().bigText(msg))
                .setColor(getResources().getColor(R.color.primary))
                .setAutoCancel(true)
                .setLargeIcon(bm)
                .setGroup(NOTIFICATIONS_GROUP_KEY)
                .setContentText(msg)
                .extend(wearableExtender)
                .setContentIntent(pendingIntent).build();

        // Uses the same id as the PendingIntent, so a new push for post 17 replaces the earlier
        // notification for post 17 instead of adding another.
        mNotificationManager.notify(Integer.valueOf(postId), notification);
    }

    /**
     * Maps a push type to an intent for ExternalLaunchActivity whose action is the type name.
     * "post" also adds condition 0 and the raw type. "like" and "react" carry only the post id and
     * item position -1. Any other value, or null, returns null.
     */
    private Intent checkPushType(String type, String postId) {
        Intent result = null;
        if (type != null) {
            switch (type) {
                case TYPE_POST:
                    result = new Intent(this, ExternalLaunchActivity.class);
                    result.setAction("post");
                    result.putExtra(ExternalLaunchActivity.ITEM_POSITION_KEY, -1);
                    result.putExtra(ExternalLaunchActivity.CONDITION_KEY, 0);
                    result.putExtra("type", type);
                    // Parsed to an int extra, e.g. "17" becomes 17.
                    result.putExtra(ExternalLaunchActivity.POST_ID_KEY, Integer.valueOf(postId));
                    break;
                case TYPE_LIKE:
                    result = new Intent(this, ExternalLaunchActivity.class);
                    result.setAction("like");
                    result.putExtra(ExternalLaunchActivity.POST_ID_KEY, Integer.valueOf(postId));
                    result.putExtra(ExternalLaunchActivity.ITEM_POSITION_KEY, -1);
                    break;
                case TYPE_REACT:
                    result = new Intent(this, ExternalLaunchActivity.class);
                    result.setAction("react");
                    result.putExtra(ExternalLaunchActivity.POST_ID_KEY, Integer.valueOf(postId));
                    result.putExtra(ExternalLaunchActivity.ITEM_POSITION_KEY, -1);
                    break;
            }
        }
        return result;
    }
}
