package my.ajax.com.models;

/**
 * One row of the user ranking as GetRankingRequest builds it. The three badges are set when the
 * user wrote the most liked comment of all time, of the last 24 hours or of the last 30 days.
 */
public class Ranking {

    private int rank;
    private String name;
    private int likes;
    private int liked;
    private int stars;
    private int comments;
    private int shares;
    private String registered;
    private int mostLikedAllTime;
    private int mostLikedLast24Hours;
    private int mostLikedLastMonth;

    public Ranking(int rank, String name, int likes, int liked, int stars, int comments, int shares,
                   String registered, int mostLikedAllTime, int mostLikedLast24Hours, int mostLikedLastMonth) {
        this.rank = rank;
        this.name = name;
        this.likes = likes;
        this.liked = liked;
        this.stars = stars;
        this.comments = comments;
        this.shares = shares;
        this.registered = registered;
        this.mostLikedAllTime = mostLikedAllTime;
        this.mostLikedLast24Hours = mostLikedLast24Hours;
        this.mostLikedLastMonth = mostLikedLastMonth;
    }

    public int getRank() {
        return rank;
    }

    public String getName() {
        return name;
    }

    public int getLikes() {
        return likes;
    }

    public int getLiked() {
        return liked;
    }

    public boolean getUserLikesAllTime() {
        return mostLikedAllTime > 0;
    }

    public boolean getUserLikesLast24Hours() {
        return mostLikedLast24Hours > 0;
    }

    public boolean getUserLikesLast30Days() {
        return mostLikedLastMonth > 0;
    }
}
