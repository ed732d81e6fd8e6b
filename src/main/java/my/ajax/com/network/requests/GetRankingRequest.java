/*
 * Requests the ranking table for one user and turns it into a list of Ranking objects. getBody
 * sends the user id to the remote ranking method. parseNetworkResponse reads result.user and
 * result.topTen with org.json, puts the user's own entry first when it has a rank, then appends
 * the top-ten entries in server order. Any missing required key or wrong type fails the whole
 * parse with a ParseError, so no partial list is ever delivered. The request makes one
 * three-second attempt with no retries.
 */
package my.ajax.com.network.requests;

import android.util.Log;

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
import java.util.ArrayList;
import java.util.UUID;

import my.ajax.com.models.Ranking;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetRankingRequest extends Request<ArrayList<Ranking>> {

    private static final String HOST = "http://backend.example/v2_jsonrpc.php";
    private static final String USER_ID = "userId";

    // Json params
    private static final String JSONRPC_PARAM_PARAMETERS = "params";
    private static final String JSONRPC_PARAM_METHOD = "method";
    private static final String JSONRPC_PARAM_ID = "id";
    private static final String METHOD = "getUserRanking";

    private static final int TIMEOUT = 3000;

    private Response.Listener<ArrayList<Ranking>> mListener;

    private int userID;

    public GetRankingRequest(int userID, Response.Listener<ArrayList<Ranking>> listener, Response.ErrorListener errorListener) {
        super(Method.POST, HOST, errorListener);
        // With zero retries there is a single 3000 ms attempt, after which the error listener
        // receives the timeout.
        this.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        this.userID = userID;
        mListener = listener;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {

        JsonObject json = new JsonObject();
        JsonObject parameters = new JsonObject();
        parameters.addProperty(USER_ID, userID);

        // A new random id is generated per getBody call, and the reply's id is never compared
        // against it.
        json.addProperty(JSONRPC_PARAM_ID, UUID.randomUUID().toString());
        json.addProperty("jsonrpc", 2.0);
        json.addProperty(JSONRPC_PARAM_METHOD, METHOD);
        json.add(JSONRPC_PARAM_PARAMETERS, parameters);

        return json.toString().getBytes(Charset.forName("UTF-8"));
    }

    @Override
    protected Response<ArrayList<Ranking>> parseNetworkResponse(NetworkResponse response) {
        String jsonString;
        try {
            jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            JSONObject jsonObject = new JSONObject(jsonString);
            JSONObject result = jsonObject.getJSONObject("result");
            JSONArray topTenResults = result.getJSONArray("topTen");
            // "user" must be present as an object even when it has no rank. Otherwise
            // getJSONObject throws and the whole response becomes a ParseError.
            JSONObject currentUser = result.getJSONObject("user");

            ArrayList<Ranking> rankings = new ArrayList<>();
            // The current user's own ranking, if present, goes first, followed by the top ten
            if(!currentUser.isNull("rank")){
                // isNull is true both for a missing key and for JSON null, so an unranked user
                // adds nothing. Example: rank null plus ten topTen rows gives a list of size 10;
                // rank 42 gives size 11 with the user at index 0.
                int rank = currentUser.getInt("rank");
                String displayName = currentUser.getString("display_name");
                int userLikes = currentUser.getInt("user_likes");
                // likeCount and the three mostLiked counts are optional: a missing or null value
                // leaves 0. rank, display_name, user_likes, user_stars, shareCount and
                // user_registered are required.
                int userLikeCount = 0;
                if(!currentUser.isNull("likeCount")){
                    userLikeCount = currentUser.getInt("likeCount");
                }
                int userStars = currentUser.getInt("user_stars");
                int userShares = currentUser.getInt("shareCount");
                int mostLikedAllTime = 0;
                if(!currentUser.isNull("mostLikedAllTime")){
                    mostLikedAllTime = currentUser.getInt("mostLikedAllTime");
                }
                int mostLikedLast24Hours = 0;
                if(!currentUser.isNull("mostLikedLast24Hours")){
                    mostLikedLast24Hours = currentUser.getInt("mostLikedLast24Hours");
                }
                int mostLikedLastMonth = 0;
                if(!currentUser.isNull("mostLikedLastMonth")){
                    mostLikedLastMonth = currentUser.getInt("mostLikedLastMonth");
                }
                String registered = currentUser.getString("user_registered");


                // The sixth constructor argument is always 0, because neither JSON object supplies
                // a value for it.
                Ranking rankingInstance = new Ranking(rank, displayName, userLikes, userLikeCount,
                        userStars, 0, userShares, registered, mostLikedAllTime, mostLikedLast24Hours,
                        mostLikedLastMonth);
                rankings.add(rankingInstance);
            }

            // Logs the raw top-ten array at info level on every parsed response.
            Log.i("resultlist json","JSONObject : " + topTenResults.toString());
            // Entries keep the order of the topTen array and are not sorted by rank. Nothing
            // removes duplicates, so a user who also appears in topTen is listed twice.
            for(int i = 0; i < topTenResults.length(); i++) {
                JSONObject resultObject = topTenResults.getJSONObject(i);
                int rank = resultObject.getInt("rank");
                String displayName = resultObject.getString("display_name");
                int userLikes = resultObject.getInt("user_likes");
                int userLikeCount = 0;
                // Uses the same optional-field defaults as the current user's entry above.
                if(!resultObject.isNull("likeCount")){
                    userLikeCount = resultObject.getInt("likeCount");
                }
                int userStars = resultObject.getInt("user_stars");
                int userShares = resultObject.getInt("shareCount");
                int mostLikedAllTime = 0;
                if(!resultObject.isNull("mostLikedAllTime")){
                    mostLikedAllTime = resultObject.getInt("mostLikedAllTime");
                }
                int mostLikedLast24Hours = 0;
                if(!resultObject.isNull("mostLikedLast24Hours")){
                    mostLikedLast24Hours = resultObject.getInt("mostLikedLast24Hours");
                }
                int mostLikedLastMonth = 0;
                if(!resultObject.isNull("mostLikedLastMonth")){
                    mostLikedLastMonth = resultObject.getInt("mostLikedLastMonth");
                }
                String registered = resultObject.getString("user_registered");

                // Set up an instance of Ranking
                Ranking rankingInstance = new Ranking(rank, displayName, userLikes, userLikeCount,
                        userStars, 0, userShares, registered, mostLikedAllTime, mostLikedLast24Hours,
                        mostLikedLastMonth);
                rankings.add(rankingInstance);
            }
            return Response.success(rankings, getCacheEntry());

        }catch (UnsupportedEncodingException | JSONException e) {
            // Both an unsupported charset and any missing or mistyped key end here, so the
            // listener never receives a partly built list.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(ArrayList<Ranking> response) {
        // Volley calls this only for a success result.
        mListener.onResponse(response);
    }
}
