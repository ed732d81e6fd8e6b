/*
 * Single-method callback receiving the clicked view and the string that was clicked.
 */
package my.ajax.com.interfaces;

import android.view.View;

public interface TextLinkClickListener {
    void onTextLinkClick(View textView, String clickedString);
}
