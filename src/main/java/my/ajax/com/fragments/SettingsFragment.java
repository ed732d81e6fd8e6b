/*
 * Lets the user switch three kinds of push notification and sign in or out. The switch states are
 * kept in Storage and sent with the push token to the server through Volley. reconfigureFragment
 * runs at setup, on resume, on logout and from the no-argument onButtonClick; it sets the
 * signed-in views and loads the states into the switches. Switch changes update the shared
 * mSwitchesState array, save it and send it after a one-second pause, while a button click sends
 * it at once. onDestroy cancels the settings requests by REQUEST_TAG and the token request by the
 * fragment tag.
 */
package my.ajax.com.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import my.ajax.com.R;
import my.ajax.com.activities.LogInActivity;
import my.ajax.com.application.AjaxApplication;
import my.ajax.com.interfaces.OnButtonClickListener;
import my.ajax.com.models.Comment;
import my.ajax.com.network.RequestQueueProvider;
import my.ajax.com.network.requests.SavePushRequest;
import my.ajax.com.network.requests.SavePushTokenRequest;
import my.ajax.com.push.PushManager;
import my.ajax.com.utils.Storage;

public class SettingsFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, OnButtonClickListener {
    /**
     * Groups every settings request so sendPushSettings and onDestroy can cancel them together.
     */
    private static final String REQUEST_TAG = "Save_push_requests";
    private static final String TAG = SettingsFragment.class.getSimpleName();

    private Handler mHandler;
    private Runnable mRunnable;
    /**
     * Index 0 is news, 1 react and 2 like; setSwitchesState also writes false at index 3, so the
     * array must hold at least four slots.
     */
    private Boolean[] mSwitchesState;
    private SavePushTokenListener mSavePushTokenListener;
    private SavePushSettingsListener mSavePushSettingsListener;

    private RequestQueue mRequestQueue;

