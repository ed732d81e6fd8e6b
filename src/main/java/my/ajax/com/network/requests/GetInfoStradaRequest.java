/*
 * Loads the table for the JSON-RPC call getInfostradaTable and returns its rows as
 * CommandStateInfostrada objects. The request takes no parameters, so getBody sends only the id,
 * method and version. parseNetworkResponse decodes the reply, requires result to be a JSON array,
 * and maps each element to a row with the configured Gson. deliverResponse hands the finished list
 * to the listener. The retry policy allows one 3000 ms attempt, and malformed JSON is returned as
 * a VolleyError.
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

import my.ajax.com.models.CommandStateInfostrada;

public class GetInfoStradaRequest extends Request<ArrayList<CommandStateInfostrada>>{
    private static final int TIMEOUT = 3000;

    private static final String HOST = "https://api.example/v2_jsonrpc.php";
    private static final String METHOD = "getInfostradaTable";

    // jsonrpc
    private static final String JSONRPC_PARAM_ID = "id";
    private static final String JSONRPC_PARAM_METHOD = "method";
    private static final String JSONRPC_PARAM_PARAMETERS = "params";

    /**
     * Rows are read with date fields in "yyyy-MM-dd HH:mm:ss" form.
     */
    protected Gson mGson = new GsonBuilder().serializeNulls().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    private Response.Listener<ArrayList<CommandStateInfostrada>> mListener;

    /**
     * Success listener first, then error listener, which is the opposite order to
     * GetCommentsRequest.
     */
    public GetInfoStradaRequest(Response.Listener<ArrayList<CommandStateInfostrada>> listener, Response.ErrorListener errorListener) {
        super(Method.POST, HOST, errorListener);
        // 3000 ms, no retries, so one attempt.
        setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, 0, 1));
        this.mListener = listener;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // No params member is added, since getInfostradaTable is called without arguments.
        JsonObject json = new JsonObject();

        json.addProperty(JSONRPC_PARAM_ID, UUID.randomUUID().toString());
        json.addProperty(JSONRPC_PARAM_METHOD, METHOD);
        json.addProperty("jsonrpc", 2.0);

        return json.toString().getBytes(Charset.forName("UTF-8"));
    }

    @Override
    protected Response<ArrayList<CommandStateInfostrada>> parseNetworkResponse(NetworkResponse response) {
        String jsonResponseString = null;
        try {
            // Charset comes from the response's Content-Type header.
            jsonResponseString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        JsonParser parser = new JsonParser();
        JsonObject jsonObject;

        try {
            // The cast requires a top-level JSON object.
            jsonObject = (JsonObject) parser.parse(new StringReader(jsonResponseString));
        } catch (JsonIOException | JsonSyntaxException e) {
            e.printStackTrace();
            return Response.error(new VolleyError(e));
        }

        // Here result itself is the array, e.g. {"result":[{...},{...}]}, not an object wrapping
        // one.
        JsonArray infoStradaArray = jsonObject.getAsJsonArray("result");

        ArrayList<CommandStateInfostrada> rows = new ArrayList<>();
        for (int i = 0; i < infoStradaArray.size(); i++) {
            // Each element is turned back into JSON text and then parsed into a row. An empty
            // array gives an empty list and still counts as success.
            CommandStateInfostrada comStateInfo = mGson.fromJson(infoStradaArray.get(i).toString(), CommandStateInfostrada.class);
            rows.add(comStateInfo);
        }

        return Response.success(rows, getCacheEntry());
    }

    @Override
    protected void deliverResponse(ArrayList<CommandStateInfostrada> response) {
        mListener.onResponse(response);
    }
}
