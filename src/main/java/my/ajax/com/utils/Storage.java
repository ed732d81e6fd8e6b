/*
 * Static helpers that read and write small values in several SharedPreferences files: credentials
 * and user id, the previous app version code, a run counter, rating and push-once flags, push
 * switch states, a live flag, per-id markers for likes, dislikes and shares, and per-post
 * counters. Every method first calls initSharedPreferences, which points the one static field at
 * the file that method needs and then uses it at once. The field therefore only reflects the most
 * recent call. Writes go through apply, so later reads in the process see them before they reach
 * disk. Methods without a Context parameter use AjaxApplication.sApplicationContext, which must
 * already be set.
 */
package my.ajax.com.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import my.ajax.com.application.AjaxApplication;

public class Storage {
    /**
     * File name for the live flag.
     */
    public static final String SHARED_PREFERENCES = "ajaxfanzone";
    /**
     * Used as a file name; PREVIOUS_VERSION_CODE is the key inside that file.
     */
    public static final String VERSION_CODE = "VERSION_CODE";
    public static final String LIKES_PREFERENCES = "likes";
    public static final String POST_LIKES_PREFERENCES = "post_likes";
    public static final String POST_FACEBOOK_SHARED_PREFERENCES = "post_facebook_shared";
    public static final String POST_TWITTER_SHARED_PREFERENCES = "post_twitter_shared";
    public static final String POST_GOOGLEPLUS_SHARED_PREFERENCES = "post_googlePlus_shared";
    public static final String POST_WHATSAPP_SHARED_PREFERENCES = "post_whatsapp_shared";
    public static final String COUNTERS_PREFERENCES = "counters";
    public static final String POST_DISLIKES_PREFERENCES = "post_dislikes";
    public static final String SET_PUSH_ON_ONCE = "set_push";
    /**
     * File that holds the run count, the rated flag and the push-once flag.
     */
    public static final String FIRST_RUN_AFTER_UPD_PREFERENCES = "is_run";
    public static final String PUSH_PREFERENCES = "pushes";
    public static final String RUN_SINCE_UPDATE_CODE = "update_code";
    public static final String CREDENTIALS_PREFERENCES = "credentials";
    /**
     * Returned by getPreviousVersionCode when no version has been stored yet.
     */
    public static final int NO_VERSION_CODE = -1;
    public static final String PREVIOUS_VERSION_CODE = "PREVIOUS_VERSION_CODE";
    private static final String USER_ID = "user_id";
    private static final String LOGIN = "login_field";
    private static final String PASSWORD = "password_field";
    private static final String PUSH_NEWS = "news_push_field";
    private static final String PUSH_LIVEMATCH = "livematch_push_field";
    private static final String PUSH_REACT = "react_push_field";
    private static final String PUSH_LIKE = "like_push_field";
    private static final String IS_LIVE = "is_live";
    private static final String RATE_NEVER = "rate_never";
    private static final String RUN_COUNT = "run_count";

    /**
     * Rebound by every public method, so its current file depends on the last call made.
     */
    private static SharedPreferences sharedPreferences;

    /**
     * Opens the named private preferences file and fails loudly if the platform returns null.
     */
    private static void initSharedPreferences(Context context, String prefId) {
        sharedPreferences = context.getSharedPreferences(prefId, Context.MODE_PRIVATE);
        if (sharedPreferences == null)
            throw new NullPointerException("context.getSharedPreferences() with prefId = " + prefId + " returned null");
    }

    /**
     * Stores both strings in the credentials file, in the same file as the user id.
     */
    public static void saveCredentials(Context context, String login, String password) {
        initSharedPreferences(context, CREDENTIALS_PREFERENCES);
        Editor editor = sharedPreferences.edit();
        editor.putString(LOGIN, login);
        editor.putString(PASSWORD, password);
        editor.apply();
    }

    /**
     * Returns {login, password}; each is "" when not stored.
     */
    public static String[] getCredentials(Context context) {
        initSharedPreferences(context, CREDENTIALS_PREFERENCES);
        return new String[]{sharedPreferences.getString(LOGIN, ""), sharedPreferences.getString(PASSWORD, "")};
    }

    public static void saveUserID(Context context, int id) {
        initSharedPreferences(context, CREDENTIALS_PREFERENCES);
        Editor editor = sharedPreferences.edit();
        editor.putInt(USER_ID, id);
        editor.apply();
    }

    public static int getUserID(Context context) {
        initSharedPreferences(context, CREDENTIALS_PREFERENCES);
        // 0 when no id has been saved.
        return sharedPreferences.getInt(USER_ID, 0);
    }

    public static boolean isCredentialsSaved(Context context) {
        initSharedPreferences(context, CREDENTIALS_PREFERENCES);
        // Checks only the login key, so saving just a user id does not make this true.
        return sharedPreferences.contains(LOGIN);
    }

