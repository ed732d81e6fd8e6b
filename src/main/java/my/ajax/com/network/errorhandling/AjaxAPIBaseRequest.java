/*
 * Base for Volley requests whose replies are single JSON objects. It fixes a 6000 ms timeout with
 * no retries and decodes the body with the charset taken from the response headers. It then parses
 * the body into a Gson JsonObject and passes it to the subclass's parseJsonResponse. Subclasses
 * must also implement parseResponse, which this class never calls.
 */
package my.ajax.com.network.errorhandling;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;

public abstract class AjaxAPIBaseRequest<T> extends Request<T> {

    private static final int TIMEOUT = 6000;

    public AjaxAPIBaseRequest(int method, String url, Response.ErrorListener listener) {
        super(method, url, listener);

        setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response<T> parsedResponse;

        try {
            JsonParser parser = new JsonParser();
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            // The top-level JSON must be an object for this cast; only an unsupported charset is
            // turned into a ParseError here.
            JsonObject jsonResponse = (JsonObject) parser.parse(new StringReader(json));
            parsedResponse = parseJsonResponse(jsonResponse);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            parsedResponse = Response.error(new ParseError(e));
        }

        return parsedResponse;
    }

    protected abstract Response<T> parseJsonResponse(JsonObject response);

    protected abstract Response<T> parseResponse(JsonObject jsonResponse, NetworkResponse response);
}
