/*
 * Registers a new account from a form with a username, an email and a password. registerUser
 * checks the fields and connectivity, disables both buttons and queues a RegisterRequest whose
 * answer goes to RegisterListener. On success the listener stores the credentials and returned
 * user id when none are stored yet, turns on two push settings, sends the push token and settings
 * to the server, and finishes the host activity. On failure it shows a message and re-enables the
 * buttons. The cancel button only removes this fragment.
 */
package my.ajax.com.fragments;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import my.ajax.com.R;
import my.ajax.com.network.RequestQueueProvider;
import my.ajax.com.network.requests.RegisterRequest;
import my.ajax.com.network.requests.SavePushRequest;
import my.ajax.com.network.requests.SavePushTokenRequest;
import my.ajax.com.push.PushManager;
import my.ajax.com.utils.Storage;

public class RegisterFragment extends BaseFragment {

    /**
     * Captured in onCreateView; onResponse uses it for storage, the toast and finish.
     */
    private Activity mActivity;

    public static final String POST_ID_DATA     = "post_id";
    public static final String PARENT_ID_DATA   = "comment_id";
    public static final String LOGIN_FRAGMENT   = "login_dialog";
    public static final String LOGIN_ONLY   = "login_only";
    private Button btnRegister, btnAnnuleren;
    private EditText etUser, etEmail, etPassword;
    private View rootView;

    private RequestQueue mRequestQueue;
    private RegisterListener mRegisterListener;

    /**
     * Minimum password length: a 5-character password passes and a 4-character one fails.
     */
    private static final int PASSWORD_LENGTH = 5;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.register_layout, container, false);
        initComponents();
        mRegisterListener = new RegisterListener();
        mRequestQueue = RequestQueueProvider.getInstance(getContext()).getRequestQueue();
        mActivity = getActivity();
        return rootView;
    }



    private void initComponents() {
        btnRegister = (Button)rootView.findViewById(R.id.btn_register_registreren);
        btnAnnuleren = (Button)rootView.findViewById(R.id.btn_register_annuleren);
        btnRegister.setOnClickListener(new btnClickListener());
        btnAnnuleren.setOnClickListener(new btnClickListener());
        etUser = (EditText)rootView.findViewById(R.id.et_username);
        etEmail = (EditText)rootView.findViewById(R.id.et_email);
        etPassword = (EditText)rootView.findViewById(R.id.et_password);



    }

    /**
     * One class serves both buttons and dispatches on the view id.
     */
    private class btnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_register_registreren:
                    registerUser();
                    break;
                case R.id.btn_register_annuleren:
                    // Cancel removes only this fragment, and the host activity keeps running.
                    getActivity().getSupportFragmentManager().beginTransaction().remove(RegisterFragment.this).commit();
                    break;
            }

        }
    }

    private void registerUser() {
        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // Checks run in order and the first failure stops the rest: an empty field, then an
        // invalid email (the email is cleared), then a short password (the password is cleared and
        // the minimum is added to the message), then no active network.
        if (TextUtils.isEmpty(etUser.getText().toString()) || TextUtils.isEmpty(etEmail.getText().toString()) || TextUtils.isEmpty(etPassword.getText().toString())) {
            Toast.makeText(getActivity(), R.string.txt_error_form_empty, Toast.LENGTH_SHORT).show();
            return;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(etEmail.getText().toString()).matches()) {
            Toast.makeText(getActivity(), R.string.txt_error_email, Toast.LENGTH_SHORT).show();
            etEmail.setText("");
        } else if (etPassword.getText().length() < PASSWORD_LENGTH) {
            Toast.makeText(getActivity(), getString(R.string.txt_error_password_length) + " " + PASSWORD_LENGTH, Toast.LENGTH_LONG).show();
            etPassword.setText("");
        } else if (activeNetwork == null || !activeNetwork.isConnectedOrConnecting()) {
            Toast.makeText(getActivity(), "Error: Geen internetverbinding", Toast.LENGTH_LONG).show();
            return;
        } else {
            // The buttons stay disabled until the request fails. On success the activity finishes
            // instead.
            setBtnEnabled(false);
            mRequestQueue.add(new RegisterRequest(etUser.getText().toString(), etPassword.getText().toString(), etEmail.getText().toString(), mRegisterListener, mRegisterListener));
        }
    }

    private void setBtnEnabled(boolean value){
        btnRegister.setEnabled(value);
        btnAnnuleren.setEnabled(value);

    }

    private class RegisterListener implements Response.Listener<Integer>, Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Toasts are shown only while the fragment still has a context, and the buttons are
            // re-enabled in either case.
            if(error instanceof NoConnectionError) {
                if (getContext() != null) Toast.makeText(getContext(), getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
            }else if(getContext() != null) Toast.makeText(getContext(), error.getMessage(), Toast.LENGTH_LONG).show();
            setBtnEnabled(true);
        }

        @Override
        public void onResponse(Integer response) {
            // Credentials and the user id are written only if none are stored or the first stored
            // credential is empty. Otherwise the existing stored login is kept as it is.
            if (!Storage.isCredentialsSaved(mActivity) || (Storage.isCredentialsSaved(mActivity) && TextUtils.isEmpty(Storage.getCredentials(mActivity)[0]))) {
                Storage.saveCredentials(mActivity, etUser.getText().toString(), etPassword.getText().toString());
                Storage.saveUserID(mActivity, response);
            }
            // Switches at indices 1 and 2 are forced on and the others keep their stored values.
            // The whole array is then saved and sent.
            Boolean[] switches = Storage.getPushesStates(mActivity);
            switches[1] = true;
            switches[2] = true;
            Storage.savePushesStates(mActivity, switches);
            // Both push requests are queued with listeners that ignore the answer, apart from
            // logging the token request's result. The activity is finished without waiting for
            // them.
            mRequestQueue.add(new SavePushTokenRequest(getContext(), response.intValue(), PushManager.getInstance(getActivity()).getToken(), new Response.Listener<Integer>() {
                @Override
                public void onResponse(Integer response) {
                    Log.d("Push token: ",response.toString());
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }));
            mRequestQueue.add(new SavePushRequest(switches, PushManager.getInstance(mActivity).getToken(), new Response.Listener<Integer>() {
                @Override
                public void onResponse(Integer response) {
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }));
            Toast.makeText(mActivity, R.string.txt_feedback_logged_in, Toast.LENGTH_SHORT).show();
            mActivity.finish();
        }
    }

}
