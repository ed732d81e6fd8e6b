/*
 * Static helper that maps a Volley error to a dialog and reports whether the error counts as
 * handled.
 */
package my.ajax.com.network.errorhandling;

import android.app.Activity;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import my.ajax.com.dialogs.ErrorDialogs;

public class ErrorHandler {

    private ErrorHandler() { }

    /**
     * Connection errors and statuses 409 and 429 return true; any other status, or an error with
     * no response, returns false.
     */
    public static boolean handle(VolleyError error, Activity activity) {
        boolean isErrorHandled = true;

        if (error instanceof NoConnectionError || error instanceof TimeoutError) {
            // Connection problems count as handled without showing a dialog.
        } else if (error.networkResponse != null) {
            int statusCode = error.networkResponse.statusCode;
            switch (statusCode) {
                case 409:
                    ErrorDialogs.showConflictDialog(activity);
                    break;

                case 429:
                    ErrorDialogs.showSpamDialog(activity);
                    break;

                default:
                    ErrorDialogs.showAddCommentErrorDialog(activity);
                    // A dialog is shown, yet the result is false, so callers still treat this case
                    // as unhandled.
                    isErrorHandled = false;
                    break;
            }
        } else {
            isErrorHandled = false;
        }

        return isErrorHandled;
    }
}
