/*
 * Login screen. Clicks on four controls are routed through onClick: password recovery opens a web
 * page, register swaps in RegisterFragment, cancel returns RESULT_OK, and login sends a
 * LoginRequest once both fields are filled and a network is active. While that request is in
 * flight, all four controls are disabled. On success LoginListener stores the credentials and the
 * returned user id, registers the push token, forces two push switches on, saves them, and sends
 * them with the token. On failure it shows a toast and re-enables the controls. Both push requests
 * are queued on the shared Volley queue after the activity has already called finish.
 */
package my.ajax.com.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import my.ajax.com.R;
import my.ajax.com.fragments.RegisterFragment;
import my.ajax.com.network.RequestQueueProvider;
import my.ajax.com.network.requests.LoginRequest;
import my.ajax.com.network.requests.SavePushRequest;
import my.ajax.com.network.requests.SavePushTokenRequest;
import my.ajax.com.push.PushManager;

import static my.ajax.com.utils.Storage.getCredentials;
import static my.ajax.com.utils.Storage.getPushesStates;
import static my.ajax.com.utils.Storage.getUserID;
import static my.ajax.com.utils.Storage.isCredentialsSaved;
import static my.ajax.com.utils.Storage.saveCredentials;
import static my.ajax.com.utils.Storage.savePushesStates;
import static my.ajax.com.utils.Storage.saveUserID;

public class LogInActivity extends AppCompatActivity implements View.OnClickListener, Response.Listener<Integer>, Response.ErrorListener {

    //Tag for receiving POST id
    public static final String POST_ID_DATA = "post_id";
    public static final int TAG_INT = 1;
    public static final String PARENT_ID_DATA = "comment_id";

    //UI
    private Button btnRegister;
    private Button btnAnnuleren;
    private Button btnLogin;
    private EditText etLoginField;
    private EditText etPasswordField;
    private TextView txtForgotPass;
    private InputMethodManager imm;
    private RelativeLayout layoutMain;
    private SavePushListener mSavePushListener;
    private LoginListener mLoginListener;
    private RequestQueue mRequestQueue;

    private static final String TAG = "LogInActivity";
    private static final String REQUEST_TAG = "Save_push_token_requests";

    /**
     * Given to the push-token request, so its result and any error are discarded.
     */
    private Response.Listener<Integer> mRequestListener = new Response.Listener<Integer>() {
        @Override
        public void onResponse(Integer response) {
        }
    };

