/*
 * Shows modal alert dialogs that have a title, a message and one button which only closes them.
 * The three named helpers each read their title and message from their own string resources and
 * use a shared dismiss text, then pass everything to the general show method.
 */
package my.ajax.com.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import my.ajax.com.R;

public class ErrorDialogs {

    /**
     * Builds the dialog cancelable and shows it at once, so back or outside taps close it too; the
     * caller's Activity must still be able to show windows.
     */
    public static void show(Activity callingActivity, String dialogTitle, String dialogMessage, String dialogButtonText) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(callingActivity);
        dialogBuilder.setTitle(dialogTitle)
                .setCancelable(true)
                .setMessage(dialogMessage)
                .setPositiveButton(dialogButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Only the resource ids differ between the three helpers; each delegates straight to show.
     */
    public static void showSpamDialog(Activity callingActivity) {
        show(callingActivity, callingActivity.getString(R.string.spamDialog_title), callingActivity.getString(R.string.spamDialog_message), callingActivity.getString(R.string.dialog_dismiss_button));
    }

    public static void showConflictDialog(Activity callingActivity) {
        show(callingActivity, callingActivity.getString(R.string.conflictDialog_title), callingActivity.getString(R.string.conflictDialog_message), callingActivity.getString(R.string.dialog_dismiss_button));
    }

    public static void showAddCommentErrorDialog(Activity callingActivity) {
        show(callingActivity, callingActivity.getString(R.string.add_comment_error_dialog_title), callingActivity.getString(R.string.add_comment_error_dialog), callingActivity.getString(R.string.dialog_dismiss_button));
    }
}
