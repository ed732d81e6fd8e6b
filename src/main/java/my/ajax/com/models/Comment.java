/*
 * Mutable, Serializable bean for one comment: its id and parent id, author, text, creation date as
 * a string, nesting level, like state, per-user counters, and a token and push string. Every field
 * has a plain getter and setter with no validation, though the parent id is written through
 * setCommentParentId and read through getParentId. AddCommentRequest fills instances with Gson,
 * which matches JSON keys to these field names. Renaming a field therefore changes which key it
 * reads, and absent keys keep the initial values declared here.
 */
package my.ajax.com.models;

import java.io.Serializable;

public class Comment implements Serializable {

    private int commentId;

    private String author;

    private String content;

    private String dateCreated;

    private int level = 0;

    private int likes;

    private int stars = 0;

    private int userLikes = 0;

    private int userShares = 0;

    /**
     * These start as empty strings rather than null, so readers get a non-null value unless a
     * setter stores null.
     */
    private String token = "";
    private String showPush = "";

    /**
     * Stored under this name so that Gson reads the JSON key comment_parent; callers see it as
     * getParentId.
     */
    private int comment_parent;

    private int userLikesLast24Hours = 0;
    private int userLikesLast30Days = 0;
    private int userLikesAllTime = 0;


    private int userComments = 0;

    private boolean isLiked = false;

    /**
     * The fixed serial version keeps serialized instances readable after compatible class changes;
     * change it only when the serialized form must stop matching.
     */
    private static final long serialVersionUID = -5789308032340324489L;

    public int getUserLikesLast24Hours() {
        return userLikesLast24Hours;
    }

    public void setUserLikesLast24Hours(int userLikesLast24Hours) {
        this.userLikesLast24Hours = userLikesLast24Hours;
    }

    public int getUserLikesLast30Days() {
        return userLikesLast30Days;
    }

    public void setUserLikesLast30Days(int userLikesLast30Days) {
        this.userLikesLast30Days = userLikesLast30Days;
    }

    public int getUserLikesAllTime() {
        return userLikesAllTime;
    }

    public void setUserLikesAllTime(int userLikesAllTime) {
        this.userLikesAllTime = userLikesAllTime;
    }

    public int getStars() {
        return stars;
    }

    public void setStars(int stars) {
        this.stars = stars;
    }

    public int getUserLikes() {
        return userLikes;
    }

    public void setUserLikes(int userLikes) {
        this.userLikes = userLikes;
    }

    public int getUserComments(){
        return userComments;
    }

    public void setUserComments(int userComments){
        this.userComments = userComments;
    }



    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }


    public void setCommentId(int commentId) {
        this.commentId = commentId;
    }

    public void setCommentParentId(int commentParentId) {
        this.comment_parent = commentParentId;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public int getLikes() {
        return likes;
    }

    public int getCommentId() {
        return commentId;
    }


    public int getParentId() {
        return comment_parent;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isLiked() {
        return isLiked;
    }

    /**
     * The setter is named setLiked, not setIsLiked, yet it writes the isLiked field.
     */
    public void setLiked(boolean liked) {
        isLiked = liked;
    }

    public int getUserShares() {
        return userShares;
    }

    public void setUserShares(int userShares) {
        this.userShares = userShares;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getShowPush() {
        return showPush;
    }

    public void setShowPush(String showPush) {
        this.showPush = showPush;
    }

}
