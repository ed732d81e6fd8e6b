/*
 * Robolectric tests of writing, replying to and liking comments, run against the backend `server`
 * from BackendTestCase using helpers from CommentsTest. Each test opens a post's PostActivity and
 * CommentFragment and acts through the real views: the text box and the submit, react and like
 * buttons. It then checks the calls and data the server recorded, the Post and Comment objects
 * held by PostManager, and the rows shown. Comment orders are compared as levels strings of
 * commentId:level pairs, so each reply's placement is checked in one assertion.
 */
package my.ajax.com;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import my.ajax.com.activities.PostActivity;
import my.ajax.com.dialogs.CustomDialog;
import my.ajax.com.fragments.CommentFragment;
import my.ajax.com.managers.PostManager;
import my.ajax.com.models.Comment;
import my.ajax.com.models.Post;
import my.ajax.com.utils.Storage;

import static my.ajax.com.CommentsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class AddCommentTest extends BackendTestCase {

    /** Saves the credentials and user id as the app's log-in does. */
    static void logIn(String password) {
        // Later comment requests carry the password saved here, as the newComment assertion below
        // checks; logging in again with another password makes only later sends fail.
        Storage.saveCredentials(RuntimeEnvironment.getApplication(), "tester", password);
        Storage.saveUserID(RuntimeEnvironment.getApplication(), 1);
    }

    /**
     * Does not wait for the request; callers idle or wait for the expected comments afterwards.
     */
    static void send(Fragment fragment, String text) {
        ((EditText) fragment.getView().findViewById(R.id.comment_box)).setText(text);
        fragment.getView().findViewById(R.id.btn_submit_comment).performClick();
    }

    /** Waits for an error dialog and returns its message. */
    static String dialogAfter(Dialog before) throws Exception {
        // Passing null waits for the first dialog. Passing the current latest dialog waits for the
        // next one, so refusals in a row can be told apart.
        idleUntil("dialog", () -> ShadowDialog.getLatestDialog() != before);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void loggedOutSendShowsTheLogInDialogAndSendsNothing() throws Exception {
        PostActivity activity = openPost(0);
        CommentFragment fragment = openComments(activity, 5);
        send(fragment, "Wat een wedstrijd");
        // Runs pending main-looper work so the log-in dialog fragment exists before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();

        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(CustomDialog.TAG);
        assertEquals(CustomDialog.DIALOG_LOG, dialog.getArguments().getString("DIALOG"));
        // The typed text is kept so it can still be sent after logging in.
        assertEquals("Wat een wedstrijd", text(fragment.getView(), R.id.comment_box));
        assertTrue(server.calls("newComment").isEmpty());
    }

    @Test
    public void loggedInCommentIsAddedAtTheEndAndCounted() throws Exception {
        logIn("geheim1");
        PostActivity activity = openPost(0);
        CommentFragment fragment = openComments(activity, 5);
        Post post = PostManager.getInstance().getPost(0);
        int count = post.getCommentsCount();
        send(fragment, "Op naar de volgende!");
        // Waits until six comments are shown, one more than the five the post opened with.
        comments(activity, 6);

        assertEquals("geheim1", server.calls("newComment").get(0).get("password").getAsString());
        assertEquals("Op naar de volgende!", post.getComment(5).getContent());
        // A comment that is not a reply is top level and goes to index 5, the end of the list.
        assertEquals(0, post.getComment(5).getLevel());
        assertEquals(count + 1, post.getCommentsCount());
        // lastComment follows the newest comment.
        assertEquals(post.getComment(5).getCommentId(), post.getLastComment().getCommentId());
        assertEquals("", text(fragment.getView(), R.id.comment_box));
        assertEquals("Op naar de volgende!", text(row(fragment, 5), R.id.comment_content));

        // After going back, the raised count is checked on the post page rather than in the
        // comment list.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(String.valueOf(count + 1), text(page(activity), R.id.show_news_btn_comment_count));
    }

    @Test
    public void refusedCommentsShowTheirDialogs() throws Exception {
        logIn("geheim1");
        PostActivity activity = openPost(0);
        CommentFragment fragment = openComments(activity, 5);
        // An empty first comment is accepted: the server stores it as the sixth comment with empty
        // content.
        send(fragment, "");
        comments(activity, 6);
        assertEquals("", server.comments(130).get(5).get("content").getAsString());

        send(fragment, "");
        // The same empty text again is expected to get the conflict dialog. New text sent straight
        // after it is expected to get the spam dialog.
        assertEquals(activity.getString(R.string.conflictDialog_message), dialogAfter(null));
        send(fragment, "Nog een reactie");
        assertEquals(activity.getString(R.string.spamDialog_message), dialogAfter(ShadowDialog.getLatestDialog()));
        // With a different password the refusal is the generic add-comment error.
        logIn("fout");
        send(fragment, "Nog een reactie");
        assertEquals(activity.getString(R.string.add_comment_error_dialog), dialogAfter(ShadowDialog.getLatestDialog()));
        // None of the three refused sends adds a comment, either on the server or in the post.
        assertEquals(6, server.comments(130).size());
        assertEquals(6, PostManager.getInstance().getPost(0).getCommentsListSize());
    }
    @Test
    public void replyPanelQuotesTheCommentAndTheReplyEndsItsParentsThread() throws Exception {
        logIn("geheim1");
        PostActivity activity = openPost(0);
        CommentFragment fragment = openComments(activity, 5);
        Post post = PostManager.getInstance().getPost(0);
        int count = post.getCommentsCount();
        // Row 0 is comment 1001 at level 0; its React button opens the reply panel quoting that
        // comment.
        row(fragment, 0).findViewById(R.id.btn_comment_react).performClick();
        View view = fragment.getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.reply_layout).getVisibility());
        assertEquals("Jan Jansen", text(view, R.id.show_reply_comment_author));
        assertEquals(post.getComment(0).getContent(), text(view, R.id.show_reply_comment_content));
        assertEquals("20:05 | 16-12", text(view, R.id.show_reply_comment_date));

        send(fragment, "Helemaal mee eens");
        // The panel closes as soon as the reply is sent, before the answer arrives.
        assertEquals(View.GONE, view.findViewById(R.id.reply_layout).getVisibility());
        comments(activity, 6);
        // A reply goes through reactOnComment with the parent's id, not through newComment.
        assertEquals(1001, server.calls("reactOnComment").get(0).get("commentId").getAsInt());
        // 1001's thread is 1001, 1002, 1003 and 1005, the run after it with higher levels. The
        // reply 1012 goes right after that run, before the next top-level 1004, at level 0 + 1 =
        // 1.
        assertEquals("1001:0 1002:1 1003:2 1005:1 1012:1 1004:0", levels(post));
        assertEquals(count + 1, post.getCommentsCount());
        assertEquals(1012, post.getLastComment().getCommentId());
    }

    @Test
    public void replyWhoseParentsThreadRunsToTheEndGoesLast() throws Exception {
        logIn("geheim1");
        PostActivity activity = openPost(2);
        CommentFragment fragment = openComments(activity, 2);
        // In post 2, 1006:0 is followed only by its reply 1007:1. The thread therefore reaches the
        // end, and the new reply 1012:1 is appended.
        row(fragment, 0).findViewById(R.id.btn_comment_react).performClick();
        send(fragment, "Zeker weten");
        comments(activity, 3);
        assertEquals("1006:0 1007:1 1012:1", levels(PostManager.getInstance().getPost(2)));
    }

    @Test
    public void replyToADeeperCommentGoesWhereTheBackendPutsIt() throws Exception {
        logIn("geheim1");
        PostActivity activity = openPost(0);
        CommentFragment fragment = openComments(activity, 5);
        Post post = PostManager.getInstance().getPost(0);
        row(fragment, 1).findViewById(R.id.btn_comment_react).performClick();
        send(fragment, "Precies");
        comments(activity, 6);
        // Replying to 1002 at level 1 puts 1012 at level 2 after 1003; the refresh below shows the
        // server's order is the same.
        assertEquals("1001:0 1002:1 1003:2 1012:2 1005:1 1004:0", levels(post));
        refresh(fragment);
        assertEquals("1001:0 1002:1 1003:2 1012:2 1005:1 1004:0", levels(post));
    }

    @Test
    public void twoRepliesSentBeforeEitherAnswerEachGoUnderTheirOwnComment() throws Exception {
        logIn("geheim1");
        // With no minimum interval, the second send is not refused as spam.
        server.setMinCommentIntervalMillis(0);
        PostActivity activity = openPost(0);
        CommentFragment fragment = openComments(activity, 5);
        Post post = PostManager.getInstance().getPost(0);
        View reactA = row(fragment, 0).findViewById(R.id.btn_comment_react), reactB = row(fragment, 4).findViewById(R.id.btn_comment_react);
        reactA.performClick();
        send(fragment, "Eerste");
        reactB.performClick();
        // Both replies are in flight at once, one under 1001 and one under 1004, so each answer
        // must be placed under its own parent.
        send(fragment, "Tweede");
        comments(activity, 7);
        String shown = levels(post);
        refresh(fragment);
        // The order built locally from the two answers must equal the order loaded again from the
        // server.
        assertEquals(levels(post), shown);
    }

    @Test
    public void cancelledOrFailedReplyLeavesNoReplyPending() throws Exception {
        logIn("fout");
        PostActivity activity = openPost(0);
        CommentFragment fragment = openComments(activity, 5);
        row(fragment, 1).findViewById(R.id.btn_comment_react).performClick();
        // Cancelling drops the pending reply, so "Eerste" is sent as a new comment.
        fragment.getView().findViewById(R.id.btn_reply_cancel).performClick();
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.reply_layout).getVisibility());
        send(fragment, "Eerste");
        dialogAfter(null);
        row(fragment, 1).findViewById(R.id.btn_comment_react).performClick();
        send(fragment, "Tweede");
        // The failed reply "Tweede" must not leave its parent pending either.
        assertEquals(activity.getString(R.string.add_comment_error_dialog), dialogAfter(ShadowDialog.getLatestDialog()));

        logIn("geheim1");
        send(fragment, "Derde");
        comments(activity, 6);
        // The counts include refused calls: "Eerste" and "Derde" went by newComment, "Tweede" by
        // reactOnComment.
        assertEquals(2, server.calls("newComment").size());
        assertEquals(1, server.calls("reactOnComment").size());
        // "Derde" therefore becomes top-level comment 1012 at the end, not a reply under 1002.
        assertEquals("1001:0 1002:1 1003:2 1005:1 1004:0 1012:0", levels(PostManager.getInstance().getPost(0)));
    }

    @Test
    public void likeCountsAtOnceOnlyOnceAndIsRemembered() throws Exception {
        PostActivity activity = openPost(0);
        CommentFragment fragment = openComments(activity, 5);
        Comment comment = PostManager.getInstance().getPost(0).getComment(0);
        View like = row(fragment, 0).findViewById(R.id.btn_comment_like);
        // The like counts at once, from 12 to 13, before the server answers; the second click is
        // ignored.
        like.performClick();
        assertEquals(13, comment.getLikes());
        like.performClick();
        idleUntil("remembered", () -> Storage.isCommentLiked(RuntimeEnvironment.getApplication(), 1001));
        assertEquals("13", text(row(fragment, 0), R.id.comment_like_count));

        // After a refresh the comment is shown liked from Storage, so another click sends no
        // request and the count stays 13.
        refresh(fragment);
        row(fragment, 0).findViewById(R.id.btn_comment_like).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, server.calls("addLikeComment").size());
        assertEquals(13, server.comments(130).get(0).get("likes").getAsInt());
        assertEquals("13", text(row(fragment, 0), R.id.comment_like_count));
    }

    @Test
    public void quickLikesEachActOnTheirOwnComment() throws Exception {
        PostActivity activity = openPost(0);
        CommentFragment fragment = openComments(activity, 5);
        Post post = PostManager.getInstance().getPost(0);
        View likeA = row(fragment, 0).findViewById(R.id.btn_comment_like), likeB = row(fragment, 1).findViewById(R.id.btn_comment_like);
        likeA.performClick();
        // Two quick likes on different rows each record their own comment id.
        likeB.performClick();
        idleUntil("both remembered", () -> Storage.isCommentLiked(activity, 1001) && Storage.isCommentLiked(activity, 1002));

        int likesC = post.getComment(2).getLikes(), likesD = post.getComment(3).getLikes();
        View likeC = row(fragment, 2).findViewById(R.id.btn_comment_like), likeD = row(fragment, 3).findViewById(R.id.btn_comment_like);
        // With the server stopped both likes fail, and each must restore its own comment's count
        // and liked flag.
        server.stop();
        likeC.performClick();
        likeD.performClick();
        idleUntil("both rolled back", () -> !post.getComment(2).isLiked() && !post.getComment(3).isLiked());
        assertEquals(likesC, post.getComment(2).getLikes());
        assertEquals(likesD, post.getComment(3).getLikes());
    }

    @Test
    public void aLikeThatFailsAfterLeavingTheCommentsIsStillRolledBack() throws Exception {
        PostActivity activity = openPost(0);
        CommentFragment fragment = openComments(activity, 5);
        Comment comment = PostManager.getInstance().getPost(0).getComment(0);
        server.stop();
        row(fragment, 0).findViewById(R.id.btn_comment_like).performClick();
        // Leaving the comment list before the failure arrives must still roll the like back on the
        // model.
        activity.getSupportFragmentManager().popBackStackImmediate();
        idleUntil("rollback", () -> !comment.isLiked());
    }

    @Test
    public void failedLikeIsRolledBack() throws Exception {
        PostActivity activity = openPost(0);
        CommentFragment fragment = openComments(activity, 5);
        Comment comment = PostManager.getInstance().getPost(0).getComment(0);
        server.stop();
        row(fragment, 0).findViewById(R.id.btn_comment_like).performClick();
        // The count rises to 13 before the failure. It then returns to 12 in the model and the
        // row, a no-connection toast is shown, and nothing is stored.
        assertEquals(13, comment.getLikes());
        idleUntil("rollback", () -> !comment.isLiked());

        assertEquals(12, comment.getLikes());
        assertEquals("12", text(row(fragment, 0), R.id.comment_like_count));
        assertEquals(activity.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertFalse(Storage.isCommentLiked(activity, 1001));
    }
}
