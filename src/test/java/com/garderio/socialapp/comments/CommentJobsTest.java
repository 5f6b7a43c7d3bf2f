/*
 * Robolectric tests that drive the comments screen and the report screen through real clicks
 * against the app's backend, then check both what the screens show and what the backend has
 * stored. Each test builds its data through API calls first. That data is a post liked by its
 * owner so it sits in the owner's home feed, optionally liked and commented by a second user. The
 * test then starts the home screen, follows a row's button into the next activity and polls for
 * asynchronous answers with waitFor. api() builds a fresh client with the token of whoever is
 * signed in at that moment, so the order of signIn calls decides which user each request acts as.
 */
package com.garderio.socialapp.comments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.garderio.socialapp.AppRunner;
import com.garderio.socialapp.activities.CommentsActivity;
import com.garderio.socialapp.activities.MainActivity;
import com.garderio.socialapp.activities.ReportActivity;
import com.garderio.socialapp.api.APIService;
import com.garderio.socialapp.api.PostsAPI;
import com.garderio.socialapp.app.R;
import com.garderio.socialapp.data.CommentsItem;
import com.garderio.socialapp.data.PostsItem;
import com.garderio.socialapp.data.ResponseModel;
import com.garderio.socialapp.helpers.M;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import retrofit.Callback;

public class CommentJobsTest extends AppRunner {

