/*
 * Sends the JSON-RPC addLikeComment call for one comment id, plus a user id when it is non-zero,
 * and delivers the integer found directly under result. It waits up to 10000 ms with no retry, the
 * longest timeout among these request classes. The body is built with Gson's JsonObject and the
 * reply is read with org.json.
 */
package my.ajax.com.network.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AddLikeRequest extends Request<Integer> {

    private static final int TIMEOUT = 10000;

    private static final String HOST = "http://api.example/v2_jsonrpc.php";

    private static final String METHOD = "addLikeComment";

    private static final String JSONRPC_PARAM_ID = "id";
    private static final String JSONRPC_PARAM_METHOD = "method";
    private static final String JSONRPC_PARAM_PARAMETERS = "params";

    private static final String JSON_PARAM_COMMENT_ID = "commentId";
    private static final String JSON_PARAM_USERID = "userId";

    private int mCommentId;
    private int mUserId;

    private Response.Listener<Integer> mListener;
    protected Gson mGson = new GsonBuilder().serializeNulls()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create();

    public AddLikeRequest(int commentId,
                          int userId,
                          Response.Listener<Integer> listener,
                          Response.ErrorListener errorListener) {
        super(Method.POST, HOST, errorListener);

        setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        mCommentId = commentId;
        mUserId = userId;
        mListener = listener;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        JsonObject body = new JsonObject();
        JsonObject params = new JsonObject();
        params.addProperty(JSON_PARAM_COMMENT_ID, mCommentId);

        // A userId of 0 leaves the key out, so commentId 4 with userId 0 sends {"commentId":4}.
        if (mUserId != 0)
            params.addProperty(JSON_PARAM_USERID, mUserId);

        // Each getBody call makes a new random UUID id; jsonrpc is the number 2.0.
        body.addProperty(JSONRPC_PARAM_ID, UUID.randomUUID().toString());
        body.addProperty(JSONRPC_PARAM_METHOD, METHOD);
        body.add(JSONRPC_PARAM_PARAMETERS, params);
        body.addProperty("jsonrpc", 2.0d);

        return body.toString().getBytes(Charset.forName("UTF-8"));
    }

    @Override
    protected Response<Integer> parseNetworkResponse(NetworkResponse response) {
        Response<Integer> parsedResponse;

        try {
            String jsonString =
                    new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            JSONObject jsonObject = new JSONObject(jsonString);
            // Unlike the per-post calls, the number sits directly in result: {"result":3} delivers
            // 3, while an object there raises JSONException and becomes a ParseError.
            int result = jsonObject.getInt("result");
            parsedResponse = Response.success(result, getCacheEntry());

        } catch (UnsupportedEncodingException | JSONException e) {
            parsedResponse = Response.error(new ParseError(e));
        }

        return parsedResponse;
    }

    @Override
    protected void deliverResponse(Integer response) {
        // Called only with a successfully parsed value; failures go to the error listener passed
        // to super.
        mListener.onResponse(response);
    }
}
