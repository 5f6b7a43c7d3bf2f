/*
 * Drives the chat part of the app end to end under Robolectric against a test backend: the
 * conversations list, a conversation on phone and tablet layouts, friends-to-chat, GCM pushes
 * turned into notifications, notification settings and push-token registration. Each test
 * registers fresh users, seeds messages through the app's own Retrofit APIs while signed in as the
 * sender, then signs in as the reader and drives real activities. Pushes are built as GCM bundles,
 * broadcast to the app's receiver, and the notification service it starts is run by hand. Signing
 * in is shared state: any helper that calls the API acts as whoever signed in last.
 */
package com.garderio.socialapp.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garderio.socialapp.AppRunner;
import com.garderio.socialapp.activities.ConversationsMessagesActivity;
import com.garderio.socialapp.activities.FriendsChatActivity;
import com.garderio.socialapp.activities.MainActivity;
import com.garderio.socialapp.activities.MessagingActivity;
import com.garderio.socialapp.activities.NewRequestsActivity;
import com.garderio.socialapp.activities.ProfilePreviewActivity;
import com.garderio.socialapp.activities.SettingsActivity;
import com.garderio.socialapp.activities.SinglePostActivity;
import com.garderio.socialapp.adapters.ConversationsAdapter;
import com.garderio.socialapp.api.APIService;
import com.garderio.socialapp.api.ChatAPI;
import com.garderio.socialapp.api.PostsAPI;
import com.garderio.socialapp.api.UsersAPI;
import com.garderio.socialapp.app.AppConst;
import com.garderio.socialapp.app.R;
import com.garderio.socialapp.data.ConversationsItem;
import com.garderio.socialapp.data.MessagesItem;
import com.garderio.socialapp.data.PostsItem;
import com.garderio.socialapp.data.ResponseModel;
import com.garderio.socialapp.helpers.M;
import com.garderio.socialapp.services.GcmNotificationIntentService;
import com.garderio.socialapp.services.MainService;
import com.google.android.gms.iid.InstanceID;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import retrofit.Callback;

/** Conversations, a conversation (phone, sw600dp), friends to chat, pushes to notifications, push registration, status. */
public class ChatJobsTest extends AppRunner {
    /**
     * Usernames of the two users registered before each test; chatPayload always describes a
     * message from bob to ann.
     */
    private String ann, bob;
    /**
     * Backend ids of those users, used as recipients and in push payloads.
     */
    private int annId, bobId;

    @Before
    public void twoUsers() {
        // The callback registry is static, so it outlives a test's activities unless it is emptied
        // here.
        if (MainService.mCallbacks != null) {
            MainService.mCallbacks.clear(); // screens of earlier tests
        }
        // Runs before every test, so each test starts with two newly registered users and only the
        // messages it sends itself.
        ann = newName("ann");
        bob = newName("bob");
        annId = newUser(ann, "Ann Reader");
        bobId = newUser(bob, "Bob Writer");
    }