    @Test
    public void commentsAreListedAddedEditedDeletedAndTheCountFollows() {
        String other = newName("guest");
        register(other, "Guest Writer");
        int feedID = likedPostOf(newName("owner"), "Sunset at the lake", other, "Nice view");

        Activity home = start();
        // Feed position 1 holds the first post; the post tests in this project read
        // postsOf(list).get(0) from row 1, so position 0 is not a post row.
        View post = row(home.findViewById(R.id.FavoritesList), 1);
        // The counter starts at 1 because likedPostOf added exactly one comment.
        assertEquals("1", text(post, R.id.CommentsCounter));
        post.findViewById(R.id.CommentBtn).performClick();
        CommentsActivity comments = (CommentsActivity) follow(home);
        RecyclerView list = comments.findViewById(R.id.CommentsList);
        // The comments load asynchronously, so the row lookups below wait until the single seeded
        // comment is in the adapter.
        waitFor("comments", () -> list.getAdapter().getItemCount() == 1);
        assertEquals("Nice view", text(row(list, 0), R.id.Comment));
        assertEquals(other, text(row(list, 0), R.id.UserName));

        // send() returns only once the send spinner is hidden again, so the second comment is not
        // typed while the first request is still in flight. New comments land at positions 1 and
        // 2, after the seeded one.
        send(comments, "Thanks");
        send(comments, "Typo here");
        waitFor("new comments", () -> list.getAdapter().getItemCount() == 3);
        assertEquals("Typo here", text(row(list, 2), R.id.Comment));

        // Row 1 is "Thanks", the owner's first comment; Edit opens a box inside that row,
        // prefilled with the current text.
        View mine = row(list, 1);
        options(mine, R.id.Edit);
        EditText box = mine.findViewById(R.id.CommentWrapper);
        assertEquals("Thanks", box.getText().toString());
        box.setText("Thanks a lot");
        // This is the row's own CommentBtn, not the one in the input bar, and it saves the edit.
        mine.findViewById(R.id.CommentBtn).performClick();
        waitFor("edited", () -> "Thanks a lot".equals(text(row(list, 1), R.id.Comment)));
        assertTrue(row(list, 1).findViewById(R.id.Edited).isShown());

        // Row 2 holds "Typo here"; Delete asks for confirmation first, and the positive button
        // confirms it.
        options(row(list, 2), R.id.Delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("deleted", () -> list.getAdapter().getItemCount() == 2);
        // This reads the backend directly, so it checks the stored thread and not only the
        // adapter: one seeded comment, plus two sent, minus one deleted.
        assertEquals("[Nice view, Thanks a lot]", commentTexts(feedID));

        // A new home activity reloads the feed from the backend, so the counter shows the stored
        // count: 1 + 2 - 1 = 2.
        View again = row(start().findViewById(R.id.FavoritesList), 1);
        assertEquals("2", text(again, R.id.CommentsCounter));
    }

    @Test
    public void emptyCommentIsNotSentAndARefusalIsShown() {
        // No second user, so the post starts with no comments, and the owner who stays signed in
        // is the one who deletes it below.
        int feedID = likedPostOf(newName("owner"), "Quiet morning", null, null);
        Activity home = start();
        row(home.findViewById(R.id.FavoritesList), 1).findViewById(R.id.CommentBtn).performClick();
        CommentsActivity comments = (CommentsActivity) follow(home);
        // The list stays empty here, so the test waits for the loading panel to hide instead of
        // waiting for a row count.
        waitFor("comments loaded", () -> !comments.findViewById(R.id.loadingPanel).isShown());

        // bar() is used because every comment row also has a CommentWrapper and a CommentBtn.
        View bar = bar(comments);
        ((EditText) bar.findViewById(R.id.CommentWrapper)).setText("   ");
        bar.findViewById(R.id.CommentBtn).performClick();
        idle();
        // The send button still showing, together with an empty stored thread, shows that a
        // whitespace-only comment made no request.
        assertTrue(bar.findViewById(R.id.CommentBtn).isShown());
        assertEquals("[]", commentTexts(feedID));

        // The post is deleted behind the open screen, so the next send reaches the backend for a
        // post that no longer exists.
        done(cb -> api().deletePost(feedID, M.getID(comments), cb));
        send(comments, "Still there?");
        // After the refused answer the send button returns; the toast then carries the backend's
        // refusal text.
        waitFor("refusal", () -> bar.findViewById(R.id.CommentBtn).isShown());
        assertEquals("Post not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void postIsReportedFromItsMenuWithTheOtherReason() {
        String owner = newName("owner");
        String reporter = newName("reporter");
        register(reporter, "Careful Reader");
        // The reporter likes the post but adds no comment, which is enough for it to appear in the
        // reporter's home feed.
        int feedID = likedPostOf(owner, "Buy cheap watches here", reporter, null);
        // likedPostOf leaves the owner signed in; switching to the reporter makes both the feed
        // and the report request theirs.
        signIn(reporter);

        Activity home = start();
        View post = row(home.findViewById(R.id.FavoritesList), 1);
        post.findViewById(R.id.optionBtn).performClick();
        menuItem(R.id.Report);
        ReportActivity report = (ReportActivity) follow(home);
        // Spinner position 4 is stored as "other reason", and the typed text goes to the
        // description field, as the asserts below check.
        submitReport(report, 4, "Looks like a scam shop");
        Map<String, Object> stored = lastReport();

        assertEquals(feedID, ((Number) stored.get("postID")).intValue());
        assertEquals("other reason", stored.get("reason"));
        assertEquals("Looks like a scam shop", stored.get("description"));
        assertEquals("Thank you, the post has been reported", ShadowToast.getTextOfLatestToast());
        // On success the report screen starts MainActivity and finishes itself.
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(report.isFinishing());
    }

    @Test
    public void commentIsReportedFromItsOptions() {
        String writer = newName("writer");
        register(writer, "Rude Writer");
        // The writer's comment is the only one, so row 0 is the comment being reported, by the
        // owner who stays signed in.
        int feedID = likedPostOf(newName("owner"), "My garden", writer, "Ugly garden");

        Activity home = start();
        row(home.findViewById(R.id.FavoritesList), 1).findViewById(R.id.CommentBtn).performClick();
        CommentsActivity comments = (CommentsActivity) follow(home);
        RecyclerView list = comments.findViewById(R.id.CommentsList);
        waitFor("comments", () -> list.getAdapter().getItemCount() == 1);
        options(row(list, 0), R.id.Report);
        ReportActivity report = (ReportActivity) follow(comments);
        // CommentLayout showing means the screen was opened for a comment, not for a post.
        assertTrue(report.findViewById(R.id.CommentLayout).isShown());
        // Position 1 with empty other text; what gets stored is that position's reason text, not
        // its index.
        submitReport(report, 1, "");
        Map<String, Object> stored = lastReport();

        // The comment survives being reported, and its backend id must equal the commentID stored
        // with the report.
        List<CommentsItem> stillThere = call(cb -> api().getComments(feedID, cb));
        int commentID = stillThere.get(0).getId();
        assertEquals(commentID, ((Number) stored.get("commentID")).intValue());
        assertEquals("This comment is spam or a scam", stored.get("reason"));
        assertEquals("Thank you, the comment has been reported", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reportOfAPostGoneShowsTheRefusal() {
        String reporter = newName("reporter");
        register(reporter, "Late Reader");
        String owner = newName("owner");
        int feedID = likedPostOf(owner, "Soon deleted", reporter, null);
        signIn(reporter);
        Activity home = start();
        row(home.findViewById(R.id.FavoritesList), 1).findViewById(R.id.optionBtn).performClick();
        menuItem(R.id.Report);
        ReportActivity report = (ReportActivity) follow(home);
        // PostLayout showing means the screen was opened for a post.
        assertTrue(report.findViewById(R.id.PostLayout).isShown());

        // Only the owner deletes the post, then the reporter is signed back in so the report
        // request is sent as the reporter.
        signIn(owner);
        done(cb -> api().deletePost(feedID, M.getID(report), cb));
        signIn(reporter);
        int before = backend().reports().size();
        // submitReport waits for the screen to finish even on a refusal, and then reads the report
        // count; an unchanged count means nothing was stored.
        assertEquals(before, submitReport(report, 0, ""));
        assertEquals("The post was not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longThreadOpensAtTheNewestComments() {
        String other = newName("guest");
        register(other, "Guest Writer");
        int feedID = likedPostOf(newName("owner"), "Long thread", other, "comment 0");
        // Comments 1 to 14 are sent as the owner, who is signed in after likedPostOf, so the
        // thread ends up with 15 comments and position i holds "comment i".
        for (int i = 1; i < 15; i++) {
            // A new local on each pass gives the lambda an effectively final value to capture.
            String comment = "comment " + i;
            done(cb -> api().addComment(feedID, comment, cb));
        }
        Activity home = start();
        row(home.findViewById(R.id.FavoritesList), 1).findViewById(R.id.CommentBtn).performClick();
        CommentsActivity comments = (CommentsActivity) follow(home);
        RecyclerView list = comments.findViewById(R.id.CommentsList);
        LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
        waitFor("comments", () -> list.getAdapter().getItemCount() == 15);
        idle();
        // A long thread opens scrolled to its newest comment, at position 14 of 15.
        assertEquals(14, rows.findLastVisibleItemPosition());

        // an edit box opened on the top row does not follow its holder to other comments
        int top = rows.findFirstVisibleItemPosition();
        // This opens the edit box on whichever comment is the top visible one.
        options(row(list, top), R.id.Edit);
        // scrollUp rebinds each holder to several other comments, so an edit state left on the
        // holder would show up on other rows.
        scrollUp(list);
        idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            assertFalse("edit box on a recycled row", list.getChildAt(i).findViewById(R.id.EditLayout).isShown());
        }
        // a delete answered after the list scrolled away removes that comment
        list.scrollToPosition(14);
        // Delete is requested on the comment at top; the confirmation is tapped, but its answer is
        // processed only after the list has moved.
        options(row(list, top), R.id.Delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle(); // sends the request, the answer comes later
        // Scrolling before the answer arrives means the holder that sent the delete now shows some
        // other comment.
        scrollUp(list);
        waitFor("deleted", () -> list.getAdapter().getItemCount() == 14);
        list.scrollToPosition(top);
        // Removing "comment top" shifts the next comment into its place; for example, with top =
        // 10, position 10 must then read "comment 11".
        assertEquals("comment " + (top + 1), text(row(list, top), R.id.Comment));
    }

    // ---- helpers ----

    /** Scrolls up row by row in a one-pixel window, as a quick swipe does: each holder serves several comments. */
    private static void scrollUp(RecyclerView list) {
        // Walks from the last position down to 0: for 15 comments that is 15 steps, from p = 14 to
        // p = 0.
        for (int p = list.getAdapter().getItemCount() - 1; p >= 0; p--) {
            list.scrollToPosition(p);
            // An explicit 1080 by 1 pixel measure and layout makes the list bind the row at p
            // straight away. With so short a window only about one row is attached, so the same
            // few holders keep being rebound.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1);
        }
    }

    /** A post of a new user, liked by them (so it is in their home feed), optionally liked and commented by another user; the owner stays signed in. */
    private static int likedPostOf(String owner, String status, String other, String comment) {
        // newUser's id is used to find the post just published; the first entry of page 1 is taken
        // to be that new post.
        int ownerID = newUser(owner, "Post Owner");
        done(cb -> api().publishPost(status, null, null, cb));
        List<PostsItem> posts = call(cb -> api().getUserPosts(ownerID, 1, cb));
        int feedID = posts.get(0).getId();
        // The owner likes the post so that it appears in the owner's home feed.
        done(cb -> api().LikePost(feedID, cb));
        if (other != null) {
            // The other user likes the post, and comments on it when a comment is given, each
            // request sent under that user's token.
            signIn(other);
            done(cb -> api().LikePost(feedID, cb));
            if (comment != null) {
                done(cb -> api().addComment(feedID, comment, cb));
            }
            // The owner is signed in again so callers start as the owner, as the javadoc promises.
            signIn(owner);
        }
        return feedID;
    }

    private static String commentTexts(int feedID) {
        List<CommentsItem> all = call(cb -> api().getComments(feedID, cb));
        StringBuilder out = new StringBuilder("[");
        for (CommentsItem c : all) {
            // A separator is added only once something follows the opening bracket: comments "a"
            // and "b" give "[a, b]", and an empty thread gives "[]".
            out.append(out.length() > 1 ? ", " : "").append(c.getComment());
        }
        return out.append("]").toString();
    }

    /** The input bar under the list (the rows have views with the same ids). */
    private static View bar(CommentsActivity comments) {
        // The parent of frameLayout is taken as the input bar, so lookups through it avoid the
        // views of the same ids inside the rows.
        return (View) comments.findViewById(R.id.frameLayout).getParent();
    }

    private static void send(CommentsActivity comments, String comment) {
        View bar = bar(comments);
        // When the animated comment button is showing, it is clicked first, before the text is set
        // and sent.
        if (bar.findViewById(R.id.AnimCommentBtn).isShown()) {
            bar.findViewById(R.id.AnimCommentBtn).performClick();
        }
        ((EditText) bar.findViewById(R.id.CommentWrapper)).setText(comment);
        bar.findViewById(R.id.CommentBtn).performClick();
        // Waiting for the send spinner to hide keeps sends in order and ensures the answer has
        // been handled.
        waitFor("comment sent", () -> !bar.findViewById(R.id.loadingPanelSend).isShown());
    }

    /** Picks the reason, types the other text, sends; answers the number of reports the backend holds then. */
    private static int submitReport(ReportActivity report, int reason, String otherText) {
        ((Spinner) report.findViewById(R.id.Reason)).setSelection(reason);
        // Idling lets the spinner's selection callbacks run before the other-reason text is set.
        idle();
        ((TextInputLayout) report.findViewById(R.id.OtherReasonWrapper)).getEditText().setText(otherText);
        report.findViewById(R.id.InsertBtn).performClick();
        // The screen finishes both after a stored report and after a refusal, so this wait covers
        // both outcomes.
        waitFor("report answer", report::isFinishing);
        return backend().reports().size();
    }

    private static Map<String, Object> lastReport() {
        List<Map<String, Object>> reports = backend().reports();
        // The newest report is the last one in the backend list; this throws when no report is
        // stored.
        return reports.get(reports.size() - 1);
    }

    private static void options(View row, int item) {
        // OptionsBtn opens the row's popup menu, and menuItem then picks from that latest popup.
        row.findViewById(R.id.OptionsBtn).performClick();
        menuItem(item);
    }

    private static void menuItem(int item) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // This calls the popup's click listener directly with the item found by id, then idles so
        // what the click queued runs too.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle();
    }

    private static View row(RecyclerView list, int position) {
        // This waits without scrolling, so the position must already be laid out or come into view
        // on its own.
        waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static PostsAPI api() {
        // A new client is built on each call with the token read at that moment, so the requests
        // follow the latest signIn.
        return APIService.createService(PostsAPI.class, M.getToken(RuntimeEnvironment.getApplication()), "http://api.example/Backend/");
    }

    private static void done(Consumer<Callback<ResponseModel>> request) {
        ResponseModel answer = call(request);
        // A refused request fails the test with the server's message as the failure text.
        assertTrue(answer.getMessage(), answer.isDone());
    }
}