    private Response.ErrorListener mRequestErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
        }
    };

    /**
     * Receives the SavePushRequest result: the integer response is logged at debug level, and
     * errors are ignored.
     */
    private class SavePushListener implements Response.Listener<Integer>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {

        }

        @Override
        public void onResponse(Integer response) {
            Log.d(TAG, response.toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);

        if (!getResources().getBoolean(R.bool.isTablet))
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        initComponents();

        // The queue comes from RequestQueueProvider, so requests keep running on the shared queue
        // after this activity finishes.
        mRequestQueue = RequestQueueProvider.getInstance(this).getRequestQueue();
        mLoginListener = new LoginListener();
        mSavePushListener = new SavePushListener();
    }

    /**
     * Whatever was clicked, including taps on layoutMain, which has no case here, the method ends
     * by hiding the keyboard and clearing focus from both fields.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_forgot_pass:
                String url = "https://club-portal.example/wp-login.php?action=lostpassword";
                String title = "Wachtwoord vergeten";
                Intent passwordRecoveryIntent = new Intent(this, WebViewActivity.class);
                passwordRecoveryIntent.putExtra(WebViewActivity.WEB_URL, url);
                passwordRecoveryIntent.putExtra(WebViewActivity.WEB_TITLE, title);
                // Tells WebViewActivity not to show an interstitial over the recovery page.
                passwordRecoveryIntent.putExtra("SHOW_INTERSTITIAL", false);
                startActivity(passwordRecoveryIntent);
                break;

            case R.id.btn_inloggen:
                // Both fields must be non-empty; otherwise a login_login_error toast is shown and
                // nothing is sent.
                if (!TextUtils.isEmpty(etLoginField.getText().toString()) &&
                        !TextUtils.isEmpty(etPasswordField.getText().toString())) {
                    ConnectivityManager cm = (ConnectivityManager)
                            getSystemService(CONNECTIVITY_SERVICE);
                    // getActiveNetworkInfo returns null when no network is active, hence the null
                    // check before isConnectedOrConnecting.
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    if (activeNetwork != null && activeNetwork
                            .isConnectedOrConnecting()) {
                        // Disabling the controls blocks a second submission while the request
                        // runs. Only the error listener re-enables them, because a successful
                        // login finishes the activity.
                        setBtnEnabled(false);
                        mRequestQueue.add(new LoginRequest(
                                etLoginField.getText().toString(),
                                etPasswordField.getText().toString(),
                                mLoginListener,
                                mLoginListener
                        )
                        );
                    } else {
                        Toast.makeText(this, "Error: Geen internetverbinding", Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.login_login_error), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.btn_registreren:
                RegisterFragment fragment = new RegisterFragment();
                // Popping the whole back stack first means the fragment replacing layout_main does
                // not sit on top of earlier fragment entries.
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                getSupportFragmentManager().
                        beginTransaction()
                        .replace(R.id.layout_main, fragment)
                        .commit();
                break;
            case R.id.btn_annuleren:
                // Cancelling still reports RESULT_OK, with an empty intent.
                setResult(Activity.RESULT_OK, new Intent());
                finish();
                break;
        }

        // No view may hold focus at this point
        View focusedView = getCurrentFocus();
        // getCurrentFocus returns null when no view has focus, and hideSoftInputFromWindow needs a
        // window token.
        if (focusedView != null) {
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
        etLoginField.clearFocus();
        etPasswordField.clearFocus();

    }

    /**
     * Must run after setContentView, because findViewById searches the inflated layout; imm is
     * what onClick uses to hide the keyboard.
     */
    private void initComponents() {
        btnLogin = findViewById(R.id.btn_inloggen);
        btnRegister = findViewById(R.id.btn_registreren);
        btnAnnuleren = findViewById(R.id.btn_annuleren);
        txtForgotPass = findViewById(R.id.txt_forgot_pass);
        layoutMain = findViewById(R.id.layout_main);
        btnLogin.setOnClickListener(this);
        btnRegister.setOnClickListener(this);
        btnAnnuleren.setOnClickListener(this);
        txtForgotPass.setOnClickListener(this);
        layoutMain.setOnClickListener(this);

        etLoginField = findViewById(R.id.et_username);
        etPasswordField = findViewById(R.id.et_password);

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * layoutMain is left out, so tapping the background still hides the keyboard while a request
     * is pending.
     */
    private void setBtnEnabled(boolean enabled) {
        btnLogin.setEnabled(enabled);
        btnRegister.setEnabled(enabled);
        btnAnnuleren.setEnabled(enabled);
        txtForgotPass.setEnabled(enabled);
    }


    private class LoginListener implements Response.Listener<Integer>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            // NoConnectionError gets a localized message; every other error shows the Volley
            // error's own message.
            if (error instanceof NoConnectionError)
                Toast.makeText(LogInActivity.this, getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
            else
                Toast.makeText(LogInActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            setBtnEnabled(true);
        }

        @Override
        public void onResponse(Integer response) {

            // Credentials are written only when none are saved or the saved username, index 0, is
            // empty. Otherwise the stored pair is kept even if different ones were just typed.
            if (!isCredentialsSaved(LogInActivity.this) ||
                    (isCredentialsSaved(LogInActivity.this) && TextUtils.isEmpty(getCredentials(LogInActivity.this)[0]))) {
                saveCredentials(LogInActivity.this,
                        etLoginField.getText().toString(),
                        etPasswordField.getText().toString());
            }

            // The integer in the login response is kept as the user id.
            saveUserID(LogInActivity.this, response);
            // finish only schedules the activity's destruction, so the rest of this method still
            // runs.
            LogInActivity.this.finish();

            // Drops any queued requests tagged REQUEST_TAG before a new token registration is
            // queued.
            mRequestQueue.cancelAll(REQUEST_TAG);

            // The user id is read back from storage just after being saved, so the registration
            // uses the value from this login.
            final SavePushTokenRequest savePushTokenRequest = new SavePushTokenRequest(
                    LogInActivity.this,
                    getUserID(LogInActivity.this),
                    PushManager.getInstance(LogInActivity.this).getToken(),
                    mRequestListener,
                    mRequestErrorListener
            );
            mRequestQueue.add(savePushTokenRequest);


            // Entries 1 and 2 are switched on at every login; all other entries keep their stored
            // values.
            Boolean[] switches = getPushesStates(LogInActivity.this);
            switches[1] = true;
            switches[2] = true;

            savePushesStates(LogInActivity.this, switches);

            // The same array that was just saved is sent along with the push token.
            SavePushRequest savePushRequest = new SavePushRequest(
                    switches,
                    PushManager.getInstance(LogInActivity.this).getToken(),
                    mSavePushListener,
                    mSavePushListener
            );
            mRequestQueue.add(savePushRequest);

            Toast.makeText(LogInActivity.this, R.string.txt_feedback_logged_in, Toast.LENGTH_SHORT).show();
            LogInActivity.this.finish();
        }
    }

    /**
     * Overriding Provided Interfaces
     */
    @Override
    public void onResponse(Integer response) {
    }

    /**
     * The activity is declared as a listener, but the login request receives mLoginListener, so
     * these activity-level callbacks do nothing.
     */
    @Override
    public void onErrorResponse(VolleyError error) {

    }
}
