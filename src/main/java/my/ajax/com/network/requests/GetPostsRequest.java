/*
 * Fetches one page of posts from the JSON-RPC backend and hands them to a listener as a list of
 * Post objects. Volley calls getBody to build a POST body that names the remote method and the
 * page number. It then calls parseNetworkResponse on the raw reply, which reads result.posts and
 * maps each element through the mGson instance. deliverResponse finally passes the list to the
 * listener given at construction. The request waits two seconds and is retried once.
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

import my.ajax.com.models.Post;

/**
 * Class for GetPost's Request
 */
public class GetPostsRequest extends Request<ArrayList<Post>> {
    private static final String HOST = "http://backend.example/v2_jsonrpc.php";

    private Response.Listener<ArrayList<Post>> mListener;

    private static final String JSONRPC_PARAM_PARAMETERS = "params";
    private static final String JSONRPC_PARAM_METHOD = "method";
    private static final String JSONRPC_PARAM_ID = "id";
    private static final String METHOD = "getPostsFbTwitter";
    private static final String PAGE = "page";

    /**
     * DefaultRetryPolicy's default backoff multiplier is 1, so a 2000 ms timeout with one retry
     * gives the first attempt 2000 ms and the retry 4000 ms (2000 + 2000 × 1).
     */
    private static final int TIMEOUT = 2000;
    private static final int RETRIES = 1;

    private int mPageNumber;

    /**
     * Public tag string; the class never calls setTag with it on itself.
     */
    public static final String REQUEST_TAG = "get_posts_request_tag";

    /**
     * Converts the post JSON objects of the response into Post objects.
     */
    protected Gson mGson = new GsonBuilder().serializeNulls().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    public GetPostsRequest(int pageNumber, Response.Listener<ArrayList<Post>> listener, Response.ErrorListener errorListener) {
        super(Method.POST, HOST, errorListener);
        this.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mPageNumber = pageNumber;
        mListener = listener;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        JsonObject json = new JsonObject();
        JsonObject parameters = new JsonObject();
        parameters.addProperty(PAGE, mPageNumber);

        // Each getBody call generates a fresh random id, so every build of the body carries a
        // different id. The jsonrpc member is added as the number 2.0 rather than as a string.
        json.addProperty(JSONRPC_PARAM_ID, UUID.randomUUID().toString());
        json.addProperty(JSONRPC_PARAM_METHOD, METHOD);
        json.add(JSONRPC_PARAM_PARAMETERS, parameters);
        json.addProperty("jsonrpc", 2.0);
        return json.toString().getBytes(Charset.forName("UTF-8"));
    }


    @Override
    protected Response<ArrayList<Post>> parseNetworkResponse(NetworkResponse response) {
        String jsonString = null;
        try {
            // The charset comes from the Content-Type header, with Volley's default used when none
            // is named. An encoding failure is only logged here.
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
            // Malformed JSON reaches the error listener as a VolleyError instead of escaping as an
            // exception.
            return Response.error(new VolleyError(e));
        }
        // Expects {"result": {"posts": [...]}}. An empty posts array yields an empty list, which
        // is still delivered as a success.
        JsonArray postJsonArray = object.getAsJsonObject("result").getAsJsonArray("posts");
        ArrayList<Post> postArrayList = new ArrayList<>();
        for (int i = 0; i < postJsonArray.size(); i++) {
            // Each element is mapped field by field into a Post. Any Date fields are read with the
            // yyyy-MM-dd HH:mm:ss pattern set on mGson.
            Post postItem = mGson.fromJson(postJsonArray.get(i).getAsJsonObject(), Post.class);
            postArrayList.add(postItem);
        }
        return Response.success(postArrayList, getCacheEntry());
    }

    @Override
    protected void deliverResponse(ArrayList<Post> response) {
        // Volley calls this only after a successful parse; with its default delivery this runs on
        // the main thread.
        mListener.onResponse(response);
    }
}
