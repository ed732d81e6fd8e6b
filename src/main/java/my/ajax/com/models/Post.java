/*
 * Serializable model of one news post. The counters have setters so they can be updated in place
 * after likes, shares or new comments, while title, content, author and links are read-only. The
 * comments list is created empty with the object, and no method here replaces it: setComments
 * refills it, so anyone holding the list from getComments sees the new contents. getLastComment
 * substitutes an empty Comment when none is set.
 */
package my.ajax.com.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One news post as getPostsFbTwitter sends it. The comments list is filled later by getComments;
 * getLastComment never returns null, so list rows can read it for posts without comments.
 */
public class Post implements Serializable {

    private int postId;

    private String title;

    private String content;

    private String author;

    private String dateCreated;

    private String imageLink;

    private String link;

    private int commentsCount;

    private int likeCount;

    private int dislikeCount;

    private int fbShareCount;

    private int twitterShareCount;

    private int googlePlusShareCount;

    private int whatsAppShareCount;

    private Comment lastComment;

    private ArrayList<Comment> comments = new ArrayList<>();

    public int getPostId() {
        return postId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getAuthor() {
        return author;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public String getImageLink() {
        return imageLink;
    }

    public String getLink() {
        return link;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public int getDislikeCount() {
        return dislikeCount;
    }

    public void setDislikeCount(int dislikeCount) {
        this.dislikeCount = dislikeCount;
    }

    public int getFbShareCount() {
        return fbShareCount;
    }

    public void setFbShareCount(int fbShareCount) {
        this.fbShareCount = fbShareCount;
    }

    public int getTwitterShareCount() {
        return twitterShareCount;
    }

    public void setTwitterShareCount(int twitterShareCount) {
        this.twitterShareCount = twitterShareCount;
    }

    public int getGooglePlusShareCount() {
        return googlePlusShareCount;
    }

    public int getWhatsAppShareCount() {
        return whatsAppShareCount;
    }

    public void setWhatsAppShareCount(int whatsAppShareCount) {
        this.whatsAppShareCount = whatsAppShareCount;
    }

    public Comment getLastComment() {
        // The substitute is a new Comment on each call and is not stored, so changing it leaves
        // the post untouched.
        return lastComment != null ? lastComment : new Comment();
    }

    public void setLastComment(Comment lastComment) {
        this.lastComment = lastComment;
    }

    public ArrayList<Comment> getComments() {
        return comments;
    }

    public void setComments(ArrayList<Comment> comments) {
        // Clears and refills the existing list rather than assigning the argument, so the post
        // never shares the caller's list.
        this.comments.clear();
        this.comments.addAll(comments);
    }

    /**
     * Counts the comments loaded into the list, kept apart from commentsCount, the count held in
     * its own field.
     */
    public int getCommentsListSize() {
        return comments.size();
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0 to getCommentsListSize() − 1.
     */
    public Comment getComment(int position) {
        return comments.get(position);
    }
}
