/*
 * Click callbacks in four overloads: no argument, a view, a comment, or a position with its view
 * type.
 */
package my.ajax.com.interfaces;

import android.view.View;

import my.ajax.com.models.Comment;

public interface OnButtonClickListener {

    void onButtonClick();

    void onButtonClick(View btn);

    void onButtonClick(Comment comment);

    void onButtonClick(int position, int itemViewType);

}
