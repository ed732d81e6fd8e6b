/*
 * Posts a reply to a comment and returns the comment the server created. The constructor stores
 * the credentials, post id, parent comment id and text, and getBody packs them into the parameters
 * of the remote method. parseNetworkResponse either maps result.comment into a Comment through
 * Gson or turns error.data into a VolleyError. The success listener receives only the parsed
 * Comment. The request makes one ten-second attempt with no retries.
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

import my.ajax.com.models.Comment;

public class ReactOnCommentRequest extends Request<Comment> {

    private static final String HOST = "https://backend.example/v2_jsonrpc.php";

    // Comment params
    private static final String JSON_PARAM_POSTID = "postId";
    private static final String JSON_PARAM_CONTENT = "content";
    private static final String JSON_PARAM_COMMENT_ID = "commentId";

    // Parameters
    private static final String JSON_PARAM_USERNAME = "username";
    private static final String JSON_PARAM_PASSWORD = "password";

    // Json params
    private static final String JSONRPC_PARAM_PARAMETERS = "params";
    private static final String JSONRPC_PARAM_METHOD = "method";
    private static final String JSONRPC_PARAM_ID = "id";
    private static final String METHOD = "reactOnComment";

    /**
     * 10000 ms with zero retries, the longest single attempt among these requests.
     */
    private static final int TIMEOUT = 10000;

    /**
     * Public tag string; the class never applies it to itself.
     */
    public static final String REQUEST_TAG = "react_on_comment";

    /**
     * Converts the returned comment JSON object into a Comment object.
     */
    protected Gson mGson = new GsonBuilder().serializeNulls().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    private Response.Listener<Comment> mListener;

    private String mUsername;
    private String mPassword;
    private String mComment;
    private int mCommentId;
    private int mPostId;

    /**
     * Here the error listener comes before the success listener, the reverse of the other requests
     * in this package. The two listeners have different types, so a call with them swapped does
     * not compile.
     */
    public ReactOnCommentRequest(String username, String password, int postId, String comment, int commentId, Response.ErrorListener errorListener, Response.Listener<Comment> listener) {
        super(Method.POST, HOST, errorListener);
        this.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mListener = listener;
        mUsername = username;
        mPassword = password;
        mComment = comment;
        mCommentId = commentId;
        mPostId = postId;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {

        JsonObject json = new JsonObject();
        JsonObject parameters = new JsonObject();
        // Both ids are sent as JSON numbers; the credentials and the comment text are sent as
        // strings.
        parameters.addProperty(JSON_PARAM_POSTID, mPostId);
        parameters.addProperty(JSON_PARAM_COMMENT_ID, mCommentId);
        parameters.addProperty(JSON_PARAM_USERNAME, mUsername);
        parameters.addProperty(JSON_PARAM_PASSWORD, mPassword);
        parameters.addProperty(JSON_PARAM_CONTENT, mComment);

        json.addProperty(JSONRPC_PARAM_ID, UUID.randomUUID().toString());
        json.addProperty(JSONRPC_PARAM_METHOD, METHOD);
        json.add(JSONRPC_PARAM_PARAMETERS, parameters);
        json.addProperty("jsonrpc", 2.0);

        return json.toString().getBytes(Charset.forName("UTF-8"));
    }

    @Override
    protected Response<Comment> parseNetworkResponse(NetworkResponse response) {
        String jsonString = null;
        try {
            // The charset comes from the response headers; an encoding failure is only logged.
            jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        JsonParser parser = new JsonParser();
        JsonObject object = null;

        try {
            object = (JsonObject) parser.parse(new StringReader(jsonString));
        } catch (JsonIOException | JsonSyntaxException e) {
            e.printStackTrace();
            // Unparseable JSON reaches the error listener as a VolleyError.
            return Response.error(new VolleyError(e));
        }

        JsonObject resultJsonObject  = object.getAsJsonObject("result");
        // getAsJsonObject returns null when result is missing. That case is treated as a server
        // error, and the error.data text becomes the message.
        if (resultJsonObject == null) {
            return Response.error(new VolleyError(object.getAsJsonObject("error").get("data").getAsString()));
        }

        // Expects {"result": {"comment": {...}}}. The inner getAsJsonObject returns the same
        // object, and any dates in the comment are read with mGson's yyyy-MM-dd HH:mm:ss pattern.
        Comment newComment = mGson.fromJson(resultJsonObject.getAsJsonObject("comment").getAsJsonObject(), Comment.class);

        return Response.success(newComment, getCacheEntry());
    }

    @Override
    protected void deliverResponse(Comment response) {
        mListener.onResponse(response);
    }
}
