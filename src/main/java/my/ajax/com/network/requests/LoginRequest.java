/*
 * Logs a user in through the JSON-RPC backend and reports the numeric user id. getBody posts the
 * username and password. parseNetworkResponse checks the reply's error member first and, if it is
 * absent or null, reads result.userId. The success listener therefore receives only the id, while
 * server-side errors reach the error listener as a VolleyError whose message is error.data. The
 * request makes one five-second attempt with no retries.
 */
package my.ajax.com.network.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for Login Request
 */
public class LoginRequest extends Request<Integer> {
    private static final String HOST = "https://backend.example/v2_jsonrpc.php";

    private static final String USERNAME_KEY = "username";
    private static final String PASSWORD_KEY = "password";

    private static final String RESULT_KEY = "result";
    private static final String ERROR_KEY = "error";

    // Json params
    private static final String JSONRPC_PARAM_PARAMETERS = "params";
    private static final String JSONRPC_PARAM_METHOD = "method";
    private static final String JSONRPC_PARAM_ID = "id";
    private static final String METHOD = "login";

    private static final int TIMEOUT = 5000;

    private String mUsername;
    private String mPassword;
    private Response.Listener<Integer> mListener;

    /**
     * Gson instance with the server's date format.
     */
    protected Gson mGson = new GsonBuilder().serializeNulls().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    public LoginRequest(String username, String password, Response.Listener<Integer> listener, Response.ErrorListener errorListener) {
        super(Method.POST, HOST, errorListener);
        // With 5000 ms and zero retries, a timed-out login is reported once rather than resent.
        this.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        mUsername = username;
        mPassword = password;

        mListener = listener;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {

        JsonObject json = new JsonObject();
        JsonObject parameters = new JsonObject();
        parameters.addProperty(PASSWORD_KEY, mPassword);
        parameters.addProperty(USERNAME_KEY, mUsername);

        // A fresh random id is generated per body build, and the reply's id is not checked.
        json.addProperty(JSONRPC_PARAM_ID, UUID.randomUUID().toString());
        json.addProperty(JSONRPC_PARAM_METHOD, METHOD);
        json.add(JSONRPC_PARAM_PARAMETERS, parameters);
        json.addProperty("jsonrpc", 2.0);
        return json.toString().getBytes(Charset.forName("UTF-8"));
    }

    @Override
    protected Response<Integer> parseNetworkResponse(NetworkResponse response) {
        String jsonString = null;
        try {
            jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            JSONObject responseObject = new JSONObject(jsonString);
            // isNull is true both for a missing error key and for "error": null, so either form
            // falls through to the result branch.
            if (!responseObject.isNull(ERROR_KEY)) {
                JSONObject errorObject = responseObject.getJSONObject(ERROR_KEY);
                // The server's error.data text becomes the VolleyError message. If error has no
                // data string, getString throws and the catch below turns it into a ParseError
                // instead.
                return Response.error(new VolleyError(errorObject.getString("data")));
            } else {
                JSONObject resultObject = responseObject.getJSONObject(RESULT_KEY);

                // Expects {"result": {"userId": n}}. A missing result or userId also ends in the
                // ParseError path.
                return Response.success(resultObject.getInt("userId"), getCacheEntry());
            }
        } catch (UnsupportedEncodingException | JSONException e) {
            e.printStackTrace();
            // Catches both an unsupported charset and malformed or incomplete JSON.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(Integer response) {
        mListener.onResponse(response);
    }
}
