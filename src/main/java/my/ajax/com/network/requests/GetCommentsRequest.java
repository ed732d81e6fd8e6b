/*
 * Fetches the comments for one post through the JSON-RPC call getComments and returns them as a
 * list of Comment objects. The constructor takes the post id and both listeners and sets a single
 * 20000 ms attempt. getBody sends the post id under params. parseNetworkResponse decodes the reply
 * with Gson, walks result.comments and binds each element to Comment using the shared Gson
 * instance. deliverResponse then passes the list to the listener, while unparseable JSON comes
 * back as a VolleyError.
 */
package my.ajax.com.network.requests;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.UUID;

import my.ajax.com.models.Comment;

public class GetCommentsRequest extends Request<ArrayList<Comment>> {
    /**
     * 20000 ms, far longer than the other requests here. There are still no
     * retries.
     */
    private static final int TIMEOUT = 20000;

    private static final String HOST = "https://api.example/v2_jsonrpc.php";
    private static final String METHOD = "getComments";

    // jsonrpc
    private static final String JSONRPC_PARAM_ID = "id";
    private static final String JSONRPC_PARAM_METHOD = "method";
    private static final String JSONRPC_PARAM_PARAMETERS = "params";

    /**
     * Public tag string for callers. The constructor does not call setTag with it.
     */
    public static final String REQUEST_TAG = "comments_request_tag";

    private static final String JSON_PARAM_POSTID = "postId";

    private int mPostId;
    /**
     * The date format governs how date fields in each comment are read, e.g. "2020-01-31
     * 14:05:00".
     */
    protected Gson mGson = new GsonBuilder().serializeNulls().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    private Response.Listener<ArrayList<Comment>> mListener;

    /**
     * The error listener comes before the success listener here, which is the reverse of the other
     * requests in this package.
     */
    public GetCommentsRequest(int postId, Response.ErrorListener errorListener, Response.Listener<ArrayList<Comment>> listener) {
        super(Method.POST, HOST, errorListener);
        setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, 0, 1));

        mListener = listener;
        mPostId = postId;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        JsonObject json = new JsonObject();
        JsonObject jsParams = new JsonObject();

        jsParams.addProperty(JSON_PARAM_POSTID, mPostId);

        json.addProperty(JSONRPC_PARAM_ID, UUID.randomUUID().toString());
        json.addProperty(JSONRPC_PARAM_METHOD, METHOD);
        json.add(JSONRPC_PARAM_PARAMETERS, jsParams);
        json.addProperty("jsonrpc", 2.0);

        return json.toString().getBytes(Charset.forName("UTF-8"));
    }

    @Override
    protected Response<ArrayList<Comment>> parseNetworkResponse(NetworkResponse response) {
        String jsonResponseString = null;
        try {
            // Uses the charset named in the Content-Type header, or Volley's default when none is
            // given.
            jsonResponseString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        JsonParser parser = new JsonParser();
        JsonObject jsonObject;

        try {
            // The cast assumes the reply's top level is a JSON object.
            jsonObject = (JsonObject) parser.parse(new StringReader(jsonResponseString));
        } catch (JsonIOException | JsonSyntaxException e) {
            e.printStackTrace();
            // Malformed JSON is reported as a plain VolleyError rather than the ParseError used by
            // the share requests.
            return Response.error(new VolleyError(e));
        }

        // Expected shape: {"result":{"comments":[{...},{...}]}}. The comments array sits one level
        // below result.
        JsonObject result = jsonObject.getAsJsonObject("result");
        JsonArray commentJsonArray = result.getAsJsonArray("comments");

        ArrayList<Comment> comments = new ArrayList<>();
        for (int i = 0; i < commentJsonArray.size(); i++) {
            // Each array element is converted to a Comment separately, in server order. An empty
            // array yields an empty list, which is still a success.
            Comment comment = mGson.fromJson(commentJsonArray.get(i).getAsJsonObject(), Comment.class);
            comments.add(comment);
        }

        // Logs the full list at debug level on every successful parse.
        Log.d(getClass().getSimpleName(), "yolo " + comments.toString());

        return Response.success(comments, getCacheEntry());
    }

    @Override
    protected void deliverResponse(ArrayList<Comment> response) {
        mListener.onResponse(response);
    }
}
