/*
 * Robolectric tests, run in native graphics mode, that cover the navigation drawer, the home tabs,
 * publishing, the post actions in the home feed and the profile list, and the single post screen.
 * Data is built with API calls (publish, like, posts()) and backend helpers, then screens are
 * started and driven by clicks, synthetic touch events and popup menu actions. Results are checked
 * on list rows, started intents, toasts, the clipboard, notifications and the backend. Images are
 * recognised by the colour of their bitmap's centre pixel, compared against the single colour each
 * test PNG was filled with. In every post list, row 1 holds postsOf(list).get(0), so position p
 * shows post p - 1.
 */
package com.garderio.socialapp.posts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.*;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.view.*;
import android.widget.*;

import com.garderio.socialapp.AppRunner;
import com.garderio.socialapp.activities.*;
import com.garderio.socialapp.adapters.*;
import com.garderio.socialapp.api.APIService;
import com.garderio.socialapp.api.PostsAPI;
import com.garderio.socialapp.app.AppConst;
import com.garderio.socialapp.app.R;
import com.garderio.socialapp.data.PostsItem;
import com.garderio.socialapp.data.ResponseModel;
import com.garderio.socialapp.fragments.*;
import com.garderio.socialapp.helpers.HashTag;
import com.garderio.socialapp.helpers.M;
import com.garderio.socialapp.helpers.Mention;
import com.garderio.socialapp.services.MainService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.mime.TypedFile;

