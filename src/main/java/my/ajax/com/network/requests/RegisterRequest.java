/*
 * Creates a user account through the JSON-RPC backend and reports the new numeric id. getBody
 * posts the username, password and email. parseNetworkResponse parses the reply with Gson's tree
 * parser and returns the id when a result member is present. Otherwise it turns error.data into a
 * VolleyError for the error listener. The request makes one five-second attempt with no retries.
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

public class RegisterRequest extends Request<Integer> {

    private static final String HOST = "https://backend.example/v2_jsonrpc.php";

    private static final String USERNAME_KEY = "username";
    private static final String PASSWORD_KEY = "password";
    private static final String EMAIL_KEY = "email";

    // Json params
    private static final String JSONRPC_PARAM_PARAMETERS = "params";
    private static final String JSONRPC_PARAM_METHOD = "method";
    private static final String JSONRPC_PARAM_ID = "id";
    private static final String METHOD = "register";

    private static final int TIMEOUT = 5000;

    private String mUsername;
    private String mPassword;
    private String mEmail;
    private Response.Listener<Integer> mListener;

    /**
     * Gson instance with the server's date format.
     */
    protected Gson mGson = new GsonBuilder().serializeNulls().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    public RegisterRequest(String username, String password, String email, Response.Listener<Integer> listener, Response.ErrorListener errorListener) {
        super(Method.POST, HOST, errorListener);
        // With 5000 ms and zero retries, a registration is not resent after a timeout.
        this.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        mUsername = username;
        mPassword = password;
        mEmail = email;

        mListener = listener;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {

        JsonObject json = new JsonObject();
        JsonObject parameters = new JsonObject();
        parameters.addProperty(PASSWORD_KEY, mPassword);
        parameters.addProperty(USERNAME_KEY, mUsername);
        parameters.addProperty(EMAIL_KEY, mEmail);

        // A fresh random id is generated per body build, and the reply's id is not compared
        // against it.
        json.addProperty(JSONRPC_PARAM_ID, UUID.randomUUID().toString());
        json.addProperty(JSONRPC_PARAM_METHOD, METHOD);
        json.add(JSONRPC_PARAM_PARAMETERS, parameters);
        json.addProperty("jsonrpc", 2.0);
        return json.toString().getBytes(Charset.forName("UTF-8"));
    }

    @Override
    protected Response<Integer> parseNetworkResponse(NetworkResponse response) {

        String jsonString = null;
        try {
            // The charset comes from the headers; an encoding failure is only logged.
            jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        JsonParser parser = new JsonParser();
        JsonObject responseObject = null;

        try {
            responseObject = (JsonObject) parser.parse(new StringReader(jsonString));
        } catch (JsonIOException | JsonSyntaxException e) {
            e.printStackTrace();
            // Malformed JSON is reported to the error listener as a VolleyError rather than
            // thrown.
            return Response.error(new VolleyError(e));
        }
        // Unlike login, result here is the id itself rather than an object with a userId field.
        // For example, {"result": 17} delivers 17.
        if (responseObject.get("result") != null) {
            int id = responseObject.get("result").getAsInt();

            return Response.success(id, getCacheEntry());
        } else {
            // Without a result member, the reply must carry error.data as a string, and that text
            // becomes the error message.
            JsonObject errorObject = responseObject.get("error").getAsJsonObject();
            return Response.error(new VolleyError(errorObject.get("data").getAsString()));
        }
    }

    @Override
    protected void deliverResponse(Integer response) {
        mListener.onResponse(response);
    }
}