    public static int getPreviousVersionCode() {
        initSharedPreferences(AjaxApplication.sApplicationContext, VERSION_CODE);
        // NO_VERSION_CODE (-1) when nothing has been stored.
        return sharedPreferences.getInt(PREVIOUS_VERSION_CODE, NO_VERSION_CODE);
    }

    public static void setPreviousVersionCode(int versionCode) {
        initSharedPreferences(AjaxApplication.sApplicationContext, VERSION_CODE);
        sharedPreferences.edit().putInt(PREVIOUS_VERSION_CODE, versionCode).apply();
    }

    /**
     * Sets the counter back to 0 in the first-run file.
     */
    public static void resetRunCount() {
        initSharedPreferences(AjaxApplication.sApplicationContext, FIRST_RUN_AFTER_UPD_PREFERENCES);
        Editor editor = sharedPreferences.edit();
        editor.putInt(RUN_COUNT, 0);
        editor.apply();
    }

    public static int getRunCount() {
        initSharedPreferences(AjaxApplication.sApplicationContext, FIRST_RUN_AFTER_UPD_PREFERENCES);
        return sharedPreferences.getInt(RUN_COUNT, 0);
    }

    /**
     * Read-modify-write: getRunCount reopens the same file, so the editor and the read agree. A
     * stored 2 becomes 3, and an absent count becomes 1.
     */
    public static void incrementRunCount() {
        initSharedPreferences(AjaxApplication.sApplicationContext, FIRST_RUN_AFTER_UPD_PREFERENCES);
        Editor editor = sharedPreferences.edit();
        editor.putInt(RUN_COUNT, getRunCount() + 1);
        editor.apply();
    }

    /**
     * Reads the RATE_NEVER key and defaults to false.
     */
    public static boolean isRated(Context context) {
        initSharedPreferences(context, FIRST_RUN_AFTER_UPD_PREFERENCES);
        return sharedPreferences.getBoolean(RATE_NEVER, false);
    }

    public static void saveRated(boolean isRated, Context context) {
        initSharedPreferences(context, FIRST_RUN_AFTER_UPD_PREFERENCES);
        Editor editor = sharedPreferences.edit();
        editor.putBoolean(RATE_NEVER, isRated);
        editor.apply();
    }

    /**
     * Index order is news, react, like, livematch. The array needs at least four elements, and
     * none may be null, because each Boolean is unboxed by putBoolean.
     */
    public static void savePushesStates(Context context, Boolean[] switchStates) {
        initSharedPreferences(context, PUSH_PREFERENCES);
        Editor editor = sharedPreferences.edit();

        editor.putBoolean(PUSH_NEWS, switchStates[0]);

        editor.putBoolean(PUSH_REACT, switchStates[1]);
        editor.putBoolean(PUSH_LIKE, switchStates[2]);
        editor.putBoolean(PUSH_LIVEMATCH, switchStates[3]);

        Log.e("SharedPreferences", "news: "+switchStates[0]+
                " ,react: "+switchStates[1]+
                " ,like:"+switchStates[2]+
                " ,livematch: "+switchStates[3]);
        editor.apply();
    }

    /**
     * Same index order as savePushesStates. Absent keys default to news on, react and like off.
     * The fourth slot is the constant false and does not read the stored livematch value.
     */
    public static Boolean[] getPushesStates(Context context) {
        initSharedPreferences(context, PUSH_PREFERENCES);
        return new Boolean[]{
                sharedPreferences.getBoolean(PUSH_NEWS, true),
                sharedPreferences.getBoolean(PUSH_REACT, false),
                sharedPreferences.getBoolean(PUSH_LIKE, false),
                false
        };
    }

    /**
     * Clears the whole credentials file, which also removes the id stored by saveUserID.
     */
    public static void clearCredentials(Context context) {
        initSharedPreferences(context, CREDENTIALS_PREFERENCES);
        Editor editor = sharedPreferences.edit();
        editor.clear().apply();
    }

    /**
     * Kept in the main "ajaxfanzone" file.
     */
    public static void saveIsLive(Context context, boolean isLive) {
        initSharedPreferences(context, SHARED_PREFERENCES);
        Editor editor = sharedPreferences.edit();
        editor.putBoolean(IS_LIVE, isLive);
        editor.apply();
    }

    public static boolean getIsLive(Context context) {
        initSharedPreferences(context, SHARED_PREFERENCES);
        return sharedPreferences.getBoolean(IS_LIVE, false);
    }

    /**
     * The key is the decimal id, e.g. comment 42 is stored as "42" → true. It uses the application
     * context, not a caller's.
     */
    public static void saveLikedCommentId(int commentId) {
        initSharedPreferences(AjaxApplication.sApplicationContext, LIKES_PREFERENCES);
        Editor editor = sharedPreferences.edit();
        editor.putBoolean(String.valueOf(commentId), true);
        editor.apply();
    }

