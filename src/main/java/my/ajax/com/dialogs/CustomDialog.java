/*
 * Hosts six small pop-ups (push, login, ranking, rate, like and share) in one frameless
 * DialogFragment, picking the card to show from an argument string. onCreateView inflates one
 * shared layout, and openRelevantDialog reveals the chosen card and binds only that card's buttons
 * into a fresh Holder. Every bound button routes to the single onClick, which dispatches by view
 * id to login, registration, rating, like or share actions. Login and registration go through
 * Volley: their listeners store credentials and the user id, then queue two requests that update
 * push settings. onDismiss runs last and, for the rate card, records a "not rated" answer unless a
 * rate button already settled it.
 */
package my.ajax.com.dialogs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import my.ajax.com.R;
import my.ajax.com.activities.MainActivity;
import my.ajax.com.activities.WebViewActivity;
import my.ajax.com.application.AjaxApplication;
import my.ajax.com.fragments.UserScoreFragment;
import my.ajax.com.network.RequestQueueProvider;
import my.ajax.com.network.requests.LoginRequest;
import my.ajax.com.network.requests.RegisterRequest;
import my.ajax.com.network.requests.SavePushRequest;
import my.ajax.com.network.requests.SavePushTokenRequest;
import my.ajax.com.push.PushManager;
import my.ajax.com.utils.Storage;

/**
 * Acts as its own click listener, so every button bound in the init methods arrives in onClick and
 * is told apart only by its view id.
 */
public class CustomDialog extends DialogFragment implements DialogInterface.OnDismissListener, View.OnClickListener {

    public static final String TAG = CustomDialog.class.getSimpleName();
    /**
     * Argument key holding which dialog (of instances of this class) will be opened.
     */
    private static final String DIALOG = "DIALOG";
    /**
     * These keys are the values a caller passes to newInstance; openRelevantDialog and onDismiss
     * switch on them, and initDialogs uses them to find the matching card.
     */
    public static final String DIALOG_PUSH = "DIALOG_PUSH";
    public static final String DIALOG_LOG = "DIALOG_LOG";
    public static final String DIALOG_RANK = "DIALOG_RANK";
    public static final String DIALOG_RATE = "DIALOG_RATE";
    public static final String DIALOG_LIKE = "DIALOG_LIKE";
    public static final String DIALOG_SHARE = "DIALOG_SHARE";
    /**
     * Replaced by a new Holder on each initDialogs call, so it holds only the views of the card
     * currently shown.
     */
    private Holder mHolder;
    /**
     * Read from the arguments in openRelevantDialog and read again in onDismiss; if it is null, no
     * card is set up and mHolder stays null.
     */
    private String mDialog = null;
    private Activity mActivity;
    private RequestQueue mRequestQueue;
    private RegisterListener mRegisterListener;
    private LoginListener mLoginListener;
    /**
     * Set only by the "now" and "never" rate buttons before dismiss, so that onDismiss does not
     * overwrite their saved answer with false.
     */
    private boolean mRated = false;
    /**
     * Checked by both network listeners to decide whether a successful login or registration
     * closes the dialog; nothing in this class sets it to false.
     */
    private boolean isLoginOnly = true;
    /**
     * Makes the registration button a two-step control: the first press shows the e-mail field,
     * and later presses submit the form.
     */
    private boolean isRegistrationPressed = false;

    /**
     * Builds a fresh dialog with the card key in its arguments, so the key survives when the
     * fragment is recreated; the receiving instance is not used.
     */
    public CustomDialog newInstance(String dialog) {

        CustomDialog customDialog = new CustomDialog();


        Bundle bundle = new Bundle();
        bundle.putString(DIALOG, dialog);

        customDialog.setArguments(bundle);
        // The no-frame style, together with the full-size background view in the layout, lets a
        // tap outside the card reach the background click handler.
        customDialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.dialog_theme);
        return customDialog;

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept so the Volley listeners, which may run later, have an Activity for Storage calls,
        // strings and toasts.
        mActivity = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View startView = inflater.inflate(R.layout.dialog_custom, container, false);
        // Runs before the listeners and queue are assigned; that is fine because their fields are
        // only read from click handlers, which fire after onCreateView returns.
        openRelevantDialog(startView);
        mLoginListener = new LoginListener();
        mRegisterListener = new RegisterListener();
        mRequestQueue = RequestQueueProvider.getInstance(getContext()).getRequestQueue();

