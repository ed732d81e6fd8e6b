/*
 * Read-only data holder that Gson fills from the JSON keys position, teamName, playedGames,
 * goalDifference and points, all kept as strings.
 */
package my.ajax.com.models;

import com.google.gson.annotations.SerializedName;

public class CommandStateInfostrada {

    @SerializedName("position")
    private String position;
    @SerializedName("teamName")
    private String teamName;
    @SerializedName("playedGames")
    private String playedGames;
    @SerializedName("goalDifference")
    private String goalDifference;
    @SerializedName("points")
    private String points;

    /**
     * Every field stays null until deserialization fills it, since the class has no setters.
     */
    public CommandStateInfostrada() {
    }

    public String getPosition() {
        return position;
    }

    public String getTeamName() {
        return teamName;
    }

    public String getPlayedGames() {
        return playedGames;
    }

    public String getGoalDifference() {
        return goalDifference;
    }

    public String getPoints() {
        return points;
    }
}