    /**
     * The save methods below follow the same pattern, one file per kind of marker. Each writes
     * only true, and no method here sets a marker back to false.
     */
    public static void saveLikedPostId(Context context, int postId) {
        initSharedPreferences(context, POST_LIKES_PREFERENCES);
        Editor editor = sharedPreferences.edit();
        editor.putBoolean(String.valueOf(postId), true);
        editor.apply();
    }

    public static void saveDislikedPostId(Context context, int postId) {
        initSharedPreferences(context, POST_DISLIKES_PREFERENCES);
        Editor editor = sharedPreferences.edit();
        editor.putBoolean(String.valueOf(postId), true);
        editor.apply();
    }

    public static void savedFacebookSharedPost(Context context, int postId) {
        initSharedPreferences(context, POST_FACEBOOK_SHARED_PREFERENCES);
        Editor editor = sharedPreferences.edit();
        editor.putBoolean(String.valueOf(postId), true);
        editor.apply();
    }

    public static void savedTwitterSharedPost(Context context, int postId) {
        initSharedPreferences(context, POST_TWITTER_SHARED_PREFERENCES);
        Editor editor = sharedPreferences.edit();
        editor.putBoolean(String.valueOf(postId), true);
        editor.apply();
    }

    public static void savedGooglePlusSharedPost(Context context, int postId) {
        initSharedPreferences(context, POST_GOOGLEPLUS_SHARED_PREFERENCES);
        Editor editor = sharedPreferences.edit();
        editor.putBoolean(String.valueOf(postId), true);
        editor.apply();
    }

    public static void savedWhatsAppSharedPost(Context context, int postId) {
        initSharedPreferences(context, POST_WHATSAPP_SHARED_PREFERENCES);
        Editor editor = sharedPreferences.edit();
        editor.putBoolean(String.valueOf(postId), true);
        editor.apply();
    }

    /**
     * The check methods below return false when the id's key is absent.
     */
    public static boolean isCommentLiked(Context context, int commentId) {
        initSharedPreferences(context, LIKES_PREFERENCES);
        return sharedPreferences.getBoolean(String.valueOf(commentId), false);
    }

    public static boolean isPostLiked(Context context, int postId) {
        initSharedPreferences(context, POST_LIKES_PREFERENCES);
        return sharedPreferences.getBoolean(String.valueOf(postId), false);
    }

    public static boolean isPostDisliked(Context context, int postId) {
        initSharedPreferences(context, POST_DISLIKES_PREFERENCES);
        return sharedPreferences.getBoolean(String.valueOf(postId), false);
    }

    public static boolean isPostFacebookShared(Context context, int postId) {
        initSharedPreferences(context, POST_FACEBOOK_SHARED_PREFERENCES);
        return sharedPreferences.getBoolean(String.valueOf(postId), false);
    }

    public static boolean isPostTwitterShared(Context context, int postId) {
        initSharedPreferences(context, POST_TWITTER_SHARED_PREFERENCES);
        return sharedPreferences.getBoolean(String.valueOf(postId), false);
    }

    public static boolean isPostGooglePlusShared(Context context, int postId) {
        initSharedPreferences(context, POST_GOOGLEPLUS_SHARED_PREFERENCES);
        return sharedPreferences.getBoolean(String.valueOf(postId), false);
    }

    public static boolean isPostWhatsAppShared(Context context, int postId) {
        initSharedPreferences(context, POST_WHATSAPP_SHARED_PREFERENCES);
        return sharedPreferences.getBoolean(String.valueOf(postId), false);
    }

    /**
     * Stores the count under the post id's decimal key in the counters file.
     */
    public static void saveCounterForPost(Context context, int postId, int count) {
        initSharedPreferences(context, COUNTERS_PREFERENCES);
        Editor editor = sharedPreferences.edit();
        editor.putInt(String.valueOf(postId), count);
        editor.apply();
    }

    public static int getCounterForPost(Context context, int postId) {
        initSharedPreferences(context, COUNTERS_PREFERENCES);
        // -1 when no count is stored, which keeps it distinct from a stored 0.
        return sharedPreferences.getInt(String.valueOf(postId), -1);
    }

    public static void setPushOnOnce(Context context) {
        initSharedPreferences(context, FIRST_RUN_AFTER_UPD_PREFERENCES);
        // Writes false, so getFirstPushOnce returns true only until this has run once.
        sharedPreferences.edit().putBoolean(SET_PUSH_ON_ONCE, false).apply();
    }

    public static boolean getFirstPushOnce(Context context){
        initSharedPreferences(context, FIRST_RUN_AFTER_UPD_PREFERENCES);
        return sharedPreferences.getBoolean(SET_PUSH_ON_ONCE, true);
    }

}
