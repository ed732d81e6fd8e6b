/*
 * Asks the server, via the JSON-RPC call url_to_postid, which post a URL belongs to, and returns
 * that post's integer id. The constructor keeps the URL and listener and allows one 3000 ms
 * attempt. getBody sends the URL as the single param. parseNetworkResponse reads result as an
 * integer and treats 0 as a failure, so that case reaches the ErrorListener with a fixed message
 * instead of the success listener. deliverResponse only ever receives non-zero ids.
 */
package my.ajax.com.network.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.UUID;

public class GetPostIdFromUrlRequest extends Request<Integer> {
    private static final int TIMEOUT = 3000;

    // jsonrpc
    private static final String HOST = "https://api.example/v2_jsonrpc.php";
    private static final String JSONRPC_PARAM_ID = "id";
    private static final String JSONRPC_PARAM_METHOD = "method";
    private static final String JSONRPC_PARAM_PARAMETERS = "params";
    private static final String METHOD = "url_to_postid";

    // jsonrpc param
    private static final String URL_PARAM = "url";

    private String mUrl;

    private Response.Listener<Integer> mListener;
    protected Gson mGson = new GsonBuilder().serializeNulls().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    public GetPostIdFromUrlRequest(String url,
                                   Response.Listener<Integer> listener,
                                   Response.ErrorListener errorListener) {
        super(Method.POST, HOST, errorListener);
        mUrl = url;
        mListener = listener;

        // One attempt: 3000 ms timeout, 0 retries.
        setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, 0, 1));
    }

    @Override
    public byte[] getBody() throws AuthFailureError {

        JsonObject json = new JsonObject();
        JsonObject jsParams = new JsonObject();

        // The URL is sent as given, under params as {"url": ...}.
        jsParams.addProperty(URL_PARAM, mUrl);

        json.addProperty(JSONRPC_PARAM_ID, UUID.randomUUID().toString());
        json.addProperty(JSONRPC_PARAM_METHOD, METHOD);
        json.add(JSONRPC_PARAM_PARAMETERS, jsParams);
        json.addProperty("jsonrpc", 2.0);

        return json.toString().getBytes(Charset.forName("UTF-8"));
    }

    @Override
    protected Response<Integer> parseNetworkResponse(NetworkResponse response) {
        String jsonResponseString = null;
        try {
            // Decoded with the charset named in the response headers.
            jsonResponseString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        JsonParser parser = new JsonParser();
        JsonObject jsonObject;

        try {
            // Assumes the top level is a JSON object.
            jsonObject = (JsonObject) parser.parse(new StringReader(jsonResponseString));
        } catch (JsonIOException | JsonSyntaxException e) {
            e.printStackTrace();
            // Unparseable JSON ends here as a VolleyError.
            return Response.error(new VolleyError(e));
        }

        // getAsInt accepts a JSON number or a numeric string, so both 42 and "42" give 42.
        int postId = jsonObject.get("result").getAsInt();

        // a post id of 0 means no post matches the url
        if (postId != 0) {
            return Response.success(postId, getCacheEntry());
        } else {
            // A zero id is turned into an error response with a fixed message, so the caller's
            // success listener is not called.
            return Response.error(new VolleyError("Geen post gevonden"));
        }
    }

    @Override
    protected void deliverResponse(Integer response) {
        mListener.onResponse(response);
    }
}
