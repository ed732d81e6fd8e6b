/*
 * Sends one JSON-RPC call, shareOnPinterest, for a single post id and returns the integer count
 * from the reply. The constructor stores the post id and success listener and allows a single
 * attempt. Volley then calls getBody to build the POST payload and parseNetworkResponse to turn
 * the raw reply into an Integer or a ParseError. On success it calls deliverResponse to hand the
 * value to the listener. Failures reach the ErrorListener passed to the superclass.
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

public class AddPinterestShareForPost extends Request<Integer> {
    private static final int TIMEOUT = 3000;

    private static final String HOST = "https://api.example/v2_jsonrpc.php";

    // jsonrpc
    private static final String JSONRPC_PARAM_ID = "id";
    private static final String JSONRPC_PARAM_METHOD = "method";
    private static final String JSONRPC_PARAM_PARAMETERS = "params";

    // jsonrpc params
    private static final String POSTID = "postId";

    private static final String METHOD = "shareOnPinterest";

    private int mPostId;
    private Response.Listener<Integer> mListener;

    public AddPinterestShareForPost(int postId, Response.Listener<Integer> listener,
                                    Response.ErrorListener errorListener) {
        super(Method.POST, HOST, errorListener);

        mPostId = postId;
        mListener = listener;

        // Arguments are a 3000 ms timeout, 0 retries and a backoff multiplier of 1, so the request
        // is tried once and the multiplier never applies.
        setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, 0, 1));
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        JsonObject json = new JsonObject();
        JsonObject jsParams = new JsonObject();

        jsParams.addProperty(POSTID, mPostId);

        // A fresh random UUID is made each time the body is built, so two calls to getBody give
        // two different ids.
        json.addProperty(JSONRPC_PARAM_ID, UUID.randomUUID().toString());
        json.addProperty(JSONRPC_PARAM_METHOD, METHOD);
        json.add(JSONRPC_PARAM_PARAMETERS, jsParams);
        // Added as a number, so the body carries 2.0 rather than the string "2.0".
        json.addProperty("jsonrpc", 2.0);

        return json.toString().getBytes(Charset.forName("UTF-8"));
    }

    @Override
    protected Response<Integer> parseNetworkResponse(NetworkResponse response) {
        Response<Integer> resultResponse;
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            JSONObject jsonObject = new JSONObject(jsonString);
            // A reply of {"result":{"count":5}} yields 5. A missing or non-object result, or a
            // missing or non-numeric count, throws JSONException and ends in the ParseError below.
            int successCount = jsonObject.getJSONObject("result").getInt("count");

            resultResponse = Response.success(successCount, getCacheEntry());
        } catch (UnsupportedEncodingException | JSONException e) {
            resultResponse = Response.error(new ParseError(e));
        }
        return resultResponse;
    }

    @Override
    protected void deliverResponse(Integer response) {
        mListener.onResponse(response);
    }
}
