/*
 * Sends a push token to the server as a JSON-RPC POST through Volley and reports the integer the
 * server returns. Volley asks getBody for the payload, passes the raw reply to
 * parseNetworkResponse, and hands a successful value to deliverResponse, which forwards it to the
 * caller's listener. The two constructors differ only in whether a user id is attached. A user id
 * of 0 means the body carries no "userId" parameter.
 */
package my.ajax.com.network.requests;

import android.content.Context;
import android.provider.Settings;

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

public class SavePushTokenRequest extends Request<Integer>{

    private static final String JSONRPC_PARAM_ID = "id";
    private static final String JSONRPC_PARAM_METHOD = "method";
    private static final String JSONRPC_PARAM_PARAMETERS = "params";

    private static final String HOST = "http://jsonrpc.example/v2_jsonrpc.php";

    private static final String TYPE = "android";
    private static final String METHOD = "save_push_token";

    /**
     * Initial socket timeout in milliseconds for the retry policy set in both constructors.
     */
    private static final int TIMEOUT = 3000;

    private Context mContext;

    private Response.Listener<Integer> mListener;

    private String mToken;

    /**
     * Left at its default 0 by the token-only constructor, and getBody reads 0 as "no user".
     */
    private int mUserId;

    public SavePushTokenRequest(Context context, int userId,
                                String regId, Response.Listener<Integer> listener, Response.ErrorListener errorListener) {
        super(Method.POST, HOST, errorListener);
        mToken = regId;
        mContext = context;
        mListener = listener;
        mUserId = userId;
        // 3000 ms timeout, zero retries, backoff multiplier 1. With no retries the multiplier
        // never takes effect, so a single slow reply goes straight to the error listener.
        setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, 0, 1));
    }

    /**
     * Registers the token without a user; mUserId stays 0, so the body has no "userId" field.
     */
    public SavePushTokenRequest(Context context, String regId, Response.Listener<Integer> listener,
                                Response.ErrorListener error) {
        super(Method.POST, HOST, error);
        mToken = regId;
        mContext = context;
        mListener = listener;
        setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, 0, 1));
    }

    @Override
    public byte[] getBody() throws AuthFailureError {

        JsonObject json = new JsonObject();
        JsonObject jsonParams = new JsonObject();

        jsonParams.addProperty("type", TYPE);
        // Reads the device's ANDROID_ID value through the context's content resolver, so mContext
        // must still be usable when Volley builds the body.
        jsonParams.addProperty("udid", Settings.System.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
        jsonParams.addProperty("token", mToken);
        // With userId 42, params gain "userId":42. With 0, the key is left out entirely.
        if (mUserId != 0) {
            jsonParams.addProperty("userId", mUserId);
        }

        json.addProperty(JSONRPC_PARAM_ID, UUID.randomUUID().toString());
        json.addProperty(JSONRPC_PARAM_METHOD, METHOD);
        json.add(JSONRPC_PARAM_PARAMETERS, jsonParams);
        // Added as a number, so Gson writes 2.0 rather than the string "2.0".
        json.addProperty("jsonrpc", 2.0);

        return json.toString().getBytes(Charset.forName("UTF-8"));
    }

    @Override
    protected Response<Integer> parseNetworkResponse(NetworkResponse response) {
        Response<Integer> result;
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            JSONObject jsonObject = new JSONObject(json);
            Integer responseVal = jsonObject.getInt("result");
            result = Response.success(responseVal, getCacheEntry());
        } catch (UnsupportedEncodingException | JSONException e) {
            result = Response.error(new ParseError(e));
        }
        return result;
    }

    @Override
    protected void deliverResponse(Integer response) {
        // mListener must be non-null; both constructors store whatever was passed.
        mListener.onResponse(response);
    }
}
