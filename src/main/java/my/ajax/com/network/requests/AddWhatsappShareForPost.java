/*
 * Sends the JSON-RPC call shareOnWhatsapp for a single post id and hands the returned count to a
 * listener. Construction stores the id and listener and limits the request to one 3000 ms attempt.
 * When Volley builds the body, getBody places the id under params next to a new random id, the
 * method name and the version number. parseNetworkResponse decodes the bytes with the charset from
 * the response headers and extracts result.count. Decoding or JSON failures become a ParseError,
 * and a success is passed on by deliverResponse.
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

public class AddWhatsappShareForPost extends Request<Integer> {
    private static final int TIMEOUT = 3000;

    private static final String HOST = "https://api.example/v2_jsonrpc.php";

    // jsonrpc
    private static final String JSONRPC_PARAM_ID = "id";
    private static final String JSONRPC_PARAM_METHOD = "method";
    private static final String JSONRPC_PARAM_PARAMETERS = "params";

    // jsonrpc params
    private static final String POSTID = "postId";

    // jsonrpc method
    private static final String METHOD = "shareOnWhatsapp";

    private int mPostId;
    private Response.Listener<Integer> mListener;

    public AddWhatsappShareForPost(int postId, Response.Listener<Integer> listener,
                                   Response.ErrorListener errorListener) {
        super(Method.POST, HOST, errorListener);

        mPostId = postId;
        mListener = listener;

        // One attempt only: 3000 ms timeout, 0 retries.
        setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, 0, 1));
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        JsonObject json = new JsonObject();
        JsonObject jsParams = new JsonObject();

        jsParams.addProperty(POSTID, mPostId);

        // Each body gets its own random UUID as the request id.
        json.addProperty(JSONRPC_PARAM_ID, UUID.randomUUID().toString());
        json.addProperty(JSONRPC_PARAM_METHOD, METHOD);
        json.add(JSONRPC_PARAM_PARAMETERS, jsParams);
        json.addProperty("jsonrpc", 2.0);

        return json.toString().getBytes(Charset.forName("UTF-8"));
    }

    @Override
    protected Response<Integer> parseNetworkResponse(NetworkResponse response) {
        Response<Integer> resultResponse;
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            JSONObject jsonObject = new JSONObject(jsonString);
            // Expects an object under result with an integer count, e.g. {"result":{"count":7}}
            // gives 7. Any other shape throws JSONException.
            int successCount = jsonObject.getJSONObject("result").getInt("count");

            resultResponse = Response.success(successCount, getCacheEntry());
        } catch (UnsupportedEncodingException | JSONException e) {
            // Both a charset error and a JSON error end here as a ParseError, so the ErrorListener
            // sees them alike.
            resultResponse = Response.error(new ParseError(e));
        }
        return resultResponse;
    }

    @Override
    protected void deliverResponse(Integer response) {
        mListener.onResponse(response);
    }
}
