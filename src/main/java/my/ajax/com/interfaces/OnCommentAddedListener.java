/*
 * Single-method callback that hands a Comment object to the implementer.
 */
package my.ajax.com.interfaces;

import my.ajax.com.models.Comment;

public interface OnCommentAddedListener {

    void onCommentAdded(Comment comment);
}
