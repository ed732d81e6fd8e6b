/*
 * Saves a device's push notification preferences and reports the server's integer result. The
 * constructor keeps an array of switch states and the device token. getBody turns the first four
 * switches into 1/0 flags placed next to the token. parseNetworkResponse reads the top-level
 * result as an int with org.json, so a missing or non-numeric result becomes a ParseError. The
 * request makes one three-second attempt with no retries.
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

public class SavePushRequest extends Request<Integer> {

    private static final String HOST = "http://backend.example/v2_jsonrpc.php";

    // Json params
    private static final String JSONRPC_PARAM_PARAMETERS = "params";
    private static final String JSONRPC_PARAM_METHOD = "method";
    private static final String JSONRPC_PARAM_ID = "id";
    private static final String METHOD = "save_push_settings";

    private static final int TIMEOUT = 3000;

    /**
     * Must hold at least four non-null values, because getBody reads indexes 0 to 3 and
     * auto-unboxes each one.
     */
    private Boolean[] switches;
    private String deviceToken;
    private Response.Listener<Integer> mListener;

    public SavePushRequest(Boolean[] switches, String deviceToken, Response.Listener<Integer> listener, Response.ErrorListener errorListener) {
        super(Method.POST, HOST, errorListener);
        this.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        this.switches = switches;
        this.deviceToken = deviceToken;

        mListener = listener;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {

        JsonObject json = new JsonObject();
        JsonObject parameters = new JsonObject();
        // Each Boolean becomes 1 or 0. For example, {true, false, true, false} sends showPost 1,
        // showReaction 0, showLike 1, showStatistics 0. Elements past index 3 are ignored.
        parameters.addProperty("showPost", switches[0] ? 1 : 0);
        parameters.addProperty("showReaction", switches[1] ? 1 : 0);
        parameters.addProperty("showLike", switches[2] ? 1 : 0);
        parameters.addProperty("showStatistics", switches[3] ? 1 : 0);
        // The token is sent unchanged, in the same parameters object as the flags.
        parameters.addProperty("token", deviceToken);

        json.addProperty(JSONRPC_PARAM_ID, UUID.randomUUID().toString());
        json.addProperty(JSONRPC_PARAM_METHOD, METHOD);
        json.add(JSONRPC_PARAM_PARAMETERS, parameters);
        json.addProperty("jsonrpc", 2.0);

        return json.toString().getBytes(Charset.forName("UTF-8"));
    }

    @Override
    protected Response<Integer> parseNetworkResponse(NetworkResponse response) {
        String jsonString;
        try {
            jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            JSONObject responseObject = new JSONObject(jsonString);
            // Expects {"result": n}. No error member is checked, so an error reply without a
            // result fails here and is reported as a ParseError.
            int result = responseObject.getInt("result");
           return Response.success(result, getCacheEntry());
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(Integer response) {
        mListener.onResponse(response);
    }
}
