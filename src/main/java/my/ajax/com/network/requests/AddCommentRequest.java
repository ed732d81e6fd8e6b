/*
 * Posts a comment through the JSON-RPC newComment call, sending post id, username, password and
 * text, and returns the server's comment as a Comment. The base class parses the reply into a
 * JsonObject, and parseJsonResponse maps result.comment onto a Comment with Gson. On success
 * deliverResponse passes that Comment to the listener. Failures go to the error listener given to
 * the base constructor.
 */
package my.ajax.com.network.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.nio.charset.Charset;
import java.util.UUID;

import my.ajax.com.models.Comment;
import my.ajax.com.network.errorhandling.AjaxAPIBaseRequest;

public class AddCommentRequest extends AjaxAPIBaseRequest<Comment> {

    public final static String REQUEST_TAG = "add_comment";

    private static final String HOST = "https://api.example/v2_jsonrpc.php";

    private static final String METHOD = "newComment";

    private int mPostId;
    private String mUsername;
    private String mPassword;
    private String mComment;

    private static final String JSON_PARAM_POSTID = "postId";
    private static final String JSON_PARAM_USERNAME = "username";
    private static final String JSON_PARAM_PASSWORD = "password";
    private static final String JSON_PARAM_CONTENT = "content";

    private static final String JSONRPC_PARAM_ID = "id";
    private static final String JSONRPC_PARAM_METHOD = "method";
    private static final String JSONRPC_PARAM_PARAMETERS = "params";


    private Response.Listener<Comment> mListener;
    /**
     * Gson keeps nulls and uses this date pattern; Comment holds its date as a String, so the
     * pattern does not touch it.
     */
    protected Gson mGson = new GsonBuilder().serializeNulls()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create();

    public AddCommentRequest(String username, String password, int postId, String comment, Response.Listener<Comment> listener, Response.ErrorListener errorListener) {
        super(Method.POST, HOST, errorListener);

        mPostId = postId;
        mListener = listener;
        mUsername = username;
        mPassword = password;
        mComment = comment;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        JsonObject body = new JsonObject();
        JsonObject params = new JsonObject();
        params.addProperty(JSON_PARAM_POSTID, mPostId);
        params.addProperty(JSON_PARAM_USERNAME, mUsername);
        params.addProperty(JSON_PARAM_PASSWORD, mPassword);
        params.addProperty(JSON_PARAM_CONTENT, mComment);

        // A new random id is made each time the body is built, so repeated getBody calls give
        // different ids.
        body.addProperty(JSONRPC_PARAM_ID, UUID.randomUUID().toString());
        body.addProperty(JSONRPC_PARAM_METHOD, METHOD);
        body.add(JSONRPC_PARAM_PARAMETERS, params);
        // Written as the JSON number 2.0, not the string "2.0".
        body.addProperty("jsonrpc", 2.0d);

        return body.toString().getBytes(Charset.forName("UTF-8"));
    }

    @Override
    protected Response<Comment> parseJsonResponse(JsonObject jsonResponse) {
        Response<Comment> parsedResponse;

        try {

            JsonObject commentResponse = jsonResponse.getAsJsonObject("result");
            // Maps the object at result.comment onto Comment by field name; keys with no matching
            // field are ignored and absent fields keep Comment's initial values.
            Comment newComment = mGson.fromJson(commentResponse.get("comment").getAsJsonObject(), Comment.class);
            parsedResponse = Response.success(newComment, getCacheEntry());

        } catch (JsonIOException | JsonSyntaxException e) {
            e.printStackTrace();
            // A Gson parse failure becomes a VolleyError, which Volley routes to the error
            // listener.
            parsedResponse = Response.error(new VolleyError(e));
        }

        return parsedResponse;
    }

    @Override
    protected Response<Comment> parseResponse(JsonObject jsonResponse, NetworkResponse response) {
        return null;
    }


    @Override
    protected void deliverResponse(Comment response) {
        // Reached only when parsing produced a success Response carrying the new Comment.
        mListener.onResponse(response);
    }

}
