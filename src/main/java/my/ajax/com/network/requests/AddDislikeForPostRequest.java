/*
 * Sends the JSON-RPC addDislikeForPost call for one post id and returns the integer at
 * result.count in the reply. It extends Volley's Request directly rather than the shared base
 * request. It therefore sets its own 3000 ms timeout with no retries and parses the reply itself
 * with org.json.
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

public class AddDislikeForPostRequest extends Request<Integer> {

    private static final int TIMEOUT = 3000;

    private static final String HOST = "http://api.example/v2_jsonrpc.php";

    private static final String JSONRPC_PARAM_ID = "id";
    private static final String JSONRPC_PARAM_METHOD = "method";
    private static final String JSONRPC_PARAM_PARAMETERS = "params";

    private static final String POSTID = "postId";

    private static final String METHOD = "addDislikeForPost";

    private int mPostId;


    private Response.Listener<Integer> mListener;

    public AddDislikeForPostRequest(int postId,
                              Response.Listener<Integer> listener,
                              Response.ErrorListener errorListener) {
        // POST to the fixed host; errorListener receives timeouts, HTTP errors and the ParseError
        // built in parseNetworkResponse.
        super(Method.POST, HOST, errorListener);

        mPostId = postId;
        mListener = listener;

        setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        JsonObject body = new JsonObject();
        JsonObject params = new JsonObject();
        params.addProperty(POSTID, mPostId);

        // A fresh random id on every getBody call; jsonrpc goes out as the number 2.0.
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

            // Expects a reply like {"result":{"count":7}}, which delivers 7; a non-JSON body, a
            // missing key or a non-numeric count raises JSONException and becomes a ParseError.
            JSONObject jsonObject = new JSONObject(jsonString);
            int result = jsonObject.getJSONObject("result").getInt("count");
            parsedResponse = Response.success(result, getCacheEntry());

        } catch (UnsupportedEncodingException | JSONException e) {
            parsedResponse = Response.error(new ParseError(e));
        }

        return parsedResponse;
    }

    @Override
    protected void deliverResponse(Integer response) {
        // Runs only after a successful parse; the listener gets the count as an Integer.
        mListener.onResponse(response);
    }
}
