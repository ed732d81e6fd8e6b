/*
 * Sends the JSON-RPC call incrementShares with a username and an email, and reports the boolean
 * result. The constructor sets a one-attempt, 3000 ms retry policy and keeps both strings and the
 * success listener. Volley calls getBody to build the POST body from those fields, then
 * parseNetworkResponse to read "result" as a boolean. A successful value goes through
 * deliverResponse to the listener, and decoding or JSON errors become a ParseError for the
 * ErrorListener.
 */
package my.ajax.com.network.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AddShareRequest extends Request<Boolean> {
    private static final int TIMEOUT = 3000;

    private static final String HOST = "https://api.example/v2_jsonrpc.php";
    private static final String METHOD = "incrementShares";

    // jsonrpc
    private static final String JSONRPC_PARAM_ID = "id";
    private static final String JSONRPC_PARAM_METHOD = "method";
    private static final String JSONRPC_PARAM_PARAMETERS = "params";

    // jsonrpc params
    private static final String LOGIN = "username";
    private static final String EMAIL = "email";

    private String username;
    private String email;

    private Response.Listener<Boolean> mListener;

    public AddShareRequest(String username, String email,
                           Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
        super(Method.POST, HOST, errorListener);
        // Zero retries with a 3000 ms timeout means a single attempt, so a slow server surfaces as
        // an error rather than a duplicate increment.
        setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, 0, 1));

        this.username = username;
        this.email = email;
        mListener = listener;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        JsonObject json = new JsonObject();
        JsonObject jsParams = new JsonObject();

        // Both values go under params as {"username": ..., "email": ...}.
        jsParams.addProperty(LOGIN, username);
        jsParams.addProperty(EMAIL, email);

        // A new UUID string on every call to getBody.
        json.addProperty(JSONRPC_PARAM_ID, UUID.randomUUID().toString());
        json.addProperty(JSONRPC_PARAM_METHOD, METHOD);
        json.add(JSONRPC_PARAM_PARAMETERS, jsParams);
        json.addProperty("jsonrpc", 2.0);

        return json.toString().getBytes(Charset.forName("UTF-8"));
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
        Response<Boolean> resultResponse;
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            JSONObject jsonObject = new JSONObject(jsonString);
            // getBoolean accepts a JSON true/false or the strings "true"/"false" in any case. Any
            // other value, or no result key, throws JSONException and becomes a ParseError.
            boolean result = jsonObject.getBoolean("result");

            resultResponse = Response.success(result, getCacheEntry());
        } catch (UnsupportedEncodingException | JSONException e) {
            resultResponse = Response.error(new ParseError(e));
        }
        return resultResponse;
    }

    @Override
    protected void deliverResponse(Boolean response) {
        mListener.onResponse(response);
    }
}