    @Test
    public void conversationsListShowsUnreadAndStatusSearchesAndOpensOne() {
        String cat = newName("cat");
        int catId = newUser(cat, "Cat Quiet");
        send(cat, annId, "from cat");
        // send left cat signed in, so this marks cat offline; that is why cat's row hides its
        // status indicator below while bob's shows it.
        ok(cb -> api(UsersAPI.class).updateUserStatusOffline(0, cb));
        send(bob, annId, "hello ann");
        send(bob, annId, "are you there?");
        // Ann writes last, so ann is signed in when the screen starts, and cat's conversation has
        // nothing unread for her.
        send(ann, catId, "hi cat");
        RecyclerView list = drawerConversations(start());
        // Three children for two conversations: conversationFromBob clicks child 1 when there is
        // one conversation, so child 0 is not a conversation row.
        waitFor("rows", () -> list.getChildCount() == 3);

        View bobRow = row(list, bob), catRow = row(list, cat);
        assertEquals("are you there?", text(bobRow, R.id.LastMessage));
        // Bob's two messages are unread by ann, so his last message is bold and his counter reads
        // 2.
        assertEquals(Typeface.BOLD, ((TextView) bobRow.findViewById(R.id.LastMessage)).getTypeface().getStyle());
        assertEquals("2", text(bobRow, R.id.UnreadMessageCounter));
        assertTrue(text(bobRow, R.id.Date).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        assertEquals(View.VISIBLE, bobRow.findViewById(R.id.statusInd).getVisibility());
        assertEquals("hi cat", text(catRow, R.id.LastMessage));
        assertFalse(catRow.findViewById(R.id.UnreadMessageCounter).isShown());
        assertFalse(catRow.findViewById(R.id.statusInd).isShown());

        Activity main = (Activity) list.getContext();
        ((SearchView) ((Toolbar) main.findViewById(R.id.app_bar)).getMenu().findItem(R.id.action_search).getActionView()).setQuery(cat, false);
        // Two children remain, the extra child at index 0 and cat's row.
        waitFor("search", () -> list.getChildCount() == 2 && row(list, cat) != null);
        row(list, cat).performClick();
        Activity chat = follow(main);
        assertTrue(chat instanceof MessagingActivity);
        waitFor("messages", () -> texts(chat).contains("from cat") && texts(chat).contains("Cat Quiet"));
    }

    @Test
    public void deleteOneOrSeveralConversationsThroughTheActionMode() {
        String cat = newName("cat");
        newUser(cat, "Cat Writer");
        send(bob, annId, "from bob");
        send(cat, annId, "from cat");
        signIn(ann);
        RecyclerView list = drawerConversations(start());
        waitFor("rows", () -> list.getChildCount() == 3);
        Activity main = (Activity) list.getContext();

        // Under the rows means just above the list's bottom edge; 1000 ms is used for long presses
        // and 50 ms for taps throughout.
        touch(list, list.getWidth() / 2f, list.getHeight() - 5, 1000); // a long press under the rows selects nothing
        touch(list, row(list, cat), 1000); // long press: the action mode
        touch(list, row(list, bob), 50);
        assertNull(shadowOf(main).getNextStartedActivity()); // a tap selects, it opens nothing
        // The remove item sits in the action mode's bar, so it is looked up from the window's
        // decor view and not from the list.
        main.getWindow().getDecorView().findViewById(R.id.item_remove_conversation).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("emptied", () -> texts(main).contains(main.getString(R.string.NoConversations)));
        // The backend has no conversation left, so both selected rows were deleted, not only the
        // one that started the action mode.
        assertEquals(0, conversations().size());
    }

    @Test
    public void aNewMessageAfterTheSecondPageReloadsTheFirstPage() {
        send(bob, annId, "hello ann");
        for (int i = 0; i < 10; i++) {
            // Each of these ten conversations is newer than bob's, which pushes bob's conversation
            // to the end of the list.
            send(ann, backend().registerUser(newName("pen"), "secret1", "Pen Friend"), "hi there");
        }
        signIn(ann);
        RecyclerView list = drawerConversations(start());
        // The service runs so that the push later on reaches the open list.
        Robolectric.buildService(MainService.class).create();
        // 11 items are the extra item and ten conversations; bob's conversation, the oldest, is
        // not among them yet.
        waitFor("first page", () -> list.getAdapter().getItemCount() == 11);
        // Scrolling far past the end asks for the next page, which adds bob's conversation: 12
        // items.
        list.scrollBy(0, 10000);
        waitFor("second page", () -> list.getAdapter().getItemCount() == 12);

        MessagesItem news = send(bob, annId, "news from bob");
        // send left bob signed in; the push is handled as the signed-in user, so ann is signed in
        // again.
        signIn(ann);
        push(chatPayload(news));
        // Back to 11 items means the list dropped the second page and reloaded the first, where
        // bob's conversation now comes first at index 1.
        waitFor("first page again", () -> list.getAdapter().getItemCount() == 11);
        assertEquals("news from bob", ((ConversationsAdapter) list.getAdapter()).getItem(1).getLastMessage());
    }

    @Test
    public void conversationOnPhoneSendsTextAndImageAndShowsAPushAtOnce() throws Exception {
        Activity chat = conversationFromBob();
        waitFor("messages", () -> texts(chat).contains("hello ann") && texts(chat).contains("Bob Writer"));

        type(chat, "hi bob");
        assertTrue(texts(chat).contains("hi bob"));
        File png = new File(chat.getCacheDir(), "pic.png");
        // A 40 by 30 PNG in the cache directory serves as the picked image; its width is checked
        // again once it comes back from the backend.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        chat.findViewById(R.id.pictureBtn).performClick(); // picked, then removed: a text only
        // The picker intent the button started is answered with the file's URI, as a gallery would
        // return it.
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(png)));
        chat.findViewById(R.id.removeBtn).performClick();
        type(chat, "no picture");
        RecyclerView rows = chat.findViewById(R.id.listMessages);
        // Rows are hello ann, hi bob and no picture; the third must show no image because the
        // picked one was removed first.
        waitFor("text only", () -> rows.getChildCount() == 3 && !rows.getChildAt(2).findViewById(R.id.imageFile).isShown());
        chat.findViewById(R.id.pictureBtn).performClick();
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(png)));
        assertTrue(chat.findViewById(R.id.imagePreview).isShown());
        chat.findViewById(R.id.send_button).performClick();
        // The preview hides once the send with the image has gone through.
        waitFor("image sent", () -> !chat.findViewById(R.id.imagePreview).isShown());
        // A new instance of the same conversation loads its messages from the backend, so the
        // 40-pixel image proves the upload was stored.
        Activity again = open(chat.getIntent());
        waitFor("image from the backend", () -> image(again) != null && image(again).getIntrinsicWidth() == 40);

        MessagesItem news = send(bob, annId, "news from bob");
        signIn(ann);
        push(chatPayload(news));
        waitFor("shown at once", () -> texts(again).contains("news from bob"));
        settle();
        // The push for the open conversation is shown in the list and raises no notification.
        assertEquals(0, notifications().size()); // the open conversation closes its notification
        signIn(bob);
        // messagesWith lists oldest first, as send takes the last element as the new message:
        // hello ann, hi bob, no picture, the image, then news from bob at index 4.
        assertEquals(1, messagesWith(annId).get(4).getStatus()); // seen
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void conversationOnTabletFromTheListOrAProfileShowsAPushAtOnceAndSendsAfter() {
        // The sw600dp qualifier gives the tablet layout, where a conversation opens in the
        // activity that also shows the conversations list.
        Activity chat = conversationFromBob();
        assertEquals(ConversationsMessagesActivity.class, chat.getClass());
        waitFor("messages", () -> texts(chat).contains("hello ann") && chat.findViewById(R.id.conversationsList).isShown());

        Activity profile = open(new Intent(chat, ProfilePreviewActivity.class).putExtra("userID", bobId));
        waitFor("profile", () -> profile.findViewById(R.id.MsgBtn).isShown());
        profile.findViewById(R.id.MsgBtn).performClick();
        Activity found = follow(profile); // conversationID 0: found by recipient
        assertEquals(ConversationsMessagesActivity.class, found.getClass());
        // The messages pane is shown even though the profile only knew bob's id.
        assertTrue(found.findViewById(R.id.MessagesLayout).isShown());
        waitFor("found", () -> texts(found).contains("hello ann"));

        MessagesItem news = send(bob, annId, "news from bob");
        signIn(ann);
        push(chatPayload(news));
        waitFor("shown at once", () -> texts(found).contains("news from bob"));
        settle();
        assertEquals(0, notifications().size());
        String cat = newName("cat");
        int catId = newUser(cat, "Cat Other");
        Bundle fromCat = chatPayload(send(cat, annId, "from cat")); // a push of another conversation
        // The holder fields are overwritten so the push looks like it comes from cat while still
        // being addressed to ann.
        fromCat.putString("holderID", "" + catId);
        fromCat.putString("holderUsername", cat);
        signIn(ann);
        push(fromCat);
        settle();
        // A push from another conversation must not be added to the one on screen.
        assertFalse(texts(found).contains("from cat"));
        type(found, "thanks bob");
        signIn(bob);
        List<MessagesItem> atBob = messagesWith(annId);
        // Seen from bob: hello ann, news from bob, then thanks bob at index 2.
        assertEquals("thanks bob", atBob.get(2).getReply());
        assertEquals(1, atBob.get(0).getStatus()); // bob's messages seen
        assertEquals(1, atBob.get(1).getStatus());
    }

    @Test
    public void aConversationSendsAndOpensTheProfileBeforeItsUsersAreLoaded() {
        send(bob, annId, "hello ann");
        signIn(ann);
        // The activity is built and resumed without waiting on the looper, so no reply from the
        // backend has been handled when the toolbar is clicked.
        Activity chat = Robolectric.buildActivity(MessagingActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MessagingActivity.class).putExtra("recipientID", bobId)).create().start().postCreate(null).resume().get();
        chat.findViewById(R.id.toolbarLinear).performClick(); // no answer from the backend yet
        // The profile is opened with the recipientID the activity was started with.
        assertEquals(bobId, shadowOf(chat).getNextStartedActivity().getIntExtra("userID", 0));
        type(chat, "quick reply");
        signIn(bob);
        // Index 1 comes after hello ann, so the reply reached the backend without the conversation
        // being loaded first.
        assertEquals("quick reply", messagesWith(annId).get(1).getReply());
    }

    @Test
    public void friendsToChatOpenTheirConversationWithTheSharedText() {
        backend().makeFriends(annId, bobId);
        send(bob, annId, "hello ann");
        signIn(ann);
        RecyclerView list = drawerConversations(start());
        // The floating button starts the friends-to-chat screen; the intent is only recorded, so
        // it is opened below with the shared text added.
        list.getRootView().findViewById(R.id.floatNewConversationButton).performClick();
        Intent friendsChat = shadowOf((Activity) list.getContext()).getNextStartedActivity();
        assertEquals(FriendsChatActivity.class.getName(), friendsChat.getComponent().getClassName());

        Activity friends = open(friendsChat.putExtra("message", "look at this"));
        RecyclerView friendList = friends.findViewById(R.id.friendsChatList);
        // Only friends are listed, which is why makeFriends runs first.
        waitFor("friends", () -> row(friendList, bob) != null);
        row(friendList, bob).performClick();
        Activity chat = follow(friends);
        assertEquals(0, chat.getIntent().getIntExtra("conversationID", -1));
        // The shared text is carried into the message box; type below keeps it because the box is
        // not empty.
        assertEquals("look at this", ((EditText) chat.findViewById(R.id.MessageWrapper)).getText().toString());
        waitFor("their conversation", () -> texts(chat).contains("hello ann"));
        type(chat, "look at this");
        // Still one conversation: the message went into the existing conversation with bob, not a
        // new one.
        assertEquals(1, conversations().size());
        assertEquals("look at this", conversations().get(0).getLastMessage());
    }

    @Test
    public void anEmptyMessageIsNotSentAndAFailedListShowsTheError() {
        send(bob, annId, "hello ann");
        signIn(ann);
        Activity chat = open(new Intent(RuntimeEnvironment.getApplication(), MessagingActivity.class).putExtra("recipientID", bobId));
        waitFor("messages", () -> texts(chat).contains("hello ann"));
        ((EditText) chat.findViewById(R.id.MessageWrapper)).setText("   ");
        chat.findViewById(R.id.send_button).performClick();
        assertEquals(chat.getString(R.string.empty_message), ShadowToast.getTextOfLatestToast());
        // Only hello ann is stored, so nothing was sent.
        assertEquals(1, messagesWith(bobId).size());

        // With this token the conversations request fails, and the list shows the server error
        // text.
        M.setToken("expired", chat);
        RecyclerView list = drawerConversations(open(MainActivity.class));
        waitFor("error shown", () -> texts((Activity) list.getContext()).contains(chat.getString(R.string.ServerError)));
    }

    @Test
    public void pushesBecomeNotificationsThatOpenTheirScreen() {
        String dan = newName("dan");
        int danId = newUser(dan, "Dan Friend");
        signIn(ann);
        // Ann's post is what bob likes and comments on; her friend request is what dan accepts.
        ok(cb -> api(PostsAPI.class).publishPost("sunny day", null, null, cb));
        ok(cb -> api(UsersAPI.class).sentRequestFriend(danId, cb));
        // feedId is the post just published by ann, as taken by post.
        int feedId = post(annId);
        signIn(dan);
        ok(cb -> api(UsersAPI.class).acceptRequestFriend(annId, cb));
        signIn(bob);
        ok(cb -> api(PostsAPI.class).LikePost(feedId, cb));
        ok(cb -> api(PostsAPI.class).addComment(feedId, "nice one", cb));
        ok(cb -> api(UsersAPI.class).sentRequestFriend(annId, cb));
        ok(cb -> api(PostsAPI.class).publishPost("look @" + ann, null, null, cb));
        int mentionId = post(bobId);
        // The chat payload is built now while bob is signed in, since send signs in as the sender.
        Bundle chatPush = chatPayload(send(bob, annId, "ping ann"));
        signIn(ann);
        start();
        Robolectric.buildService(MainService.class).create();

        assertTrue(texts(notified(chatPush, bob)).contains("ping ann"));
        // The same bundle is reused for the comment push below, with only its type changed.
        Bundle feed = payload("for", "NewLike", "recipientID", "" + annId, "FeedID", "" + feedId, "UserName", bob);
        assertTrue(texts(notified(feed, "New Like")).contains("sunny day"));
        feed.putString("for", "NewComment");
        assertTrue(texts(notified(feed, "New Comment")).contains("nice one"));
        Activity mention = notified(payload("for", "NewMention", "recipientID", "" + annId, "FeedID", "" + mentionId,
                "userID", "" + bobId, "UserName", bob), "New Mention");
        assertTrue(mention instanceof SinglePostActivity && texts(mention).contains("look @" + ann));
        Activity requests = notified(payload("for", "NewRequest", "recipientID", "" + annId, "UserName", bob), "New Request");
        assertTrue(requests instanceof NewRequestsActivity && texts(requests).contains(bob));
        // For an accepted request the recipient is in userID and the one who accepted in
        // providerID; the screen opened is dan's profile.
        Activity accepted = notified(payload("for", "RequestAccept", "userID", "" + annId, "providerID", "" + danId, "UserName", dan), "Accept Request");
        assertTrue(accepted instanceof ProfilePreviewActivity && texts(accepted).contains(dan));
    }

    @Test
    public void notificationSettingsTurnPushesOffAndOtherUsersPushesAreIgnored() {
        MessagesItem muted = send(bob, annId, "muted");
        signIn(ann);
        start();
        Robolectric.buildService(MainService.class).create();
        // The push is addressed to bob while ann is signed in, so it raises no notification.
        push(payload("for", "NewLike", "recipientID", "" + bobId, "FeedID", "7", "UserName", bob));
        settle();
        assertEquals(0, notifications().size());

        Activity settings = open(SettingsActivity.class);
        // Both settings start checked, so one click turns each off.
        assertFalse(toggle(settings, AppConst.receiver_notification_messages));
        assertFalse(toggle(settings, AppConst.receiver_notification_feeds));
        // Pushes that would notify ann before are now dropped, the chat one as well as the feed
        // one.
        push(chatPayload(muted));
        push(payload("for", "NewLike", "recipientID", "" + annId, "FeedID", "7", "UserName", bob));
        settle();
        assertEquals(0, notifications().size());
    }

    @Test
    public void startRegistersThePushToken() throws Exception {
        signIn(ann);
        Activity main = start();
        // Registration finishes when the app stores the GCMregistered flag in its shared
        // preferences.
        waitFor("registered", () -> M.getSharedPref(main).getBoolean("GCMregistered", false));
        // The backend holds, for ann, the same token that InstanceID gives the app.
        assertEquals(InstanceID.getInstance(main).getToken("", "GCM", null), backend().regID(annId));
    }

    // ---- driving the screens ----

    /** Bob writes to Ann; Ann (with MainService running) opens that conversation from the drawer's list. */
    private Activity conversationFromBob() {
        // Before the list is shown, ann has exactly one conversation, with the extra child at
        // index 0 and bob's row at index 1.
        send(bob, annId, "hello ann");
        signIn(ann);
        RecyclerView list = drawerConversations(start());
        Robolectric.buildService(MainService.class).create();
        waitFor("row", () -> list.getChildCount() == 2);
        list.getChildAt(1).performClick();
        Activity chat = follow((Activity) list.getContext());
        return chat;
    }

    private RecyclerView drawerConversations(Activity main) {
        // The drawer is not opened; its Conversations item is handed straight to the activity's
        // listener.
        NavigationView nav = main.findViewById(R.id.drawerNav);
        ((MainActivity) main).onNavigationItemSelected(nav.getMenu().findItem(R.id.ConversationsItem));
        // Idling lets the list fragment be attached before the list is looked up.
        idle();
        return main.findViewById(R.id.conversationsList);
    }

    /** The row whose UserName shows that name, or null. */
    private static View row(RecyclerView list, String userName) {
        // Only children currently laid out are searched, so a row scrolled out of view is reported
        // as null.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.UserName);
            if (name != null && name.getText().toString().equals(userName)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Types (unless the box holds text already) and sends; waits until the box is cleared. */
    private static void type(Activity chat, String message) {
        EditText box = chat.findViewById(R.id.MessageWrapper);
        // Keeping text already in the box lets a test send a prefilled message, as the friends
        // test does.
        if (box.length() == 0) {
            box.setText(message);
        }
        chat.findViewById(R.id.send_button).performClick();
        // An empty box is taken as the sign that the send went through.
        waitFor("sent " + message, () -> box.length() == 0);
    }

    private static BitmapDrawable image(Activity chat) {
        RecyclerView list = chat.findViewById(R.id.listMessages);
        for (int i = 0; i < list.getChildCount(); i++) {
            ImageView file = list.getChildAt(i).findViewById(R.id.imageFile);
            // The first shown image that holds a bitmap is returned, which skips views still
            // waiting for their picture.
            if (file.isShown() && file.getDrawable() instanceof BitmapDrawable) {
                return (BitmapDrawable) file.getDrawable();
            }
        }
        return null;
    }

    /** A finger held on the row for that long, then lifted. */
    private static void touch(RecyclerView list, View row, long millis) {
        // The press lands on the row's centre, in the list's coordinates.
        touch(list, row.getX() + row.getWidth() / 2f, row.getY() + row.getHeight() / 2f, millis);
    }

    private static void touch(RecyclerView list, float x, float y, long millis) {
        long t = SystemClock.uptimeMillis();
        // Both events carry the same down time, so the list sees them as one gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding the looper for the given time lets a long-press callback fire before the finger
        // is lifted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, x, y, 0));
        // A second of idling lets the click or action mode that follows the release run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Clicks the settings row with that key, as a user would; returns the new value. */
    private static boolean toggle(Activity settings, String key) {
        // The preferences are reached through the fragment in the settings container, then matched
        // to their row by identity.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settingsContainer);
        ListView rows = fragment.getView().findViewById(android.R.id.list);
        CheckBoxPreference preference = (CheckBoxPreference) fragment.findPreference(key);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (rows.getAdapter().getItem(i) == preference) {
                // Clicking the list row runs the preference's own click handling, so it changes
                // its value as a user's tap would.
                rows.performItemClick(null, i, i);
            }
        }
        return preference.isChecked();
    }

    private static void settle() {
        // Used where a test checks that nothing appeared, so there is no condition to wait on;
        // twenty calls of waitFor with an always-true condition come instead.
        for (int i = 0; i < 20; i++) {
            waitFor("", () -> true);
        }
    }

    // ---- pushes as GCM delivers them ----

    private static Bundle payload(String... keysAndValues) {
        Bundle b = new Bundle();
        // Arguments alternate key and value; an odd count throws on the missing last value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            b.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return b;
    }

    private Bundle chatPayload(MessagesItem m) {
        // Fields are copied from the message as the backend stored it, so the app receives the
        // same id, date and conversation id it would see when loading the conversation.
        return payload("for", "chat", "recipientID", "" + annId, "id", "" + m.getId(), "reply", m.getReply(),
                "Status", "" + m.getStatus(), "Date", m.getDate(), "holderUsername", bob, "holderFullName", "Bob Writer",
                "holderImage", m.getHolderImage(), "holderID", "" + bobId, "conversationID", "" + m.getConversationID());
    }

    /** The c2dm intent to GcmBroadcastReceiver; the IntentService it starts runs it on its worker thread. */
    private static void push(Bundle payload) {
        Application app = RuntimeEnvironment.getApplication();
        // The receiver takes only broadcasts from a holder of this permission, so the application
        // is granted it first.
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND"); // held by the GCM sender
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).putExtras(payload), null);
        idle();
        Intent started;
        // Robolectric records started services without running them, so every recorded start is
        // taken off the queue and the notification service is created and run here.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(GcmNotificationIntentService.class.getName())) {
                // A start of any other service is taken off the queue without being run.
                Robolectric.buildIntentService(GcmNotificationIntentService.class, started).create().startCommand(0, 1);
            }
        }
    }

    /** Pushes, waits for the notification with that title and opens what it opens. */
    private Activity notified(Bundle payload, String title) {
        push(payload);
        AtomicReference<Notification> shown = new AtomicReference<>();
        waitFor(title, () -> {
            // The last notification whose title matches is kept, so repeated titles resolve to the
            // newest one.
            notifications().stream().filter(n -> title.equals(shadowOf(n).getContentTitle().toString())).forEach(shown::set);
            return shown.get() != null;
        });
        // The activity started is the one the notification's PendingIntent wraps, as a tap on it
        // would open.
        Activity screen = open(shadowOf(shown.get().contentIntent).getSavedIntent());
        settle();
        return screen;
    }

    private static List<Notification> notifications() {
        // Every notification still posted to the notification manager is counted, so one the app
        // cancels drops out.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    // ---- the app's API, as the signed-in user ----

    private static <S> S api(Class<S> type) {
        // Each call builds a client with the token stored at that moment, so it acts as whoever
        // signed in last.
        return APIService.createService(type, M.getToken(RuntimeEnvironment.getApplication()), "http://chat-backend.example/Backend/");
    }

    /** Sends as `from` and answers the message as stored. */
    private MessagesItem send(String from, int to, String text) {
        // The sender stays signed in afterwards; callers sign in again before acting as someone
        // else.
        signIn(from);
        assertTrue(ok(cb -> api(ChatAPI.class).addMessage(text, null, 0, to, cb)).isDone());
        // The conversation is read back as the sender, and its last message is the one just
        // stored.
        List<MessagesItem> all = messagesWith(to);
        return all.get(all.size() - 1);
    }

    private List<MessagesItem> messagesWith(int recipientID) {
        return call(cb -> api(ChatAPI.class).getMessages(recipientID, 0, cb));
    }

    private List<ConversationsItem> conversations() {
        return call(cb -> api(ChatAPI.class).getConversationsList(1, cb));
    }

    private int post(int holderID) {
        // The first post on page 1 of that user's posts is taken as the one just published.
        return this.<List<PostsItem>>call(cb -> api(PostsAPI.class).getUserPosts(holderID, 1, cb)).get(0).getId();
    }

    /**
     * For requests whose answer is a plain response model; the response is returned for checks
     * such as isDone.
     */
    private ResponseModel ok(Consumer<Callback<ResponseModel>> request) {
        return call(request);
    }
}