        return startView;
    }

    private void openRelevantDialog(final View startView) {
        mDialog = getArguments().getString(DIALOG);


        // Must come before the dialog's content view is set, which DialogFragment does after
        // onCreateView, or requestFeature throws.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);


        // Any unknown key falls through to the push card, but a null key shows no card at all.
        if (mDialog != null) {
            switch (mDialog) {
                case DIALOG_PUSH:
                    initDialogs(startView, DIALOG_PUSH);
                    getDialog().setCanceledOnTouchOutside(true);
                    mHolder.mPush.setVisibility(View.VISIBLE);
                    break;
                case DIALOG_LOG:
                    initDialogs(startView, DIALOG_LOG);
                    mHolder.mLog.setVisibility(View.VISIBLE);
                    initLogDialog(startView);
                    break;
                case DIALOG_RANK:
                    initDialogs(startView, DIALOG_RANK);
                    getDialog().setCanceledOnTouchOutside(true);
                    mHolder.mRank.setVisibility(View.VISIBLE);
                    initRankDialog(startView);
                    break;
                case DIALOG_RATE:
                    initDialogs(startView, DIALOG_RATE);
                    // Back and outside taps cannot close the rate card, so the user must pick one
                    // of its controls, each of which writes a rated flag.
                    getDialog().setCancelable(false);
                    mHolder.mRate.setVisibility(View.VISIBLE);
                    initRateDialog(startView);
                    break;
                case DIALOG_LIKE:
                    initDialogs(startView, DIALOG_LIKE);
                    getDialog().setCanceledOnTouchOutside(true);
                    mHolder.mLike.setVisibility(View.VISIBLE);
                    initLikeDialog(startView);
                    break;
                case DIALOG_SHARE:
                    initDialogs(startView, DIALOG_SHARE);
                    getDialog().setCanceledOnTouchOutside(true);
                    mHolder.mShare.setVisibility(View.VISIBLE);
                    initShareDialog(startView);
                    break;
                default:
                    initDialogs(startView, DIALOG_PUSH);
                    getDialog().setCanceledOnTouchOutside(true);
                    mHolder.mPush.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Binds the share card's only button, which sends an analytics event and then opens the share
     * sheet.
     */
    private void initShareDialog(View startView) {
        mHolder.mShareButton = (Button) startView.findViewById(R.id.share_dialog_button);
        mHolder.mShareButton.setOnClickListener(this);
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mDialog != null) {
            switch (mDialog) {
                case DIALOG_PUSH:
                    Log.d(TAG, DIALOG_PUSH);
                    break;
                case DIALOG_LOG:
                    Log.d(TAG, DIALOG_LOG);
                    break;
                case DIALOG_RANK:
                    Log.d(TAG, DIALOG_RANK);
                    break;
                case DIALOG_RATE:
                    Log.d(TAG, DIALOG_RATE);
                    // Closing the rate card without "now" or "never" counts as "ask again", so the
                    // flag is stored as false.
                    if (mRated == false) {
                        Storage.saveRated(false, mActivity);
                    }
                    break;
                case DIALOG_LIKE:
                    Log.d(TAG, DIALOG_LIKE);
                    break;
                case DIALOG_SHARE:
                    Log.d(TAG, DIALOG_SHARE);
                    break;
            }
        }
    }

    @Override
    public void onClick(final View v) {
        Fragment fragment = null;
        String title = null;

        switch (v.getId()) {
            case R.id.dialog_background:
                dismiss();
                break;
            case R.id.login_login_btn:
                logIn();
                break;
            case R.id.login_registration_btn:
                register();
                break;
            case R.id.login_forgotpassword_btn:
                forgotPassword();
                break;
            case R.id.ranking_dialog_button:
                fragment = new UserScoreFragment();
                title = getString(R.string.nav_drawer_score);
                dismiss();
                break;
            // Tapping the rate text behaves the same as "later": store false and close, letting
            // onDismiss repeat the same false value.
            case R.id.rate_dialog_text:
                Storage.saveRated(false, mActivity);
                this.dismiss();
                break;
            case R.id.rate_later:
                Storage.saveRated(false, mActivity);
                this.dismiss();
                break;
            // mRated is set before dismiss so that the onDismiss check sees it and keeps the
            // stored true.
            case R.id.rate_never:
                mRated = true;
                Storage.saveRated(true, mActivity);
                this.dismiss();
                break;
            // Opens the store page first, then stores true; mRated is already true when onDismiss
            // runs, so the answer is not reset.
            case R.id.rate_now:
                mRated = true;
                startRateIntent();
                Storage.saveRated(true, mActivity);
                dismiss();
                break;
            case R.id.like_dialog_button:
                ((AjaxApplication) (getActivity()).getApplication()).sendPopupEvent(getResources().getString(R.string.popup_facebook_like_clicked));
                likeApp();
                break;
            case R.id.share_dialog_button:
                ((AjaxApplication) (getActivity()).getApplication()).sendPopupEvent(getResources().getString(R.string.popup_facebook_share_clicked));
                share();
                break;
        }

        // The cast needs the host to be a MainActivity, or it throws ClassCastException; the
        // toolbar title is then set to the string chosen in the switch.
        if (fragment != null) {
            ((MainActivity) getActivity()).openFragment(fragment);
            ((TextView) getActivity().findViewById(R.id.toolbar_title)).setText(title);
        }
    }

    /**
     * Builds link content with a fixed URL, title and description, shows the share dialog over the
     * host activity and closes this dialog.
     */
    private void share() {
        ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse("https://share.example/app"))
                .setContentTitle("Ajax Fanzone")
                .setContentDescription("Ik gebruik de Ajax Fanzone app.")
                .build();
        ShareDialog.show(getActivity(), shareLinkContent);

        dismiss();
    }

    private void likeApp() {

        // A plain view intent on the page URL from resources lets the system pick a browser or app
        // to open it.
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(getString(R.string.facebook_page_url)));
        this.startActivity(intent);

        dismiss();
    }

    /**
     * Opens the password recovery page inside the app's WebViewActivity with a fixed title; the
     * extra passed as false is read by that activity.
     */
    private void forgotPassword() {
        final String url = "http://forum.example/wp-login.php?action=lostpassword";
        final String title = "Wachtwoord vergeten";

        Intent passwordRecoveryIntent = new Intent(mActivity, WebViewActivity.class);
        passwordRecoveryIntent.putExtra(WebViewActivity.WEB_URL, url);
        passwordRecoveryIntent.putExtra(WebViewActivity.WEB_TITLE, title);
        passwordRecoveryIntent.putExtra("SHOW_INTERSTITIAL", false);
        startActivity(passwordRecoveryIntent);

    }

    /**
     * Example: the first press hides the login button and shows the e-mail field; the next press
     * with name "a", password "b" and e-mail "c" queues a RegisterRequest, while any empty field
     * shows an error toast instead.
     */
    private void register() {
        if (!isRegistrationPressed) {
            mHolder.mLoginButton.setVisibility(View.GONE);
            mHolder.mEmailField.setVisibility(View.VISIBLE);

            isRegistrationPressed = true;
        } else if (!TextUtils.isEmpty(mHolder.mLoginField.getText().toString()) && !TextUtils.isEmpty(mHolder.mPasswordField.getText().toString()) && !TextUtils.isEmpty(mHolder.mEmailField.getText().toString())) {
            // The same RegisterListener handles both the success and the error callback.
            mRequestQueue.add(new RegisterRequest(mHolder.mLoginField.getText().toString(), mHolder.mPasswordField.getText().toString(), mHolder.mEmailField.getText().toString(), mRegisterListener, mRegisterListener));
        } else {
            Toast.makeText(mActivity, getString(R.string.login_registration_error), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Both fields must be non-empty before a LoginRequest is queued; LoginListener receives its
     * result or error.
     */
    private void logIn() {
        if (!TextUtils.isEmpty(mHolder.mLoginField.getText().toString()) && !TextUtils.isEmpty(mHolder.mPasswordField.getText().toString())) {
            mRequestQueue.add(new LoginRequest(mHolder.mLoginField.getText().toString(), mHolder.mPasswordField.getText().toString(), mLoginListener, mLoginListener));
        } else {
            Toast.makeText(mActivity, getString(R.string.login_login_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Tries the store app's market scheme first; if no activity can handle it, the catch opens the
     * store's web page instead.
     */
    private void startRateIntent() {
        String packageName = "my.ajax.com";
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+ packageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+ packageName)));
        }
    }

    /**
     * Every card shares the background view, whose click dismisses the dialog, and only the card
     * for the requested key is looked up.
     */
    private void initDialogs(View startView, final String dialogToInflate) {
        mHolder = new Holder();
        mHolder.mBackground = (RelativeLayout) startView.findViewById(R.id.dialog_background);
        mHolder.mBackground.setOnClickListener(this);

        switch (dialogToInflate) {
            case DIALOG_PUSH:
                mHolder.mPush = (CardView) startView.findViewById(R.id.custom_dialog_push);
                break;
            case DIALOG_LOG:
                mHolder.mLog = (CardView) startView.findViewById(R.id.custom_dialog_log);
                break;
            case DIALOG_RANK:
                mHolder.mRank = (CardView) startView.findViewById(R.id.custom_dialog_rank);
                break;
            case DIALOG_RATE:
                mHolder.mRate = (CardView) startView.findViewById(R.id.custom_dialog_rate);
                break;
            // For the like and share cards, a "shown" analytics event is sent when the card is set
            // up, before the user taps anything.
            case DIALOG_LIKE:
                ((AjaxApplication) (getActivity()).getApplication()).sendPopupEvent(getResources().getString(R.string.popup_facebook_like_showed));
                mHolder.mLike = (CardView) startView.findViewById(R.id.custom_dialog_like);
                break;
            case DIALOG_SHARE:
                ((AjaxApplication) (getActivity()).getApplication()).sendPopupEvent(getResources().getString(R.string.popup_facebook_share_showed));
                mHolder.mShare = (CardView) startView.findViewById(R.id.custom_dialog_share);
                break;
        }

    }

    private void initLogDialog(View startView) {
        mHolder.mLoginButton = (Button) startView.findViewById(R.id.login_login_btn);
        mHolder.mLoginButton.setOnClickListener(this);
        mHolder.mRegistrationButton = (Button) startView.findViewById(R.id.login_registration_btn);
        mHolder.mRegistrationButton.setOnClickListener(this);
        mHolder.mForgotPasswordButton = (Button) startView.findViewById(R.id.login_forgotpassword_btn);
        mHolder.mForgotPasswordButton.setOnClickListener(this);

        mHolder.mLoginField = (EditText) startView.findViewById(R.id.login_login_field);
        mHolder.mPasswordField = (EditText) startView.findViewById(R.id.login_password_field);
        mHolder.mEmailField = (EditText) startView.findViewById(R.id.login_email_field);
        // Registration needs the e-mail field, so it starts hidden and register reveals it on the
        // first press.
        mHolder.mEmailField.setVisibility(View.GONE);
    }

    private void initRankDialog(View startView) {
        mHolder.mRankingButton = (Button) startView.findViewById(R.id.ranking_dialog_button);
        mHolder.mRankingButton.setOnClickListener(this);
    }

    private void initLikeDialog(View startView) {
        mHolder.mLikeButton = (Button) startView.findViewById(R.id.like_dialog_button);
        mHolder.mLikeButton.setOnClickListener(this);
    }

    /**
     * Binds all four rate controls; each one writes a rated flag in onClick before it closes the
     * dialog.
     */
    private void initRateDialog(final View startView) {

        mHolder.mRateNow = (Button) startView.findViewById(R.id.rate_now);
        mHolder.mRateNow.setOnClickListener(this);

        mHolder.mRateLater = (Button) startView.findViewById(R.id.rate_later);
        mHolder.mRateLater.setOnClickListener(this);

        mHolder.mRateNever = (Button) startView.findViewById(R.id.rate_never);
        mHolder.mRateNever.setOnClickListener(this);

        mHolder.mRateText = (TextView) startView.findViewById(R.id.rate_dialog_text);
        mHolder.mRateText.setOnClickListener(this);

    }

    /**
     * Keeps the views found for the current card; fields for other cards stay null, so only the
     * fields set by the matching init method may be used.
     */
    private class Holder {
        CardView mPush;
        CardView mLog;
        CardView mRank;
        CardView mRate;
        CardView mLike;
        CardView mShare;
        RelativeLayout mBackground;
        Button mRateNow;
        Button mRateLater;
        Button mRateNever;
        TextView mRateText;
        EditText mLoginField;
        EditText mPasswordField;
        EditText mEmailField;
        Button mLoginButton;
        Button mRegistrationButton;
        Button mForgotPasswordButton;
        Button mRankingButton;
        Button mLikeButton;
        Button mShareButton;
    }

    /**
     * Handles RegisterRequest results, where a successful response is the new user's id as an
     * Integer.
     */
    private class RegisterListener implements Response.Listener<Integer>, Response.ErrorListener {

        @Override
        public void onResponse(Integer response) {
            // Credentials and user id are written only when none are stored or the first stored
            // credential entry is empty, so an existing account is not replaced.
            if (!Storage.isCredentialsSaved(CustomDialog.this.mActivity) || Storage.isCredentialsSaved(CustomDialog.this.mActivity) && TextUtils.isEmpty(Storage.getCredentials(CustomDialog.this.mActivity)[0])) {
                Storage.saveCredentials(CustomDialog.this.mActivity, mHolder.mLoginField.getText().toString(), mHolder.mPasswordField.getText().toString());
                Storage.saveUserID(CustomDialog.this.getContext(), response);
                Toast.makeText(CustomDialog.this.mActivity, "U bent ingelogd", Toast.LENGTH_LONG).show();
            }

            // Dismissing here does not stop the requests queued below, which still read mActivity
            // and the push token.
            if (isLoginOnly) {
                CustomDialog.this.dismiss();
            }

            // Entries 1 and 2 of the stored push switches are turned on and saved before the
            // switch array is sent to the server.
            Boolean[] switches = Storage.getPushesStates(CustomDialog.this.mActivity);
            switches[1] = true;
            switches[2] = true;
            Storage.savePushesStates(CustomDialog.this.mActivity, switches);

            // Both callbacks are empty, so a failed push-settings save is silent.
            mRequestQueue.add(new SavePushRequest(switches, (PushManager.getInstance(mActivity)).getToken(), new Response.Listener<Integer>() {
                @Override
                public void onResponse(Integer response) {

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }));

            //Save RegID on server
            SavePushTokenRequest savePushTokenRequest = new SavePushTokenRequest(CustomDialog.this.getContext(), response.intValue(), PushManager.getInstance(CustomDialog.this.getActivity()).getToken(), new Response.Listener<Integer>() {
                @Override
                public void onResponse(Integer response) {
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            mRequestQueue.add(savePushTokenRequest);
        }

        /**
         * Like RegisterFragment: no connection gets its own text, otherwise the server's reason
         * (such as a taken name) is shown, or a general failure when the error carries none.
         */
        @Override
        public void onErrorResponse(VolleyError error) {
            String message = error.getMessage();
            if (error instanceof NoConnectionError) {
                message = mActivity.getString(R.string.no_internet_connection);
            } else if (TextUtils.isEmpty(message)) {
                message = mActivity.getString(R.string.login_registration_failed);
            }
            // The application context lets the toast show even if this dialog or its activity has
            // already closed.
            Toast.makeText(mActivity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles LoginRequest results; on success it does the same storage and push updates as
     * RegisterListener, with an id-logging step added.
     */
    private class LoginListener implements Response.Listener<Integer>, Response.ErrorListener {


        @Override
        public void onErrorResponse(VolleyError error) {
            // Every login error, including lack of connection, shows the same short toast.
            Toast.makeText(mActivity.getApplicationContext(), "Something went wrong with login...", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onResponse(Integer response) {
            // Same guard as for registration: the typed name and password are saved only if no
            // credentials are stored or the first stored entry is empty.
            if (!Storage.isCredentialsSaved(CustomDialog.this.mActivity) || (Storage.isCredentialsSaved(CustomDialog.this.mActivity) && TextUtils.isEmpty(Storage.getCredentials(CustomDialog.this.mActivity)[0]))) {
                Storage.saveCredentials(CustomDialog.this.mActivity, mHolder.mLoginField.getText().toString(), mHolder.mPasswordField.getText().toString());
                // Logs the returned user id under the "userId" tag.
                Log.i("userId", response.toString());
                Storage.saveUserID(CustomDialog.this.getContext(), response);
                Toast.makeText(CustomDialog.this.mActivity, "U bent ingelogd", Toast.LENGTH_LONG).show();
            }

            if (isLoginOnly) {
                CustomDialog.this.dismiss();
            }

            Boolean[] switches = Storage.getPushesStates(CustomDialog.this.mActivity);
            switches[1] = true;
            switches[2] = true;
            Storage.savePushesStates(CustomDialog.this.mActivity, switches);

            mRequestQueue.add(new SavePushRequest(switches, (PushManager.getInstance(mActivity)).getToken(), new Response.Listener<Integer>() {
                @Override
                public void onResponse(Integer response) {

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }));

            //Save RegID on server
            SavePushTokenRequest savePushTokenRequest = new SavePushTokenRequest(CustomDialog.this.getContext(), response.intValue(), PushManager.getInstance(CustomDialog.this.getActivity()).getToken(), new Response.Listener<Integer>() {
                @Override
                public void onResponse(Integer response) {
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            mRequestQueue.add(savePushTokenRequest);

        }
    }


}
