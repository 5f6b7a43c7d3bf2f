/*
 * Robolectric tests that drive the app's profile, edit-profile, friends, search and friend-request
 * screens against a backend. Each test first seeds users, friendships, blocks or requests through
 * backend() and through direct API calls made with a user's token. It then opens screens with the
 * inherited helpers, taps views, and uses waitFor to wait for asynchronous answers. Finally it
 * checks texts, visibility, toasts and what the backend then holds. The private helpers wrap the
 * recurring steps: getting an API call's result, reading row names from a force-laid-out
 * RecyclerView, picking a profile popup option and following the next screen, and feeding an image
 * file to a chooser.
 */
package com.garderio.socialapp.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.garderio.socialapp.AppRunner;
import com.garderio.socialapp.activities.EditProfileActivity;
import com.garderio.socialapp.activities.EditProfileActivityForApiUnder19;
import com.garderio.socialapp.activities.MainActivity;
import com.garderio.socialapp.activities.MessagingActivity;
import com.garderio.socialapp.activities.ProfileActivity;
import com.garderio.socialapp.activities.ProfileActivityForApiUnder19;
import com.garderio.socialapp.api.APIService;
import com.garderio.socialapp.api.AuthenticationAPI;
import com.garderio.socialapp.api.PostsAPI;
import com.garderio.socialapp.api.UsersAPI;
import com.garderio.socialapp.app.R;
import com.garderio.socialapp.data.LoginModel;
import com.garderio.socialapp.data.ResponseModel;
import com.garderio.socialapp.data.UsersItem;
import com.garderio.socialapp.fragments.UserInfoFragment;
import com.garderio.socialapp.helpers.M;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.function.BiConsumer;

import retrofit.Callback;
import retrofit.mime.TypedFile;