/** The drawer, the home tabs, publishing, the post actions and the single post. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostJobsTest extends AppRunner {
    /**
     * This is the id put into the YouTube link of postsForActions, which the player is expected to
     * receive as its videoID extra.
     */
    private static final String YOUTUBE_ID = "dQw4w9WgXcQ";

    @Test
    public void drawerShowsTheUserAndOpensEachItem() {
        int me = newUser(newName("drawer"), "Drawer Owner");
        // The first image passed to updateProfile is expected later in UserImageLarge and the
        // second in ImageCover, each checked by its fill colour.
        this.<ResponseModel>call(cb -> APIService.createService(com.garderio.socialapp.api.UsersAPI.class,
                M.getToken(ctx()), "http://x/Backend/").updateProfile("", "", "", image(0x3366CC), image(0xCC9933),
                "", "", "", cb));
        MainActivity main = (MainActivity) start();
        // The header images load asynchronously, so the test polls the centre pixel until the
        // picked colour appears.
        waitImage(main.findViewById(R.id.UserImageLarge), 0x3366CC);
        waitImage(main.findViewById(R.id.ImageCover), 0xCC9933);
        assertEquals("Drawer Owner", text(main.getWindow().getDecorView(), R.id.FullName));
        assertEquals("Tester", text(main.getWindow().getDecorView(), R.id.UserJob));

        Menu drawer = ((NavigationView) main.findViewById(R.id.drawerNav)).getMenu();
        // Each pair is a drawer item id and the fragment class it must put in the container. Home
        // comes last, so the screen ends up back on the tabs.
        Object[][] fragments = {{R.id.FriendsItem, FriendsFragment.class}, {R.id.SearchItem, SearchFriendsFragment.class},
                {R.id.ConversationsItem, ConversationsFragment.class}, {R.id.FeedBackItem, FeedBackFragment.class},
                {R.id.DisclaimerItem, DisclaimerFragment.class}, {R.id.HomeItem, TabsFragment.class}};
        for (Object[] item : fragments) {
            drawer.performIdentifierAction((Integer) item[0], 0);
            // Idling lets the fragment transaction commit before the container is read.
            idle();
            assertEquals(item[1], main.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
        }
        // Profile, Settings and the header image start activities instead of swapping fragments;
        // started() takes each intent off the queue so the next check sees only newer ones.
        drawer.performIdentifierAction(R.id.ProfileItem, 0);
        assertEquals(me, started(ProfilePreviewActivity.class).getIntExtra("userID", 0));
        drawer.performIdentifierAction(R.id.SettingsItem, 0);
        started(SettingsActivity.class);
        main.findViewById(R.id.UserImageLarge).performClick(); // the header opens the own profile
        assertEquals(me, started(ProfileActivity.class).getIntExtra("userID", 0));
        drawer.performIdentifierAction(R.id.FriendsItem, 0);
        idle();
        // Friends is chosen again after the activity items; it must only swap the fragment and
        // start nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(FriendsFragment.class, main.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
    }

    @Test
    public void homeTabsPageTheLikedPostsAndShowFriendsOnline() {
        String poster = newName("poster");
        int posterId = newUser(poster, "Busy Poster");
        // The array is indexed by post number, 1 to 13, so ids[i] is the id of "liked post i".
        int[] ids = new int[14];
        for (int i = 1; i <= 13; i++) {
            ids[i] = publish("liked post " + i, null, null).getId();
        }
        String sleeper = newName("sleeper");
        // The sleeper account is made through backend().registerUser rather than newUser; below it
        // is expected without the online indicator, while the poster has one.
        int sleeperId = backend().registerUser(sleeper, "secret1", "Sleepy Friend");
        int readerId = newUser(newName("reader"), "Feed Reader");
        backend().makeFriends(readerId, posterId);
        backend().makeFriends(readerId, sleeperId);
        // Only posts 1 to 12 are liked at first; post 13 is liked later to check that a refresh
        // picks it up.
        for (int i = 1; i <= 12; i++) {
            like(ids[i]);
        }

        MainActivity main = (MainActivity) start();
        RecyclerView feed = main.findViewById(R.id.FavoritesList);
        // The first page holds 10 posts, newest like first, so row 1 is post 12.
        waitFor("page 1", () -> postsOf(feed).size() == 10);
        assertEquals("liked post 12", status(row(feed, 1)));
        // Scrolling far past the end loads the second page: 12 posts in all, with post 1 last at
        // row 12.
        feed.scrollBy(0, 20000);
        waitFor("page 2 on scroll", () -> postsOf(feed).size() == 12);
        assertEquals("liked post 1", status(row(feed, 12)));
        like(ids[13]);
        // row(feed, 0) scrolls back to the top so the pull can start refreshing there.
        row(feed, 0);
        pullToRefresh(main.findViewById(R.id.swipeFavorites));
        // A refresh reloads only the first page, so the count drops back to 10 with post 13 on
        // top.
        waitFor("refreshed", () -> postsOf(feed).size() == 10);
        assertEquals("liked post 13", status(row(feed, 1)));

        ((TabLayout) main.findViewById(R.id.homeTabs)).getTabAt(1).select();
        RecyclerView chat = main.findViewById(R.id.friendsChatList);
        waitFor("friends", () -> ((FriendsChatAdapter) chat.getAdapter()).getFriends().size() == 2);
        assertEquals(poster, text(row(chat, 1), R.id.UserName));
        assertEquals(View.VISIBLE, row(chat, 1).findViewById(R.id.statusInd).getVisibility());
        assertEquals(sleeper, text(row(chat, 2), R.id.UserName));
        assertEquals(View.GONE, row(chat, 2).findViewById(R.id.statusInd).getVisibility());
    }

    @Test
    public void publishTextImageVideoAndPlaceThenSeeThemInTheProfile() {
        newUser(newName("publisher"), "Pub Lisher");
        MainActivity main = (MainActivity) start();
        // Each call publishes through the screen and waits until it finishes, so the posts are
        // stored in this order and the profile shows the last one first.
        publishThroughScreen(main, "Just text", null, 0, false);
        publishThroughScreen(main, "A photo", png(0x22AA44), R.id.publishImageBtn, false);
        publishThroughScreen(main, "A clip", video(), R.id.publishVideoBtn, false);
        publishThroughScreen(main, "Out and about", null, 0, true);

        ProfileActivity profile = openProfile(main);
        RecyclerView posts = profile.findViewById(R.id.FeedsList);
        // Rows 1 to 4 then hold the posts newest first: place, clip, photo, text.
        waitFor("own posts", () -> postsOf(posts).size() == 4);
        assertEquals("Out and about", status(row(posts, 1)));
        assertEquals("Paris", text(row(posts, 1), R.id.placeValuePreview));
        assertEquals("A clip", status(row(posts, 2)));
        assertEquals(View.VISIBLE, row(posts, 2).findViewById(R.id.frameVideo).getVisibility());
        waitImage(row(posts, 2).findViewById(R.id.videoThumbnail), 0x404040);
        assertEquals("A photo", status(row(posts, 3)));
        waitImage(row(posts, 3).findViewById(R.id.imagePreview), 0x22AA44);
        assertEquals("Just text", status(row(posts, 4)));

        // The gallery holds only the posts that carry a file, so two of the four posts.
        RecyclerView gallery = profile.findViewById(R.id.GalleryList);
        waitFor("gallery", () -> ((UserGalleryPostsAdapter) gallery.getAdapter()).getUserFeeds().size() == 2);
        waitImage(row(gallery, 1).findViewById(R.id.videoThumbnail), 0x404040);
        waitImage(row(gallery, 2).findViewById(R.id.imagePreview), 0x22AA44);
    }

    @Test
    public void postActionsInTheOwnPosts() {
        int friendId = postsForActions("actor");
        MainActivity main = (MainActivity) start();
        ProfileActivity profile = openProfile(main);
        RecyclerView list = profile.findViewById(R.id.FeedsList);
        waitFor("own posts", () -> postsOf(list).size() == 4);
        // Row 1 holds the newest post, "Note to self", so its id is taken from index 0.
        int note = postsOf(list).get(0).getId();
        // Like is a toggle: the first tap stores a like and the second removes it. Each time, the
        // counter, the backend flag and the button background all follow.
        row(list, 1).findViewById(R.id.LikeBtn).performClick();
        waitFor("liked", () -> "1".equals(text(row(list, 1), R.id.LikesCounter)));
        assertTrue(single(note).isLiked());
        assertBackground(R.drawable.bg_unlike_button, row(list, 1).findViewById(R.id.LikeBtn));
        row(list, 1).findViewById(R.id.LikeBtn).performClick();
        waitFor("unliked", () -> "0".equals(text(row(list, 1), R.id.LikesCounter)));
        assertFalse(single(note).isLiked());
        assertBackground(R.drawable.bg_like_button, row(list, 1).findViewById(R.id.LikeBtn));

        View image = row(list, 4).findViewById(R.id.imagePreview);
        // Two taps in a row count as a double tap on the photo at row 4. The photo gets liked, and
        // an image viewer start is recorded and taken off the queue here.
        image.performClick();
        image.performClick();
        started(FullScreenImageViewActivity.class);
        waitFor("double tap like", () -> "1".equals(text(row(list, 4), R.id.LikesCounter)));
        assertTrue(single(postsOf(list).get(3).getId()).isLiked());
        sharedActions(profile, list, friendId);
    }

    @Test
    public void postActionsInTheHomeFeed() {
        int friendId = postsForActions("fan");
        int gone = publish("Soon unliked", null, null).getId();
        // Every own post from page 1 is liked, so all five appear in the home feed, newest first.
        for (PostsItem p : this.<List<PostsItem>>call(cb -> posts().getUserPosts(M.getID(ctx()), 1, cb))) {
            like(p.getId());
        }
        MainActivity main = (MainActivity) start();
        RecyclerView feed = main.findViewById(R.id.FavoritesList);
        waitFor("feed", () -> postsOf(feed).size() == 5);
        assertEquals("Soon unliked", status(row(feed, 1)));
        assertBackground(R.drawable.bg_unlike_button, row(feed, 1).findViewById(R.id.LikeBtn));
        row(feed, 1).findViewById(R.id.LikeBtn).performClick();
        // In the home feed, unliking removes the post from the list, so five posts become four.
        waitFor("unliked post leaves the feed", () -> postsOf(feed).size() == 4);
        assertFalse(single(gone).isLiked());
        // After the removal, the feed's rows match the own profile's order (note, place, YouTube,
        // photo), which sharedActions relies on.
        sharedActions(main, feed, friendId);
    }

    @Test
    public void aFailedPullToRefreshStopsTheSpinner() {
        newUser(newName("offline"), "Off Line");
        like(publish("Still here", null, null).getId());
        MainActivity main = (MainActivity) start();
        waitFor("feed", () -> postsOf(main.findViewById(R.id.FavoritesList)).size() == 1);
        ProfileActivity profile = openProfile(main);
        waitFor("own posts", () -> postsOf(profile.findViewById(R.id.FeedsList)).size() == 1);
        // Both lists are pulled while withoutNetwork is active, and each spinner must stop once
        // its request fails.
        withoutNetwork(() -> {
            for (SwipeRefreshLayout swipe : new SwipeRefreshLayout[]{main.findViewById(R.id.swipeFavorites), profile.findViewById(R.id.swipeFeeds)}) {
                pullToRefresh(swipe);
                waitFor("spinner stopped", () -> !swipe.isRefreshing());
            }
        });
    }

    @Test
    public void reboundRowsShowTheirOwnPostsMedia() {
        newUser(newName("media"), "Media Poster");
        // The clip is published first and the photo second, so the photo sits above the clip in
        // each list.
        like(publish("A clip", null, new TypedFile("video/mp4", video())).getId());
        like(publish("A photo from https://example.com/trip", null, image(0x22AA44)).getId());
        MainActivity main = (MainActivity) start();
        RecyclerView feed = main.findViewById(R.id.FavoritesList);
        waitFor("feed", () -> postsOf(feed).size() == 2);
        // A link in the status is shown with its host appended after a space.
        assertEquals("A photo from https://example.com/trip example.com", status(row(feed, 1)));
        // In the feed the clip is at row 2; in the profile rebindMedia's first call has already
        // added "Just words", so the clip is at row 3.
        rebindMedia(feed, main.findViewById(R.id.swipeFavorites), 2);
        ProfileActivity profile = openProfile(main);
        RecyclerView own = profile.findViewById(R.id.FeedsList);
        waitFor("own posts", () -> postsOf(own).size() == 3);
        rebindMedia(own, profile.findViewById(R.id.swipeFeeds), 3);
    }

    @Test
    public void anUnlikeOrDeleteAnsweredAfterItsRowWasReusedRemovesItsOwnPost() {
        newUser(newName("scroller"), "Long Scroller");
        for (int i = 1; i <= 10; i++) {
            like(publish("post " + i, null, null).getId());
        }
        MainActivity main = (MainActivity) start();
        RecyclerView feed = main.findViewById(R.id.FavoritesList);
        waitFor("feed", () -> postsOf(feed).size() == 10);
        row(feed, 1).findViewById(R.id.LikeBtn).performClick();
        feed.scrollBy(0, 20000);
        waitFor("unliked", () -> postsOf(feed).size() == 9);
        assertEquals("post 9", postsOf(feed).get(0).getFeedStatus());

        ProfileActivity profile = openProfile(main);
        RecyclerView own = profile.findViewById(R.id.FeedsList);
        waitFor("own posts", () -> postsOf(own).size() == 10);
        // Row 1 is the newest own post, post 10, which is the one deleted here.
        row(own, 1).findViewById(R.id.optionBtn).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.Delete, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        own.scrollBy(0, 20000);
        waitFor("deleted", () -> postsOf(own).size() == 9);
        assertEquals("post 9", postsOf(own).get(0).getFeedStatus());
    }

    @Test
    public void singlePostFromTheGalleryAndFromANotification() {
        int ownerId = newUser(newName("owner"), "Post Owner");
        PostsItem shot = publish("Gallery shot", null, image(0x5555DD));
        ProfileActivity profile = openProfile((MainActivity) start());
        RecyclerView gallery = profile.findViewById(R.id.GalleryList);
        // The only post carries an image, so the gallery holds exactly one entry, at row 1.
        waitFor("gallery", () -> ((UserGalleryPostsAdapter) gallery.getAdapter()).getUserFeeds().size() == 1);
        row(gallery, 1).performClick();
        SinglePostActivity post = shown((SinglePostActivity) follow(profile));
        View screen = post.getWindow().getDecorView();
        assertEquals("Gallery shot", status(screen));
        assertEquals("0", text(screen, R.id.LikesCounter));
        assertBackground(R.drawable.bg_like_button, post.findViewById(R.id.LikeBtn));
        waitImage(post.findViewById(R.id.imagePreview), 0x5555DD);
        // The post's file is fetched in the background; the check runs once M.filePath answers
        // something other than null.
        waitFor("download", () -> M.filePath(ctx(), shot.getFeedFile()) != null);
        assertEquals(M.getFilePath(ctx(), shot.getFeedFile()), M.filePath(ctx(), shot.getFeedFile()));

        // The screen restarts after a like, so the counter and the background are read from the
        // new instance that reopened() answers.
        post.findViewById(R.id.LikeBtn).performClick();
        post = reopened(post);
        assertEquals("1", text(post.getWindow().getDecorView(), R.id.LikesCounter));
        assertBackground(R.drawable.bg_unlike_button, post.findViewById(R.id.LikeBtn));
        post.findViewById(R.id.optionBtn).performClick();
        menu(R.id.Edit);
        ((EditText) post.findViewById(R.id.StatusWrapper)).setText("Gallery shot, edited");
        post.findViewById(R.id.SaveBtn).performClick();
        post = reopened(post);
        assertEquals("Gallery shot, edited", status(post.getWindow().getDecorView()));
        post.findViewById(R.id.ShareBtn).performClick();
        // The share chooser wraps the actual share intent in EXTRA_INTENT.
        Intent share = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Gallery shot, edited", share.getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        // the notification of a like carries FeedID and userID and opens the same post
        Robolectric.buildService(MainService.class).create();
        // The extras are sent as strings, even the numeric ids.
        ctx().sendBroadcast(new Intent("New_Like").putExtra("FeedID", "" + shot.getId())
                .putExtra("userID", "" + ownerId).putExtra("UserName", "fan").putExtra("UserImage", "none"));
        NotificationManager nm = (NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("notification", () -> shadowOf(nm).getAllNotifications().size() == 1);
        // The notification's content intent is taken from its pending intent and started as a new
        // activity.
        SinglePostActivity notified = shown(open(shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent)
                .getSavedIntent()));
        assertEquals("Gallery shot, edited", status(notified.getWindow().getDecorView()));
        assertBackground(R.drawable.bg_unlike_button, notified.findViewById(R.id.LikeBtn));

        // The delete runs from the first screen instance. It finishes that screen without starting
        // another activity and leaves the owner with no posts.
        post.findViewById(R.id.optionBtn).performClick();
        menu(R.id.Delete);
        confirm();
        waitFor("deleted", post::isFinishing);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(this.<List<PostsItem>>call(cb -> posts().getUserPosts(ownerId, 1, cb)).isEmpty());
    }

    @Test
    public void singlePostWithAFileAndALinkShowsAndEditsItsOwnStatus() {
        newUser(newName("linker"), "Link Poster");
        PostsItem linked = publish("Roses https://garden.example/roses", null, image(0x33AA33));
        // The screen is opened directly with the ids in FeedID and userID, the same extras the
        // notification carries.
        SinglePostActivity post = shown(open(new Intent(ctx(), SinglePostActivity.class)
                .putExtra("FeedID", linked.getId()).putExtra("userID", M.getID(ctx()))));
        // The displayed status has the link's host appended, but the edit box works on the stored
        // text. Appending " today" therefore stores the plain status plus " today", without the
        // host.
        assertEquals("Roses https://garden.example/roses garden.example", status(post.getWindow().getDecorView()));
        post.findViewById(R.id.optionBtn).performClick();
        menu(R.id.Edit);
        ((EditText) post.findViewById(R.id.StatusWrapper)).append(" today");
        post.findViewById(R.id.SaveBtn).performClick();
        reopened(post);
        assertEquals("Roses https://garden.example/roses today", single(linked.getId()).getFeedStatus());
    }

    @Test
    public void singlePostThatFailedToLoadIgnoresItsButtons() {
        newUser(newName("missing"), "Missing Post");
        // No post with id 987654 was made in this test, so the load answers with the server error
        // toast.
        SinglePostActivity post = open(new Intent(ctx(), SinglePostActivity.class).putExtra("FeedID", 987654).putExtra("userID", 1));
        waitFor("error", () -> ctx().getString(R.string.ServerError).equals(ShadowToast.getTextOfLatestToast()));
        // Each tap must be ignored, so afterwards no activity has been started.
        for (int button : new int[]{R.id.LikeBtn, R.id.CommentBtn, R.id.ShareBtn, R.id.optionBtn}) {
            post.findViewById(button).performClick();
        }
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    // ---- rules and branches ----

    @Test
    public void publishRefusesAnEmptyPostWantsALocationAndDropsARemovedFile() {
        int me = newUser(newName("careful"), "Careful Writer");
        PublishActivity pub = openPublish((MainActivity) start());
        // A post with no text and no file is refused with the publish_empty toast.
        pub.findViewById(R.id.publishBtn).performClick();
        assertEquals(pub.getString(R.string.publish_empty), ShadowToast.getTextOfLatestToast());
        // No last known location has been set, so the place button shows publish_no_location.
        pub.findViewById(R.id.publishPlaceBtn).performClick();
        assertEquals(pub.getString(R.string.publish_no_location), ShadowToast.getTextOfLatestToast());
        // Picking a file and then removing it hides the file layout, and the published post must
        // carry no file.
        pick(pub, R.id.publishImageBtn, png(0x112233));
        pub.findViewById(R.id.publishRemoveBtn).performClick();
        assertEquals(View.GONE, pub.findViewById(R.id.publishFileLayout).getVisibility());
        ((EditText) pub.findViewById(R.id.publishStatus)).setText("Words only");
        pub.findViewById(R.id.publishBtn).performClick();
        waitFor("published", pub::isFinishing);
        List<PostsItem> mine = call(cb -> posts().getUserPosts(me, 1, cb));
        assertEquals(1, mine.size());
        assertNull(mine.get(0).getFeedFile());
    }

    @Test
    public void emptyFeedAndOthersPostsMenus() {
        int otherId = newUser(newName("other"), "Other Person");
        publish("Their clip", null, new TypedFile("video/mp4", video()));
        publish("Their words", null, null);
        newUser(newName("plain"), "Plain User");
        RecyclerView feed = ((MainActivity) start()).findViewById(R.id.FavoritesList);
        // The plain user has no liked posts, so position 0 holds the NoPosts text instead of a
        // post.
        waitFor("empty feed", () -> feed.findViewHolderForAdapterPosition(0) != null && ctx().getString(R.string.NoPosts)
                .equals(text(feed.findViewHolderForAdapterPosition(0).itemView, R.id.empty)));

        RecyclerView theirs = open(new Intent(ctx(), ProfileActivity.class).putExtra("userID", otherId))
                .findViewById(R.id.FeedsList);
        // Row 1 is the newest post, "Their words", and row 2 is the clip. A text post of another
        // user offers only Report, while the clip offers Report and Share in that order.
        waitFor("their posts", () -> postsOf(theirs).size() == 2);
        row(theirs, 1).findViewById(R.id.optionBtn).performClick();
        assertMenu(R.id.Report);
        row(theirs, 2).findViewById(R.id.optionBtn).performClick();
        assertMenu(R.id.Report, R.id.Share);
    }

    // ---- the actions both post lists have ----

    /** A friend to mention, then as a new user: photo, YouTube, place and text posts; answers the friend's id. */
    private int postsForActions(String prefix) {
        // newUser is called twice: the tagged friend first, then the actor. The four posts below
        // are published as the actor, who was made last.
        String friend = newName("tagged");
        int friendId = newUser(friend, "Tagged Friend");
        newUser(newName(prefix), "Post Actor");
        // They are published in the order photo, YouTube, place, note, so newest first the rows
        // read note (1), place (2), YouTube (3), photo (4).
        publish("Sunset #holiday with @" + friend, null, image(0xEE7722));
        publish("Watch https://www.youtube.com/watch?v=" + YOUTUBE_ID, null, null);
        publish("Lunch", "Paris", null);
        publish("Note to self", null, null);
        return friendId;
    }

    /** Rows from the top: note, place, YouTube, photo. */
    private void sharedActions(Activity host, RecyclerView list, int friendId) {
        // Index 3 is the photo post, shown at row 4.
        String photo = postsOf(list).get(3).getFeedFile();
        waitImage(row(list, 4).findViewById(R.id.imagePreview), 0xEE7722);
        waitFor("download", () -> M.filePath(ctx(), photo) != null);
        assertEquals(M.getFilePath(ctx(), photo), M.filePath(ctx(), photo));
        TextView status = row(list, 4).findViewById(R.id.status);
        Spanned text = (Spanned) status.getText();
        // The status text must carry exactly one hashtag span, covering "#holiday".
        HashTag[] tags = text.getSpans(0, text.length(), HashTag.class);
        assertEquals("#holiday", text.subSequence(text.getSpanStart(tags[0]), text.getSpanEnd(tags[0])).toString());
        assertEquals(1, tags.length);
        // Mention spans are searched from the '@' onward; the single one found is clicked as if
        // the status view were tapped.
        Mention[] mentions = text.getSpans(text.toString().indexOf('@'), text.length(), Mention.class);
        assertEquals(1, mentions.length);
        mentions[0].onClick(status);
        waitFor("mention", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(friendId, started(ProfileActivity.class).getIntExtra("userID", 0));

        // 2100 ms of real time must pass so that this tap is not taken together with earlier ones
        // as a double tap, which would like the photo instead of opening it.
        long end = System.currentTimeMillis() + 2100;
        waitFor("double-tap window over", () -> System.currentTimeMillis() > end);
        row(list, 4).findViewById(R.id.imagePreview).performClick();
        FullScreenImageViewActivity full = open(started(FullScreenImageViewActivity.class));
        waitImage(full.findViewById(R.id.fullScreenImage), 0xEE7722);
        row(list, 4).findViewById(R.id.ShareBtn).performClick();
        Intent share = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        row(list, 4).findViewById(R.id.optionBtn).performClick();
        menu(R.id.Share);
        // Share in the menu of a file post copies AppConst.IMAGE_HOME_URL followed by the file
        // name to the clipboard.
        assertEquals(AppConst.IMAGE_HOME_URL + photo, clipboard(host));

        // The YouTube row starts the player with the id taken from the link, and the place row
        // starts the map screen with the place name.
        row(list, 3).findViewById(R.id.youtubePreview).performClick();
        assertEquals(YOUTUBE_ID, started(YoutubeVideoPlayer.class).getStringExtra("videoID"));
        row(list, 2).findViewById(R.id.placePreviewLayout).performClick();
        assertEquals("Paris", started(MapPreveiw.class).getStringExtra("place"));

        row(list, 1).findViewById(R.id.ShareBtn).performClick();
        share = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Note to self", share.getStringExtra(Intent.EXTRA_TEXT));
        // The note's id is kept before the delete, to confirm afterwards that the backend no
        // longer serves it.
        int note = postsOf(list).get(0).getId();
        row(list, 1).findViewById(R.id.optionBtn).performClick();
        menu(R.id.Edit);
        ((EditText) row(list, 1).findViewById(R.id.StatusWrapper)).setText("Note, edited");
        row(list, 1).findViewById(R.id.SaveBtn).performClick();
        waitFor("edited", () -> "Note, edited".equals(status(row(list, 1))));
        assertEquals("Note, edited", single(note).getFeedStatus());
        // Edit is opened a second time and the save button shows again; Cancel then closes the
        // edit without saving.
        row(list, 1).findViewById(R.id.optionBtn).performClick();
        menu(R.id.Edit);
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.SaveBtn).getVisibility());
        row(list, 1).findViewById(R.id.CancelBtn).performClick();
        row(list, 1).findViewById(R.id.optionBtn).performClick();
        menu(R.id.Delete);
        confirm();
        // The delete removes the note, so four posts become three and the place post moves up to
        // row 1.
        waitFor("deleted", () -> postsOf(list).size() == 3);
        assertEquals("Lunch", status(row(list, 1)));
        assertNull(this.<PostsItem>callOrNull(cb -> posts().getSinglePosts(note, 0, cb)));
    }

    /** Plays the clip in the last row and refreshes, then refreshes with a new text post on top. */
    private void rebindMedia(RecyclerView list, SwipeRefreshLayout swipe, int rows) {
        // The clip is played, then a refresh rebinds the rows; its row must show the play button
        // again.
        row(list, rows).findViewById(R.id.btnPlay).performClick();
        pullToRefresh(swipe);
        waitFor("refreshed", () -> !swipe.isRefreshing());
        assertEquals(View.VISIBLE, row(list, rows).findViewById(R.id.btnPlay).getVisibility());
        // The new text post is liked so it also appears in the home feed, and after the refresh
        // the list holds one more post.
        like(publish("Just words", null, null).getId());
        pullToRefresh(swipe);
        waitFor("new post", () -> postsOf(list).size() == rows + 1);
        // Index rows - 2 is a text post. With rows = 2 in the feed, the posts are "Just words",
        // photo, clip and index 0 is the new post. Its row, rows - 1, must hide the image and
        // video views even if its holder showed media before.
        assertNull(postsOf(list).get(rows - 2).getFeedFile());
        assertEquals(View.GONE, row(list, rows - 1).findViewById(R.id.imagePreview).getVisibility());
        assertEquals(View.GONE, row(list, rows - 1).findViewById(R.id.frameVideo).getVisibility());
    }

    // ---- helpers ----

    private static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    private static PostsAPI posts() {
        return APIService.createService(PostsAPI.class, M.getToken(ctx()), "http://x/Backend/");
    }

    /** Runs one call of the app's API as the signed-in user; answers its result, null when it failed. */
    @SuppressWarnings("unchecked")
    private <T> T callOrNull(Consumer<Callback<T>> request) {
        // answer() yields either the call's result or the RetrofitError it failed with; a failure
        // becomes null.
        Object result = answer(request);
        return result instanceof RetrofitError ? null : (T) result;
    }

    private PostsItem single(int feedID) {
        // The single post is read through the API as the signed-in user, so isLiked reflects that
        // user.
        return call(cb -> posts().getSinglePosts(feedID, 0, cb));
    }

    private void like(int feedID) {
        assertTrue(this.<ResponseModel>call(cb -> posts().LikePost(feedID, cb)).isDone());
    }

    private PostsItem publish(String status, String place, TypedFile file) {
        assertTrue(this.<ResponseModel>call(cb -> posts().publishPost(status, place, file, cb)).isDone());
        // The first entry of the user's page 1 is taken to be the post just published.
        return this.<List<PostsItem>>call(cb -> posts().getUserPosts(M.getID(ctx()), 1, cb)).get(0);
    }

    /** A 60x40 PNG of one colour. */
    private static File png(int rgb) {
        // Every pixel gets the same colour, so the centre pixel of the decoded image is the given
        // rgb.
        BufferedImage img = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 60 * 40; i++) {
            // Index i maps to column i % 60 and row i / 60: i = 61 is pixel (1, 1), and i = 2399
            // is the last pixel, (59, 39).
            img.setRGB(i % 60, i / 60, rgb);
        }
        // nanoTime in the name gives each picked file its own name, which pick() checks against
        // the shown file name.
        File file = new File(ctx().getCacheDir(), "pick" + System.nanoTime() + ".png");
        try {
            ImageIO.write(img, "png", file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file;
    }

    private static File video() {
        File file = new File(ctx().getCacheDir(), "clip" + System.nanoTime() + ".mp4");
        try {
            // The file holds a fixed twelve bytes; the tests only need a file with a video MIME
            // type to send.
            Files.write(file.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file;
    }

    private static TypedFile image(int rgb) {
        return new TypedFile("image/png", png(rgb));
    }

    /** The colour at the middle of the image view's bitmap, 0 when it holds none. */
    private static int centre(View view) {
        Bitmap b = ((ImageView) view).getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap() : null;
        // The mask drops the alpha byte so the value compares with the plain rgb constants:
        // 0xFF22AA44 becomes 0x22AA44.
        return b == null ? 0 : b.getPixel(b.getWidth() / 2, b.getHeight() / 2) & 0xFFFFFF;
    }

    private static void waitImage(View view, int rgb) {
        waitFor("image " + Integer.toHexString(rgb), () -> centre(view) == rgb);
    }

    private static void assertBackground(int drawable, View view) {
        // Constant states are compared because each getDrawable call returns a new Drawable
        // instance for the same resource.
        assertEquals(ctx().getDrawable(drawable).getConstantState(), view.getBackground().getConstantState());
    }

    /** The row at the adapter position, scrolled into view. */
    private static View row(RecyclerView list, int position) {
        // Unlike a plain lookup, this scrolls the position into view and idles so the row is laid
        // out, then fails at once if it is still absent.
        list.scrollToPosition(position);
        idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    private static List<PostsItem> postsOf(RecyclerView list) {
        // The profile list uses HomeListAdapter and the home feed uses FavoritesAdapter; any other
        // adapter fails with a cast exception.
        return list.getAdapter() instanceof HomeListAdapter ? ((HomeListAdapter) list.getAdapter()).getPosts()
                : ((FavoritesAdapter) list.getAdapter()).getPosts();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String status(View parent) {
        return text(parent, R.id.status);
    }

    private static Intent started(Object screenOrAction) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing started", next);
        // A Class argument is matched against the started component's class name; anything else is
        // matched against the intent's action.
        assertEquals(screenOrAction instanceof Class ? ((Class<?>) screenOrAction).getName() : screenOrAction,
                screenOrAction instanceof Class ? next.getComponent().getClassName() : next.getAction());
        return next;
    }

    private static void menu(int itemId) {
        // This picks through the menu's identifier action rather than the click listener, then
        // idles so the action's effects run.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    private static void assertMenu(int... itemIds) {
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // The popup must hold exactly these items, in this order.
        assertEquals(itemIds.length, menu.size());
        for (int i = 0; i < itemIds.length; i++) {
            assertEquals(itemIds[i], menu.getItem(i).getItemId());
        }
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String clipboard(Activity host) {
        ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        // This reads the text of the first item of the primary clip, which throws when nothing has
        // been copied.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private ProfileActivity openProfile(MainActivity main) {
        // The header name fills in asynchronously; waiting for it ensures the header click opens
        // the own profile.
        waitFor("header", () -> text(main.getWindow().getDecorView(), R.id.FullName).length() > 0);
        main.findViewById(R.id.UserImageLarge).performClick();
        return (ProfileActivity) follow(main);
    }

    private PublishActivity openPublish(MainActivity main) {
        main.findViewById(R.id.floatFavoriteButton).performClick();
        return (PublishActivity) follow(main);
    }

    private static SinglePostActivity shown(SinglePostActivity post) {
        // mPostsItem is set once the post has loaded, so a non-null value means the screen is
        // ready to read.
        waitFor("single post", () -> post.mPostsItem != null);
        return post;
    }

    /** The single post screen restarts itself after a like or an edit; answers the new one. */
    private SinglePostActivity reopened(SinglePostActivity post) {
        // The old instance finishes and starts a replacement; follow() answers that replacement,
        // which is then waited on until it has loaded.
        waitFor("restart", post::isFinishing);
        return shown((SinglePostActivity) follow(post));
    }

    /** Taps the image or video button and answers the chooser with the file. */
    private static void pick(PublishActivity pub, int button, File file) {
        pub.findViewById(button).performClick();
        // The chooser is read as a started-for-result entry to get the intent the result must
        // answer. started() then removes the same start from the application's queue.
        ShadowActivity.IntentForResult chooser = shadowOf(pub).getNextStartedActivityForResult();
        started(Intent.ACTION_CHOOSER);
        // Answering with a file URI stands in for picking that file in the chooser.
        shadowOf(pub).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(file.getName(), text(pub.getWindow().getDecorView(), R.id.publishFileName));
    }

    private void publishThroughScreen(MainActivity main, String status, File file, int button, boolean place) {
        PublishActivity pub = openPublish(main);
        ((EditText) pub.findViewById(R.id.publishStatus)).setText(status);
        if (file != null) {
            pick(pub, button, file);
        }
        if (place) {
            // The GPS last known location is set before the place button is tapped, and the shown
            // place name is expected to be "Paris".
            Location paris = new Location(LocationManager.GPS_PROVIDER);
            paris.setLatitude(48.85);
            paris.setLongitude(2.35);
            shadowOf((LocationManager) pub.getSystemService(Context.LOCATION_SERVICE))
                    .setLastKnownLocation(LocationManager.GPS_PROVIDER, paris);
            pub.findViewById(R.id.publishPlaceBtn).performClick();
            waitFor("place", () -> pub.findViewById(R.id.publishPlaceName).getVisibility() == View.VISIBLE);
            assertEquals("Paris", text(pub.getWindow().getDecorView(), R.id.publishPlaceName));
        }
        pub.findViewById(R.id.publishBtn).performClick();
        waitFor("published", pub::isFinishing);
        // The success toast is read only after the screen finishes, once the publish answer has
        // been handled.
        assertEquals("Post published", ShadowToast.getTextOfLatestToast());
    }

    /** Drags the list down from its top and lets go. */
    private static void pullToRefresh(SwipeRefreshLayout swipe) {
        // The drag goes down at y 20, moves every 30 px from 30 to 780 (26 moves), and lifts at
        // 800, with event times rising along with y.
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 30; y <= 800; y += 30) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 100, 800, 0));
        idle();
        // The spinner must have started from the drag alone, before its listener is triggered
        // below.
        assertTrue(swipe.isRefreshing());
        // Robolectric runs the spinner's animation but not the View.onAnimationEnd() the framework
        // calls at its end, which is where SwipeRefreshLayout calls its listener
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(swipe, "mCircleView"), "onAnimationEnd");
    }
}