    ToggleButton mNewsPushesSwitch;
    ToggleButton mReactPushesSwitch;
    ToggleButton mLikePushesSwitch;
    private Button mLoginButton;
    private TextView mUserNameView;
    private View mLoggedView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings, null);

        mRequestQueue = RequestQueueProvider.getInstance(getContext()).getRequestQueue();

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        initComponents(view);

        super.onViewCreated(view, savedInstanceState);
    }

    private void initComponents(View view) {
        mNewsPushesSwitch = (ToggleButton) view.findViewById(R.id.news_push_switch);
        mReactPushesSwitch = (ToggleButton) view.findViewById(R.id.react_push_switch);
        mLikePushesSwitch = (ToggleButton) view.findViewById(R.id.like_push_switch);
        mLoginButton = (Button) view.findViewById(R.id.settings_login_button);
        mUserNameView = (TextView) view.findViewById(R.id.settings_username);
        mLoggedView = view.findViewById(R.id.settings_logged_view);

        mHandler = new Handler();
        // Runs before the listeners below exist, so the switches it sets here fire no
        // onCheckedChanged; later calls from onResume or onClick do fire it and schedule a send.
        reconfigureFragment();

        /* Set listeners */
        mNewsPushesSwitch.setOnCheckedChangeListener(this);
        mReactPushesSwitch.setOnCheckedChangeListener(this);
        mLikePushesSwitch.setOnCheckedChangeListener(this);
        mLoginButton.setOnClickListener(this);

        mSavePushTokenListener = new SavePushTokenListener();
        mSavePushSettingsListener = new SavePushSettingsListener();

        mRunnable = new Runnable() {
            @Override
            public void run() {
                sendPushSettings();
            }
        };
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.settings_login_button:
                // The label picks the mode: the login text opens LogInActivity, and any other text
                // signs out by clearing the credentials and rebuilding the view.
                if (getString(R.string.login_button_text).equals(((Button) v).getText())) {
                    startActivity(new Intent(getActivity(), LogInActivity.class));
                } else {
                    Storage.clearCredentials(getActivity());
                    reconfigureFragment();
                }
                break;
        }
        // Any click sends the current states at once, without the debounce pause.
        this.setSwitchesState();
        this.sendPushSettings();
        Storage.savePushesStates(getActivity(), mSwitchesState);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.setSwitchesState();

        // Debounce: send the settings only once the switches stop changing
        mHandler.removeCallbacks(mRunnable);
        // Example: changes at 0 ms and 600 ms leave one send at 1600 ms.
        mHandler.postDelayed(mRunnable, 1000);

        Storage.savePushesStates(getActivity(), mSwitchesState);
    }

    /**
     * Signed out, the react and like switches are unchecked and disabled; signed in, they are
     * enabled and the name shows from the first credential entry. The news switch is not touched
     * by either branch.
     */
    private void reconfigureFragment() {
        if (!Storage.isCredentialsSaved(getActivity())) {
            /* User is not signed in */
            mLoggedView.setVisibility(View.GONE);
            mLoginButton.setText(getString(R.string.login_button_text));
            mReactPushesSwitch.setChecked(false);
            mLikePushesSwitch.setChecked(false);
            mReactPushesSwitch.setEnabled(false);
            mLikePushesSwitch.setEnabled(false);
        } else {
            /* User is signed in */
            mLoggedView.setVisibility(View.VISIBLE);
            mUserNameView.setText(Storage.getCredentials(getActivity())[0]);
            mLoginButton.setText(getString(R.string.unlogin_button_text));
            mReactPushesSwitch.setEnabled(true);
            mLikePushesSwitch.setEnabled(true);
        }

        this.mSwitchesState = setPushesOnce();
        // A copy, as onCheckedChanged overwrites mSwitchesState from the widgets while they are set.
        Boolean[] states = mSwitchesState.clone();

        this.mNewsPushesSwitch.setChecked(states[0]);
        this.mReactPushesSwitch.setChecked(states[1]);
        this.mLikePushesSwitch.setChecked(states[2]);

        Storage.savePushesStates(getActivity(), this.mSwitchesState);
    }

    /**
     * Checks the switch only if it is enabled and returns whether it did, so a switch disabled
     * while signed out starts as false.
     */
    private boolean setToggleState(ToggleButton button) {
        if (button.isEnabled()) {
            button.setChecked(true);
            Log.e("SettingsFragment", "true");
            return true;
        }

        Log.e("SettingsFragment", "false");

        return false;
    }

    private Boolean[] setPushesOnce() {
        Boolean[] data = Storage.getPushesStates(getActivity());

        // During first launch push notifications are turned on
        if (Storage.getFirstPushOnce(getActivity())) {
            Log.e(TAG, "setPushesOnce");
            // Example while signed out: only news is enabled, giving {true, false, false, false};
            // the run is then recorded with Storage.setPushOnOnce.
            data = new Boolean[] { setToggleState(mNewsPushesSwitch), setToggleState(mReactPushesSwitch), setToggleState(mLikePushesSwitch), false };
            Storage.setPushOnOnce(getActivity());
        }

        return data;
    }

    @Override
    public void onButtonClick(View view) {
    }

    /**
     * Rebuilds the view, registers the device push token for the stored user ID in a request
     * tagged with the fragment, then checks react and like; where that changes a switch,
     * onCheckedChanged saves and schedules a send.
     */
    @Override
    public void onButtonClick() {
        reconfigureFragment();

        Log.d(TAG, "Logged in");
        mRequestQueue.add(new SavePushTokenRequest(this.getContext(), Storage.getUserID(this.getContext()), PushManager.getInstance(getActivity()).getToken(),
                this.mSavePushTokenListener, this.mSavePushTokenListener)).setTag(this);

        // Both are turned on only after reconfigureFragment has set their enabled state from the
        // credentials.
        mLikePushesSwitch.setChecked(true);
        mReactPushesSwitch.setChecked(true);
    }

    @Override
    public void onButtonClick(int parentId, int parentLevel) {
    }

    @Override
    public void onButtonClick(Comment item) {
    }

    /**
     * Copies the three switches into mSwitchesState in place; reconfigureFragment must have set
     * the array first.
     */
    private void setSwitchesState() {
        this.mSwitchesState[0] = mNewsPushesSwitch.isChecked();
        this.mSwitchesState[1] = mReactPushesSwitch.isChecked();
        this.mSwitchesState[2] = mLikePushesSwitch.isChecked();
        this.mSwitchesState[3] = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume so the view follows whatever credentials Storage holds when the
        // user returns, for example from LogInActivity.
        reconfigureFragment();

        ((AjaxApplication) getActivity().getApplication())
                .sendScreenEvent(getResources().getString(R.string.settings_fragment));
    }

    @Override
    public void onDestroy() {
        // A send still waiting for its pause and the answers need the fragment attached, so they
        // are dropped when it goes. The switch states stay saved locally.
        mHandler.removeCallbacks(mRunnable);
        mRequestQueue.cancelAll(REQUEST_TAG);
        mRequestQueue.cancelAll(this);
        super.onDestroy();
    }

    public void sendPushSettings() {
        String token =
                PushManager.getInstance(getActivity()).getToken();

        Log.d(TAG, "Token: " + token);

        // Drops any settings request still queued so only the newest states are kept; called by
        // the debounce runnable and by onClick.
        mRequestQueue.cancelAll(REQUEST_TAG);
        SavePushRequest pushRequest = new SavePushRequest(mSwitchesState, token, mSavePushSettingsListener, mSavePushSettingsListener);
        pushRequest.setTag(REQUEST_TAG);

        mRequestQueue.add(pushRequest);
    }

    /**
     * Only a missing connection reaches the user, as a toast; other failures are logged, and the
     * Integer answer is not used.
     */
    private class SavePushTokenListener implements Response.Listener<Integer>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            if (error instanceof NoConnectionError) {
                Toast.makeText(getContext(), getResources().getString(R.string.no_internet_connection),
                        Toast.LENGTH_LONG).show();
            }
            Log.d(TAG, "Error while saving push token: " + error.getMessage());
        }

        @Override
        public void onResponse(Integer response) {
            Log.d(TAG, "Push token saved");
        }

    }

    /**
     * Handled like the token answer: a toast only when there is no connection, and everything else
     * is logged.
     */
    private class SavePushSettingsListener implements Response.Listener<Integer>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            if (error instanceof NoConnectionError) {
                Toast.makeText(getContext(), getResources().getString(R.string.no_internet_connection),
                        Toast.LENGTH_LONG).show();
            }
            Log.d(TAG, "Error while saving push settings: " + error.getMessage());
        }

        @Override
        public void onResponse(Integer response) {
            Log.d(TAG, "Push settings saved");
        }
    }

}