/** Profiles, editing a profile, friends, search and friend requests. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileJobsTest extends AppRunner {

    /** Calls the backend through the app's API with the token; answers the result. */
    @SuppressWarnings("unchecked")
    private static <S, T> T call(Class<S> type, String token, BiConsumer<S, Callback<T>> how) {
        // A new service of the given API type is built for every call with the token passed in, so
        // a token changed between calls takes effect on the next one. The one-argument call
        // overload supplies the callback that how passes on, and its result is what this method
        // answers.
        return call(cb -> how.accept(APIService.createService(type, token, "http://api.example/Backend/"), cb));
    }

    /**
     * Shorthand for UsersAPI calls that answer a ResponseModel. Most callers ignore the result and
     * use the call only for its effect on the backend, such as sending, cancelling or blocking as
     * a given user.
     */
    private static ResponseModel users(String token, BiConsumer<UsersAPI, Callback<ResponseModel>> how) {
        return call(UsersAPI.class, token, how);
    }

    /** Another user, registered with the backend's own call ("Full <name>", job "Tester"). */
    private static int user(String name) {
        // The answered int is the new user's id. Tests hand it to makeFriends, token and the
        // request calls, and the password is always the same.
        return backend().registerUser(name, "secret1", "Full " + name);
    }

    private static String token(int userID) {
        // Lets a test act as another user, for example sending the current user a friend request
        // or blocking them from the other side.
        return backend().tokenFor(userID);
    }

    /**
     * Writes a solid 60 by 40 bitmap of one colour as a PNG temp file. The quality argument of 100
     * does not matter because PNG is lossless. A single colour lets the tests identify a decoded
     * picture by its centre pixel alone.
     */
    private static File png(int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = File.createTempFile("pic", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static View row(RecyclerView list, int position) {
        // The list is measured and laid out 1080 wide and 20000 tall so that rows up to that
        // height get bound view holders. findViewHolderForAdapterPosition answers null for a
        // position that was not laid out, and itemView would then throw a NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The user names the list's rows show. */
    private static String names(RecyclerView list) {
        // Called only for its layout side effect, so that the children exist before they are read.
        row(list, 0);
        StringBuilder out = new StringBuilder();
        // Only attached children are visited, so after scrollAway a list must be relaid out by
        // row() before this loop sees every row.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.UserName);
            // Children without a UserName view add nothing. Each name is followed by a newline, so
            // two users give "a\nb\n" and an empty list gives "", and tests compare against
            // exactly that form.
            out.append(name == null ? "" : name.getText() + "\n");
        }
        return out.toString();
    }

    /**
     * The query is set on the toolbar's search action view with submit false, so the results the
     * tests then wait for arrive without a submit.
     */
    private static void search(Activity main, String text) {
        ((SearchView) ((Toolbar) main.findViewById(R.id.app_bar)).getMenu().findItem(R.id.action_search).getActionView())
                .setQuery(text, false);
    }

    /**
     * Calls the activity's item handler directly instead of tapping the drawer, then answers
     * follow(main), the screen the test continues on.
     */
    private Activity drawer(Activity main, int item) {
        NavigationView nav = main.findViewById(R.id.drawerNav);
        ((MainActivity) main).onNavigationItemSelected(nav.getMenu().findItem(item));
        return follow(main);
    }

    /**
     * Runs the toolbar menu item as a tap would, with no flags.
     */
    private Activity menu(Activity main, int item) {
        ((Toolbar) main.findViewById(R.id.app_bar)).getMenu().performIdentifierAction(item, 0);
        return follow(main);
    }

    private static void toast(String text) {
        // Waits until the latest toast has exactly this text, then resets the record so a later
        // check cannot match an old toast with the same text.
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    /**
     * Confirms the most recent dialog through its positive button. The tests use it after
     * unfriending, which asks for confirmation before acting.
     */
    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The profile's info tab once the backend answered. */
    private static UserInfoFragment info(Activity profile) {
        for (Fragment f : ((ProfileActivity) profile).getSupportFragmentManager().getFragments()) {
            if (f instanceof UserInfoFragment) {
                // mUserModel being set shows the backend has answered. The lambda captures the
                // loop variable f, which is effectively final in an enhanced for loop.
                waitFor("profile info", () -> ((UserInfoFragment) f).mUserModel != null);
                return (UserInfoFragment) f;
            }
        }
        // Reached only when no fragment in the manager is a UserInfoFragment, which fails the
        // calling test.
        throw new AssertionError("no info tab");
    }

    private static PopupMenu options(Activity profile) {
        // Tapping the option button shows a popup, which the shadow records as the latest one.
        profile.findViewById(R.id.optionBtn).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    /** Picks a profile option; answers the profile as restarted after the backend's answer. */
    private Activity pick(Activity profile, int item, String answer) {
        PopupMenu popup = options(profile);
        // The popup's listener is invoked directly with the chosen item instead of being tapped.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        // Of the items the tests pick, only UnFriend is followed by a confirmation dialog, so only
        // it needs yes() before the answer.
        if (item == R.id.UnFriend) {
            yes();
        }
        // The expected toast marks that the backend has replied, and only then is the next screen
        // followed.
        toast(answer);
        return follow(profile);
    }

    /**
     * Only VISIBLE counts. INVISIBLE and GONE both read as not shown.
     */
    private static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    private static void set(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    /** Taps a "change picture" button and answers its chooser with the file, as a gallery would. */
    private static void pickImage(Activity edit, int button, File file) {
        edit.findViewById(button).performClick();
        // The button starts a chooser for a result, and the shadow hands back that request so its
        // intent can be answered.
        ShadowActivity.IntentForResult chooser = shadowOf(edit).getNextStartedActivityForResult();
        // Removes the same start from the application's queue so that later getNextStartedActivity
        // checks, as in the messaging and refusal tests, do not see it.
        shadowOf(getApplication()).getNextStartedActivity();
        // Delivers RESULT_OK with the file's Uri as data, which answers the request started by the
        // button.
        shadowOf(edit).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static int centre(ImageView view) {
        // With no bitmap yet the method answers 0, which no tested colour equals, so a waitFor
        // keeps polling.
        if (!(view.getDrawable() instanceof BitmapDrawable)) {
            return 0;
        }
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // For the 60 by 40 test picture shown unscaled, this reads pixel (30, 20). Because the
        // picture is one colour, any pixel would do.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void ownProfileShowsInfoGalleryPostsFriendsAndCoverColours() throws Exception {
        String pal = newName("pal");
        String name = newName("own");
        int me = newUser(name, "Owner Person");
        backend().makeFriends(me, user(pal));
        String token = M.getToken(getApplication());
        // A solid cover colour is used so the collapsing toolbar's scrim can later be matched
        // against it.
        File cover = png(0xFFD02020);
        // Empty strings and null are passed for every other argument, so only the cover file is
        // sent.
        users(token, (api, cb) -> api.updateProfile("", "", "", null, new TypedFile("image/png", cover), "", "", "", cb));
        // Thirteen posts are made. For i from 0 to 11 the post carries a picture of colour
        // 0xFF000000 | i << 12 (for example, i = 3 gives 0xFF003000), and i = 12 is text only.
        // This gives "13 Posts" in the header, while the gallery shows 11 entries first and 13
        // after LoadMore.
        for (int i = 0; i <= 12; i++) {
            TypedFile pic = i == 12 ? null : new TypedFile("image/png", png(0xFF000000 | i << 12));
            ResponseModel posted = call(PostsAPI.class, token, (api, cb) -> api.publishPost(pic == null ? "just words" : "photo", null, pic, cb));
            assertTrue(posted.isDone());
        }

        Activity main = start();
        waitFor("header", () -> ((TextView) main.findViewById(R.id.FullName)).getText().length() > 0);
        main.findViewById(R.id.UserImageLarge).performClick();
        ProfileActivity profile = (ProfileActivity) follow(main);
        waitFor("profile", () -> profile.mUserModel != null);
        System.gc(); // Picasso holds its targets weakly
        // Masking drops the alpha byte, so 0xFFD02020 & 0xFFFFFF is 0xD02020 and the scrim matches
        // the cover whatever its alpha.
        waitFor("cover colours", () -> profile.collapsingToolbar.getContentScrim() instanceof ColorDrawable
                && (((ColorDrawable) profile.collapsingToolbar.getContentScrim()).getColor() & 0xFFFFFF) == 0xD02020);
        assertEquals(name, profile.collapsingToolbar.getTitle().toString());
        RecyclerView gallery = profile.findViewById(R.id.GalleryList);
        RecyclerView posts = profile.findViewById(R.id.FeedsList);
        RecyclerView friends = profile.findViewById(R.id.friendsList);
        // All three tabs must be filled before texts are read, and the friends tab must hold
        // exactly the one pal.
        waitFor("tabs", () -> gallery.getAdapter().getItemCount() == 11 && posts.getAdapter().getItemCount() > 1
                && names(friends).equals(pal + "\n"));
        String shown = texts(profile);
        // The expected run is the header's visible texts in order: full name, user name, friend
        // count, post count, then the job and address that came from registration.
        assertTrue(shown, shown.contains("Owner Person\n" + name + "\n1\nFriends\n13\nPosts\nTester\nMain Street"));
        assertTrue(shown, shown.contains("just words"));
        assertTrue(shown(info(profile).EditProfileBtn));
        assertNotNull(options(profile).getMenu().findItem(R.id.deactivate));
        // The first gallery page has 11 entries, and LoadMore brings the count to 13.
        profile.findViewById(R.id.LoadMoreBtn).performClick();
        waitFor("second gallery page", () -> gallery.getAdapter().getItemCount() == 13);

        // The pre-19 profile variant is opened directly with the userID extra and is checked for
        // the same name lines and action bar title.
        ProfileActivityForApiUnder19 old = open(new Intent(profile, ProfileActivityForApiUnder19.class).putExtra("userID", me));
        waitFor("profile under 19", () -> texts(old).contains("Owner Person\n" + name));
        assertEquals(name, old.getSupportActionBar().getTitle());
    }

    @Test
    public void anotherUsersProfileSendsCancelsDeclinesAcceptsAndUnfriends() {
        String name = newName("them");
        // Their token is kept so requests can later be sent from their side.
        String theirs = token(user(name));
        int me = newUser(newName("me"), "Me Myself");
        Activity main = drawer(start(), R.id.SearchItem);
        RecyclerView found = main.findViewById(R.id.findFriendsList);
        search(main, name);
        waitFor("search", () -> names(found).equals(name + "\n"));
        // With exactly one name found, that user is at adapter position 1.
        row(found, 1).performClick();
        Activity preview = follow(main);
        // A stranger's preview offers messaging but not editing.
        waitFor("preview", () -> shown(preview.findViewById(R.id.MsgBtn)));
        assertFalse(shown(preview.findViewById(R.id.EditBtn)));
        preview.findViewById(R.id.SeeBtn).performClick();
        Activity profile = follow(preview);
        UserInfoFragment info = info(profile);
        // A stranger's full profile shows the add and message buttons and no option button.
        assertTrue(shown(info.AddFriendProfileBtn) && shown(info.MsgProfileBtn) && !shown(profile.findViewById(R.id.optionBtn)));

        info.AddFriendProfileBtn.performClick();
        toast("Friend request sent to Full " + name);
        // Sending restarts the profile. The reloaded model is pending, and FriendProfile takes the
        // place of the add button.
        info = info(profile = follow(profile));
        assertTrue(info.mUserModel.isPending() && shown(info.FriendProfile) && !shown(info.AddFriendProfileBtn));
        // The text colour is compared as a full ARGB value.
        assertEquals(0xFFE65100, info.FriendProfile.getCurrentTextColor());
        profile = pick(profile, R.id.cancel, "Friend request cancelled");
        assertTrue(shown(info(profile).AddFriendProfileBtn));

        // They now send a request themselves. Reopening with the same intent reloads the model, so
        // it reads as a request waiting for this user.
        users(theirs, (api, cb) -> api.sentRequestFriend(me, cb));
        profile = open(profile.getIntent());
        assertTrue(info(profile).mUserModel.isPendingRequest() && shown(info(profile).FriendProfile));
        profile = pick(profile, R.id.DeclineFriend, "Friend request declined");
        assertTrue(shown(info(profile).AddFriendProfileBtn));
        // The decline cleared the earlier request, so a fresh one is sent before accepting.
        users(theirs, (api, cb) -> api.sentRequestFriend(me, cb));
        profile = pick(open(profile.getIntent()), R.id.AcceptFriend, "You are now friends with Full " + name);
        info = info(profile);
        assertTrue(info.mUserModel.isFriends() && shown(info.FriendProfile) && shown(info.MsgProfileBtn));
        // Unfriending goes through the confirmation dialog inside pick.
        profile = pick(profile, R.id.UnFriend, "Removed from your friends");
        assertTrue(shown(info(profile).AddFriendProfileBtn));
    }

    @Test
    public void friendsProfileBlocksUnblocksAndOpensAConversation() {
        String name = newName("mate");
        int mate = user(name);
        backend().makeFriends(newUser(newName("me"), "Me Myself"), mate);
        Activity main = drawer(start(), R.id.FriendsItem);
        RecyclerView list = main.findViewById(R.id.friendsList);
        waitFor("friends", () -> names(list).equals(name + "\n"));
        // The click goes to the row's UserName view, not to the row itself.
        row(list, 1).findViewById(R.id.UserName).performClick();
        Activity preview = follow(main);
        waitFor("preview", () -> shown(preview.findViewById(R.id.SeeBtn)));
        preview.findViewById(R.id.SeeBtn).performClick();
        Activity profile = follow(preview);
        assertEquals(0xFF8BC34A, info(profile).MsgProfileBtn.getCurrentTextColor());

        // Blocking keeps FriendProfile visible and hides the add button. Unblocking then restores
        // the friendship state.
        profile = pick(profile, R.id.block, "Full " + name + " is blocked");
        UserInfoFragment info = info(profile);
        assertTrue(info.mUserModel.isBlocked() && shown(info.FriendProfile) && !shown(info.AddFriendProfileBtn));
        profile = pick(profile, R.id.UnBlock, "User unblocked");
        info = info(profile);
        assertTrue(info.mUserModel.isFriends());

        info.MsgProfileBtn.performClick();
        // The message button starts MessagingActivity. A default of 0 makes a missing recipientID
        // extra fail the id check.
        Intent chat = shadowOf(getApplication()).getNextStartedActivity();
        assertEquals(MessagingActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(mate, chat.getIntExtra("recipientID", 0));
    }

    @Test
    public void searchSuggestsUpToThreeCharactersFindsByNameAndSendsARequest() {
        String name = newName("zed");
        int them = user(name);
        String friend = newName("fr");
        int me = newUser(newName("me"), "Me Myself");
        backend().makeFriends(me, user(friend));
        Activity main = drawer(start(), R.id.SearchItem);
        RecyclerView found = main.findViewById(R.id.findFriendsList);
        search(main, friend);
        waitFor("search by name", () -> names(found).equals(friend + "\n"));
        search(main, friend.substring(0, 3)); // suggestions leave friends out
        // Three characters of the friend's name must give a non-empty list without that friend.
        waitFor("suggestions", () -> !names(found).isEmpty() && !names(found).contains(friend));

        search(main, name);
        waitFor("search by name", () -> names(found).equals(name + "\n"));
        // The row is fetched again after the click because the list can rebind, so the button
        // check reads the current holder.
        View add = row(found, 1).findViewById(R.id.AddFriendBtn);
        assertTrue(shown(add));
        add.performClick();
        toast("Friend request sent to Full " + name);
        assertFalse(shown(row(found, 1).findViewById(R.id.AddFriendBtn)));
        // The explicit type arguments fix S and T for the generic call. The first entry of their
        // new requests list must be this user.
        List<UsersItem> received = ProfileJobsTest.<UsersAPI, List<UsersItem>>call(UsersAPI.class, token(them),
                (api, cb) -> api.getNewRequestsList(1, cb));
        assertEquals(me, received.get(0).getId());
    }

    @Test
    public void searchShowsTheLatestQuerysAnswerAndCanBeLeftBeforeAnAnswer() throws Exception {
        String name = newName("zed");
        user(name);
        newUser(newName("me"), "Me Myself");
        MainActivity main = (MainActivity) drawer(start(), R.id.SearchItem);
        RecyclerView found = main.findViewById(R.id.findFriendsList);
        // Port 0 takes a free local port. The socket accepts the first query's connection but
        // leaves it unanswered until later.
        try (ServerSocket slow = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            // The first search goes to this socket. The second is made after useForApp, so its
            // answer arrives first.
            System.setProperty("backend.url", "http://127.0.0.1:" + slow.getLocalPort() + "/Backend/");
            search(main, "nobody by this name"); // its answer comes late
            backend().useForApp();
            search(main, name);
            waitFor("search by name", () -> names(found).equals(name + "\n"));
            try (Socket late = slow.accept()) {
                // A minimal HTTP/1.1 response carries an empty JSON array, and Content-Length 2
                // matches the two bytes of "[]". It answers the first query only after the newer
                // result is shown.
                late.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: 2\r\n\r\n[]".getBytes());
                answersArrive();
            }
        }
        // The stale empty answer must not replace the newer result.
        assertEquals(name + "\n", names(found));

        withoutNetwork(() -> {
            // Without a network the search fails. The screen switches to Home, and
            // executePendingTransactions applies the fragment change at once, before answersArrive
            // delivers the failure. The test passes if nothing throws.
            search(main, "offline search");
            main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.drawerNav)).getMenu().findItem(R.id.HomeItem));
            main.getSupportFragmentManager().executePendingTransactions();
            answersArrive();
        });
    }

    @Test
    public void aProfileLeftBeforeTheBlockIsAnsweredKeepsTheAppRunning() {
        int mate = user(newName("mate"));
        int me = newUser(newName("me"), "Me Myself");
        backend().makeFriends(me, mate);
        // A controller is used so the lifecycle can be driven step by step.
        ActivityController<ProfileActivity> screen = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(getApplication(), ProfileActivity.class).putExtra("userID", mate)).setup();
        // Waits for the loaded model before opening the options.
        info(screen.get());
        PopupMenu popup = options(screen.get());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.block));
        screen.pause().stop().destroy(); // back before the answer
        answersArrive();
        // The block still reached the backend even though the screen was destroyed before the
        // answer.
        assertTrue(ProfileJobsTest.<UsersAPI, UsersItem>call(UsersAPI.class, token(me), (api, cb) -> api.getUserInfo(mate, cb)).isBlocked());
    }

    @Test
    public void friendsUnfriendsBlocksAndItsMenuListsUnblockAcceptDeclineAndCancel() {
        String first = newName("fa");
        String second = newName("fb");
        String asker = newName("ra");
        String asked = newName("rc");
        int me = newUser(newName("me"), "Me Myself");
        backend().makeFriends(me, user(first));
        backend().makeFriends(me, user(second));
        // Setup: two friends, two incoming requests (from asker and from "rb"), and one outgoing
        // request to asked.
        users(token(user(asker)), (api, cb) -> api.sentRequestFriend(me, cb));
        users(token(user(newName("rb"))), (api, cb) -> api.sentRequestFriend(me, cb));
        int askedId = user(asked);
        users(token(me), (api, cb) -> api.sentRequestFriend(askedId, cb));
        Activity main = drawer(start(), R.id.FriendsItem);
        RecyclerView list = main.findViewById(R.id.friendsList);
        waitFor("friends", () -> names(list).equals(first + "\n" + second + "\n"));
        // A friend's row shows the job "Tester" right after the name.
        assertTrue(texts(main).contains(first + "\nTester\n"));
        row(list, 1).findViewById(R.id.UnFriendBtn).performClick();
        yes();
        waitFor("unfriended", () -> names(list).equals(second + "\n"));
        // Blocking needs no confirmation dialog, unlike unfriending.
        row(list, 1).findViewById(R.id.BlockBtn).performClick();
        waitFor("blocked", () -> texts(main).contains("No friends yet"));

        Activity blocked = menu(main, R.id.list_blocked);
        RecyclerView blockedList = blocked.findViewById(R.id.BlockedFriendsList);
        waitFor("blocked list", () -> names(blockedList).equals(second + "\n"));
        row(blockedList, 1).findViewById(R.id.UnBlockBtn).performClick();
        waitFor("unblocked", () -> texts(blocked).contains("No blocked friends"));

        Activity received = menu(main, R.id.New_Request);
        RecyclerView requests = received.findViewById(R.id.NewRequestFriendsList);
        // The count is checked instead of names, and it is 3 for the two incoming requests.
        waitFor("new requests", () -> requests.getAdapter().getItemCount() == 3);
        // After the accept, row 1 holds the second request, which is then declined and leaves the
        // list empty.
        row(requests, 1).findViewById(R.id.AcceptRequestBtn).performClick();
        toast("You are now friends with Full " + asker);
        row(requests, 1).findViewById(R.id.DeclineRequestBtn).performClick();
        toast("Friend request declined");
        waitFor("no requests", () -> texts(received).contains("No new friend requests"));

        Activity sent = menu(main, R.id.sent_request);
        RecyclerView sentList = sent.findViewById(R.id.sentRequestFriendsList);
        waitFor("sent requests", () -> names(sentList).equals(asked + "\n"));
        row(sentList, 1).findViewById(R.id.CancelFriendBtn).performClick();
        waitFor("cancelled", () -> texts(sent).contains("No sent requests"));

        drawer(main, R.id.FriendsItem);
        // The unblocked friend and the accepted asker are both listed, in this order.
        waitFor("friends now", () -> names(main.findViewById(R.id.friendsList)).equals(second + "\n" + asker + "\n"));
    }

    /** Scrolls the list to its end in a one-pixel window, as a user scrolling on does: the first rows' holders are recycled. */
    private static void scrollAway(RecyclerView list) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // The one-pixel height keeps only the scrolled-to row attached. A later row() call lays
        // the list out 20000 tall again.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1);
    }

    @Test
    public void friendsBlockedAndSentRowsTappedAwayStayGoneWhenTheListScrollsBeforeTheAnswer() {
        int me = newUser(newName("me"), "Me Myself");
        // Seven of each kind are made. friends leaves out i = 0 and 1, the two rows later blocked
        // and unfriended, and asked leaves out i = 0, the request later cancelled. blocked keeps
        // all seven because the unblocked row at position 1 is the friend blocked from the friends
        // list.
        StringBuilder friends = new StringBuilder(), blocked = new StringBuilder(), asked = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            String friend = newName("f"), block = newName("b"), ask = newName("a");
            backend().makeFriends(me, user(friend));
            int blockId = user(block), askId = user(ask);
            users(token(me), (api, cb) -> api.BlockRequestFriend(blockId, cb));
            users(token(me), (api, cb) -> api.sentRequestFriend(askId, cb));
            friends.append(i > 1 ? friend + "\n" : "");
            blocked.append(block).append("\n");
            asked.append(i > 0 ? ask + "\n" : "");
        }
        Activity main = drawer(start(), R.id.FriendsItem);
        RecyclerView list = main.findViewById(R.id.friendsList);
        // Adapter counts here run one above the number of users, so eight means seven friends.
        waitFor("friends", () -> list.getAdapter().getItemCount() == 8);
        row(list, 1).findViewById(R.id.BlockBtn).performClick();
        // The holders are recycled while the block request is still unanswered, so the removal
        // must not depend on the tapped holder.
        scrollAway(list);
        waitFor("blocked", () -> list.getAdapter().getItemCount() == 7);
        row(list, 1).findViewById(R.id.UnFriendBtn).performClick();
        yes();
        shadowOf(android.os.Looper.getMainLooper()).idle(); // sends the request, the answer comes later
        // The unfriend answer also arrives after the holders are recycled.
        scrollAway(list);
        waitFor("unfriended", () -> list.getAdapter().getItemCount() == 6);
        // The rows tapped away stay gone, and the remaining friends keep their order.
        assertEquals(friends.toString(), names(list));

        Activity blockedScreen = menu(main, R.id.list_blocked);
        RecyclerView blockedList = blockedScreen.findViewById(R.id.BlockedFriendsList);
        // Nine entries: the seven blocked through the API plus the friend blocked from the list,
        // one above the user count.
        waitFor("blocked list", () -> blockedList.getAdapter().getItemCount() == 9);
        row(blockedList, 1).findViewById(R.id.UnBlockBtn).performClick();
        scrollAway(blockedList);
        waitFor("unblocked", () -> blockedList.getAdapter().getItemCount() == 8);
        assertEquals(blocked.toString(), names(blockedList));

        Activity sent = menu(main, R.id.sent_request);
        RecyclerView sentList = sent.findViewById(R.id.sentRequestFriendsList);
        waitFor("sent requests", () -> sentList.getAdapter().getItemCount() == 8);
        row(sentList, 1).findViewById(R.id.CancelFriendBtn).performClick();
        scrollAway(sentList);
        waitFor("cancelled", () -> sentList.getAdapter().getItemCount() == 7);
        // Only the cancelled first request is missing from the sent list.
        assertEquals(asked.toString(), names(sentList));
    }

    @Test
    public void editProfileChangesDetailsPasswordAvatarAndCover() throws Exception {
        String name = newName("ed");
        newUser(name, "Edith Before");
        // The own preview offers editing and no message button.
        Activity preview = drawer(start(), R.id.ProfileItem);
        waitFor("own preview", () -> shown(preview.findViewById(R.id.EditBtn)));
        assertFalse(shown(preview.findViewById(R.id.MsgBtn)));
        preview.findViewById(R.id.EditBtn).performClick();
        Activity edit = follow(preview);
        EditText fullName = edit.findViewById(R.id.FullName);
        waitFor("form", () -> fullName.getText().toString().equals("Edith Before"));
        String renamed = name + "x";
        fullName.setText("Edith After");
        set(edit, R.id.UserName, renamed);
        set(edit, R.id.UserEmail, renamed + "@new.example");
        set(edit, R.id.UserJob, "Gardener");
        set(edit, R.id.UserAddress, "Oak Road 5");
        set(edit, R.id.UserPassword, "better2");
        set(edit, R.id.UserConfirmPassword, "better2");
        // Distinct colours for avatar and cover let centre() tell which picture landed where.
        pickImage(edit, R.id.fabButtonImage, png(0xFF2060D0));
        pickImage(edit, R.id.fabButtonCover, png(0xFF20A040));
        edit.findViewById(R.id.UpdateBtn).performClick();
        toast("Profile updated");
        // A successful update leads to MainActivity.
        Activity main = follow(edit);
        assertTrue(main instanceof MainActivity);
        // Login is called without a token. Success with the new email and password shows both were
        // saved.
        LoginModel login = ProfileJobsTest.<AuthenticationAPI, LoginModel>call(AuthenticationAPI.class, null,
                (api, cb) -> api.login(renamed + "@new.example", "better2", cb));
        assertTrue(login.getMessage(), login.isSuccess());
        waitFor("header", () -> ((TextView) main.findViewById(R.id.FullName)).getText().toString().equals("Edith After"));
        assertEquals("Gardener", ((TextView) main.findViewById(R.id.UserJob)).getText().toString());

        main.findViewById(R.id.UserImageLarge).performClick();
        ProfileActivity profile = (ProfileActivity) follow(main);
        waitFor("profile", () -> profile.mUserModel != null);
        System.gc(); // Picasso holds its targets weakly
        waitFor("new pictures", () -> centre(profile.UserPicture) == 0xFF2060D0 && centre(profile.UserCover) == 0xFF20A040);
        // A fresh user shows 0 friends and 0 posts next to the edited fields.
        assertTrue(texts(profile).contains("Edith After\n" + renamed + "\n0\nFriends\n0\nPosts\nGardener\nOak Road 5"));

        Activity form = open(EditProfileActivity.class);
        System.gc();
        // The edit form also loads the saved cover.
        waitFor("cover in the form", () -> centre(form.findViewById(R.id.ImageCover)) == 0xFF20A040);

        EditProfileActivityForApiUnder19 old = open(EditProfileActivityForApiUnder19.class);
        EditText job = old.findViewById(R.id.UserJob);
        waitFor("form under 19", () -> job.getText().toString().equals("Gardener"));
        job.setText("Beekeeper");
        EditText confirm = old.findViewById(R.id.UserConfirmPassword);
        confirm.setText("typo3"); // a confirmation without a new password
        old.findViewById(R.id.UpdateBtn).performClick();
        // getError answers a CharSequence that need not equal a String, so String.valueOf compares
        // its text, and a null error reads as "null".
        assertEquals("Passwords do not match", String.valueOf(confirm.getError()));
        // Clearing the confirmation lets the update through.
        confirm.setText("");
        old.findViewById(R.id.UpdateBtn).performClick();
        toast("Profile updated");
        EditProfileActivityForApiUnder19 again = open(EditProfileActivityForApiUnder19.class);
        waitFor("saved job", () -> ((EditText) again.findViewById(R.id.UserJob)).getText().toString().equals("Beekeeper"));
    }

    @Test
    public void editProfileChecksItsFieldsAndShowsTheBackendsRefusal() {
        String taken = newName("tk");
        user(taken);
        newUser(newName("ed"), "Edna Field");
        Activity edit = open(EditProfileActivity.class);
        EditText fullName = edit.findViewById(R.id.FullName);
        EditText confirm = edit.findViewById(R.id.UserConfirmPassword);
        waitFor("form", () -> fullName.getText().toString().equals("Edna Field"));
        set(edit, R.id.UserPassword, "abc123");
        confirm.setText("abc124");
        edit.findViewById(R.id.UpdateBtn).performClick();
        assertEquals("Passwords do not match", String.valueOf(confirm.getError()));
        confirm.setText("abc123");
        fullName.setText("Ed");
        edit.findViewById(R.id.UpdateBtn).performClick();
        // A two-letter full name is refused by the form's own check.
        assertEquals("Full name is too short", String.valueOf(fullName.getError()));
        // After idling, no toast has appeared, so the update stopped at the checks and made no
        // request.
        idle();
        assertNull(ShadowToast.getTextOfLatestToast());

        fullName.setText("Edna Field");
        set(edit, R.id.UserName, taken);
        edit.findViewById(R.id.UpdateBtn).performClick();
        // The backend's refusal is shown as a toast naming the taken user name.
        toast("The user name " + taken + " is taken");
        assertNull(shadowOf(getApplication()).getNextStartedActivity()); // the form stays, with the edits
    }

    @Test
    public void editProfileRetrySendsTheFailedUpdateAgain() {
        int me = newUser(newName("editor"), "Edda Retry");
        String token = M.getToken(getApplication());
        // The same retry flow runs on both edit form variants.
        for (Class<? extends Activity> type : java.util.Arrays.asList(EditProfileActivity.class, EditProfileActivityForApiUnder19.class)) {
            Activity edit = open(type);
            EditText job = edit.findViewById(R.id.UserJob);
            waitFor("form", () -> job.getText().length() > 0);
            job.setText("Job " + type.getSimpleName());
            M.setToken("expired", edit); // the update fails
            edit.findViewById(R.id.UpdateBtn).performClick();
            // The snackbar's action view exists only once the failure bar is shown.
            waitFor("error bar", () -> edit.findViewById(R.id.snackbar_action) != null);
            // The valid token is restored before retrying, so the resent update can succeed.
            M.setToken(token, edit);
            edit.findViewById(R.id.snackbar_action).performClick();
            toast("Profile updated");
            // The backend now holds the job typed before the failure.
            assertEquals("Job " + type.getSimpleName(), ProfileJobsTest.<UsersAPI, UsersItem>call(UsersAPI.class, token,
                    (api, cb) -> api.getUserInfo(me, cb)).getUserJob());
        }
    }

    @Test
    public void blockedByThemHidesTheProfileAndRefusalsAndErrorsAreShown() {
        int them = user(newName("bl"));
        int asker = user(newName("as"));
        int me = newUser(newName("me"), "Me Myself");
        // They block this user from their side.
        users(token(them), (api, cb) -> api.BlockRequestFriend(me, cb));
        Activity main = start();
        Activity profile = open(new Intent(main, ProfileActivity.class).putExtra("userID", them));
        UserInfoFragment info = info(profile);
        assertTrue(info.mUserModel.isBlockedRequest());
        // A profile that blocks this user shows neither the panel, the buttons nor the option
        // button.
        assertFalse(shown(info.mView.findViewById(R.id.PanelLayout)) || shown(info.mView.findViewById(R.id.Buttons))
                || shown(profile.findViewById(R.id.optionBtn)));

        users(token(asker), (api, cb) -> api.sentRequestFriend(me, cb));
        Activity asked = open(new Intent(main, ProfileActivity.class).putExtra("userID", asker));
        info(asked);
        // The request is withdrawn after the profile loaded, so the accept meets the backend's
        // refusal text.
        users(token(asker), (api, cb) -> api.cancelRequestFriend(me, cb));
        pick(asked, R.id.AcceptFriend, "There is no request to accept");

        // Loading a profile with this id ends in the server error toast.
        open(new Intent(main, ProfileActivity.class).putExtra("userID", 987654));
        toast("Server error, please try again");
    }
}
