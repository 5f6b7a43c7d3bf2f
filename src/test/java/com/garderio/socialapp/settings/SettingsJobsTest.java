/*
 * Robolectric tests that drive the settings, feedback and disclaimer screens from the navigation
 * drawer, then check their effects in the conversation list, the messaging screen and the backend.
 * Each test builds its own users and messages through the AppRunner base class, starts the main
 * activity, and then waits for answers before asserting on views or on what the backend stored.
 * The private helpers at the end pick drawer items, tap preference rows by key, choose list
 * entries in the dialog that opens, and wait for RecyclerView rows to be bound. `info` and `chat`
 * read the token again on each call, so they act for whoever is signed in at that moment.
 */
package com.garderio.socialapp.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.garderio.socialapp.AppRunner;
import com.garderio.socialapp.activities.MainActivity;
import com.garderio.socialapp.activities.MessagingActivity;
import com.garderio.socialapp.activities.SettingsActivity;
import com.garderio.socialapp.api.APIService;
import com.garderio.socialapp.api.ChatAPI;
import com.garderio.socialapp.api.UsersAPI;
import com.garderio.socialapp.app.AppConst;
import com.garderio.socialapp.app.R;
import com.garderio.socialapp.data.ResponseModel;
import com.garderio.socialapp.data.UsersItem;
import com.garderio.socialapp.fragments.TabsFragment;
import com.garderio.socialapp.helpers.M;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Map;

import retrofit.mime.TypedFile;


/**
 * Every test creates users under fresh names, and reads the last stored rating rather than a fixed
 * index, so a backend holding data from earlier tests does not change the outcome.
 */
public class SettingsJobsTest extends AppRunner {

    @Test
    public void settingsScreenChangesWhatConversationsAndMessagesShow() {
        String setter = newName("setter");
        int me = newUser(setter, "Setting User");
        int palID = newUser(newName("pal"), "Pal Friend");
        TypedFile pic = new TypedFile("image/png", new File("src/main/res/drawable/user_image_holder.png"));
        // The token in use here belongs to the last user created, Pal, as the assertion on Pal's
        // image below shows; the empty strings and null go to the other profile fields.
        ResponseModel updated = call(cb -> APIService.createService(UsersAPI.class, M.getToken(RuntimeEnvironment.getApplication()),
                "http://api.example/Backend/").updateProfile("", "", "", pic, null, "", "", "", cb));
        assertTrue(updated.isDone() && info(palID).getUserImage() != null);
        // Pal sends a message with the picture attached to the setting user; the messaging screen
        // later shows this photo at position 0.
        ResponseModel hello = call(cb -> chat().addMessage("Hello from Pal", pic, 0, me, cb));
        assertTrue(hello.getMessage(), hello.isDone());
        signIn(setter);
        // Signed in as the setter, each pass registers another user and sends them "Hi", so the
        // conversation list grows past one screen.
        for (int i = 0; i < 9; i++) { // more conversations than the screen holds, to scroll the list
            int other = backend().registerUser(newName("other"), "secret1", "Other User");
            assertTrue(AppRunner.<ResponseModel>call(cb -> chat().addMessage("Hi", null, 0, other, cb)).isDone());
        }
        // Sent last, so the conversation with Pal is the most recent one and is expected at row 1.
        ResponseModel sent = call(cb -> chat().addMessage("See you at noon", null, 0, palID, cb));
        assertTrue(sent.getMessage(), sent.isDone());

        Activity home = start();
        PreferenceFragment screen = settings(home);
        choose(screen, AppConst.text_size_conversation_name_key, "Extra large");
        choose(screen, AppConst.text_color_conversation_name_key, "Red");
        choose(screen, AppConst.text_size_conversation_message_key, "Small");
        choose(screen, AppConst.text_color_conversation_message_key, "Blue");
        choose(screen, AppConst.text_size_message_key, "Large");
        choose(screen, AppConst.background_messages_key, "Light blue");
        // Each `click` toggles a checkbox preference from its default; the assertions below expect
        // the opposite behaviour for each key toggled here.
        click(screen, AppConst.avatar_conversation_visibility_key);
        click(screen, AppConst.ads_visibility_key);
        click(screen, AppConst.first_uppercase_key);
        click(screen, AppConst.hide_keyboard_key);
        click(screen, AppConst.avatar_toolbar_visibility_key);
        click(screen, AppConst.avatar_messages_visibility_key);
        click(screen, AppConst.fab_button_key);
        click(screen, AppConst.set_animation_y_key);
        assertEquals("Extra large", screen.findPreference(AppConst.text_size_conversation_name_key).getSummary());
        // Pressing the toolbar's home item is expected to finish the settings activity and return
        // to the main one.
        shadowOf(screen.getActivity()).clickMenuItem(android.R.id.home);
        assertTrue(screen.getActivity().isFinishing());

        drawer(home, R.id.ConversationsItem);
        RecyclerView conversations = home.findViewById(R.id.conversationsList);
        View row = row(conversations, 1);
        TextView name = row.findViewById(R.id.UserName);
        TextView last = row.findViewById(R.id.LastMessage);
        assertEquals("See you at noon", last.getText().toString());
        assertEquals(sp(20), name.getTextSize(), 0.01);
        assertEquals(Color.parseColor("#FF5252"), name.getCurrentTextColor());
        assertEquals(sp(12), last.getTextSize(), 0.01);
        assertEquals(Color.parseColor("#1E90FF"), last.getCurrentTextColor());
        assertEquals(View.GONE, row.findViewById(R.id.UserImage).getVisibility());
        // Row 0 is where the ad view is looked up, which is why the Pal conversation is read from
        // row 1.
        assertEquals(View.GONE, row(conversations, 0).findViewById(R.id.adView).getVisibility());

        row.performClick();
        MessagingActivity messages = (MessagingActivity) follow(home);
        RecyclerView list = messages.findViewById(R.id.listMessages);
        TextView body = row(list, 1).findViewById(R.id.message_text);
        // This photo is loaded the same way avatars are, so once it shows a PicassoDrawable, the
        // null avatars checked below are hidden rather than still loading.
        ImageView photo = row(list, 0).findViewById(R.id.imageFile); // Pal's photo: loaded as the avatars would be
        waitFor("recipient and photo", () -> "Pal Friend".equals(((TextView) messages.findViewById(R.id.toolbar_title)).getText().toString())
                && photo.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
        assertNull(((ImageView) messages.findViewById(R.id.toolbar_image)).getDrawable());
        assertNull(((ImageView) row(list, 0).findViewById(R.id.senderPicture)).getDrawable());
        assertEquals("See you at noon", body.getText().toString());
        assertEquals(sp(18), body.getTextSize(), 0.01);
        assertEquals(Color.parseColor("#E3F2FD"), ((ColorDrawable) list.getBackground()).getColor());
        EditText box = messages.findViewById(R.id.MessageWrapper);
        // With the first-uppercase option toggled, the cap-sentences bit must be clear in the
        // input type; masking tests that one flag and ignores the others.
        assertEquals(0, box.getInputType() & InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        InputMethodManager keyboard = (InputMethodManager) messages.getSystemService(Context.INPUT_METHOD_SERVICE);
        box.requestFocus();
        keyboard.showSoftInput(box, 0);
        // Losing focus is what should hide the keyboard once the hide-keyboard option is on, so
        // the keyboard is shown first and then focus is cleared.
        box.clearFocus();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        // A scroll of 150 pixels binds the rows that come into view; with the Y animation turned
        // off, the last child keeps a translation of 0.
        conversations.scrollBy(0, 150); // binds the rows coming into view: no Y animation on them
        assertEquals(0, conversations.getChildAt(conversations.getChildCount() - 1).getTranslationY(), 0);
        conversations.scrollBy(0, 150);
        idle();
        // The list must really have moved past its first item, or the floating button check below
        // would prove nothing.
        assertTrue(((LinearLayoutManager) conversations.getLayoutManager()).findFirstVisibleItemPosition() > 0);
        assertEquals(0, home.findViewById(R.id.floatNewConversationButton).getTranslationY(), 0);
    }

    @Test
    public void appearOnlineSettingDecidesTheStatusTheBackendHolds() {
        int me = newUser(newName("status"), "Status User");
        // Toggling the status preference only shows up after the main activity starts again, so
        // each toggle is followed by a new `start`.
        click(settings(start()), AppConst.change_status);
        Activity again = start();
        // The backend is polled until it holds the expected status, because the status is reported
        // asynchronously.
        waitFor("offline", () -> "offline".equals(info(me).getUserStatus()));

        click(settings(again), AppConst.change_status);
        start();
        waitFor("online again", () -> "online".equals(info(me).getUserStatus()));
    }

    @Test
    public void feedbackIsSentWithTheRatingAndStored() {
        String name = newName("rater");
        newUser(name, "Happy Rater");
        Activity home = start();
        drawer(home, R.id.FeedBackItem);
        TextInputLayout user = home.findViewById(R.id.UserNameWrapper);
        // The user name field is filled once the backend answers, so the test waits for it before
        // reading it.
        waitFor("user name", () -> user.getEditText().length() > 0);
        assertEquals(name, user.getEditText().getText().toString());

        ((RatingBar) home.findViewById(R.id.ratingBar)).setRating(4);
        EditText message = ((TextInputLayout) home.findViewById(R.id.CommentWrapper)).getEditText();
        message.setText("Great app, thanks!");
        home.findViewById(R.id.submitBtn).performClick();
        // The comment field is cleared only when the answer arrives, so an empty field marks the
        // moment the toast and the stored rating can be checked.
        waitFor("answer", () -> message.length() == 0);

        // The rating shows as 4.0 because the rating bar's value is a float.
        assertEquals("Thank you for your feedback (4.0/5), Happy Rater", ShadowToast.getTextOfLatestToast());
        List<Map<String, Object>> ratings = backend().ratings();
        // The last entry is this test's rating, since earlier entries may come from other runs.
        Map<String, Object> stored = ratings.get(ratings.size() - 1);
        assertEquals(name, stored.get("UserName"));
        assertEquals(4.0, (Double) stored.get("Rating"), 0);
        assertEquals("Great app, thanks!", stored.get("Message"));
    }

    @Test
    public void feedbackOfFiveCharactersOrFewerIsNotSent() {
        newUser(newName("short"), "Short Writer");
        Activity home = start();
        drawer(home, R.id.FeedBackItem);
        TextInputLayout user = home.findViewById(R.id.UserNameWrapper);
        waitFor("user name", () -> user.getEditText().length() > 0);
        int before = backend().ratings().size();

        TextInputLayout message = home.findViewById(R.id.CommentWrapper);
        // The text is "Nice!", five characters, padded with spaces to eight; it must still be
        // rejected, so the length check must leave out the surrounding spaces.
        message.getEditText().setText(" Nice!  ");
        home.findViewById(R.id.submitBtn).performClick();
        idle();
        assertEquals("Message is too short", String.valueOf(message.getError()));
        // The submit button stays visible and the rating count stays the same, which shows that
        // nothing was sent.
        assertTrue(home.findViewById(R.id.submitBtn).isShown());
        assertEquals(before, backend().ratings().size());
    }

    @Test
    public void disclaimerShowsTheTermsAndTheCachedCopyOffline() {
        newUser(newName("reader"), "Terms Reader");
        Activity home = start();
        drawer(home, R.id.DisclaimerItem);
        TextView terms = home.findViewById(R.id.disclaimer);
        waitFor("terms", () -> terms.getText().toString().startsWith("Terms of use"));
        assertTrue(terms.getText().toString().contains("treat other members with respect."));
        // The terms arrive as HTML and must be shown as rendered text, with no raw tags left in
        // it.
        assertFalse(terms.getText().toString().contains("<p>"));

        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes `M.isNetworkAvailable` report false, so the second
        // disclaimer screen has to use the copy kept from the first load.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity offline = start();
        assertFalse(M.isNetworkAvailable(offline));
        drawer(offline, R.id.DisclaimerItem);
        assertEquals(terms.getText().toString(), ((TextView) offline.findViewById(R.id.disclaimer)).getText().toString());
    }

    @Test
    public void leavingFeedbackOrTermsBeforeAFailedAnswerKeepsTheAppRunning() {
        newUser(newName("leaver"), "Early Leaver");
        MainActivity home = (MainActivity) start();
        drawer(home, R.id.FeedBackItem);
        TextInputLayout user = home.findViewById(R.id.UserNameWrapper);
        waitFor("user name", () -> user.getEditText().length() > 0);
        ((TextInputLayout) home.findViewById(R.id.CommentWrapper)).getEditText().setText("Sent while offline");
        // Inside this block requests fail; each screen is left before `answersArrive` delivers the
        // failed answer, so callbacks reach fragments that are no longer shown.
        withoutNetwork(() -> {
            home.findViewById(R.id.submitBtn).performClick();
            leaveTo(home, R.id.HomeItem);
            answersArrive();
            // The same leave-then-fail sequence is run for the feedback screen and then for the
            // terms screen.
            for (int item : new int[]{R.id.FeedBackItem, R.id.DisclaimerItem}) {
                leaveTo(home, item);
                leaveTo(home, R.id.HomeItem);
                answersArrive();
            }
        });
        // The home tabs must still be the shown fragment, which means no late callback replaced it
        // or crashed the activity.
        assertEquals(TabsFragment.class, home.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the terms' progress dialog
    }

    // ---- helpers ----

    /** Picks the drawer item and answers the screen shown then. */
    private Activity drawer(Activity home, int item) {
        ((NavigationView) home.findViewById(R.id.drawerNav)).getMenu().performIdentifierAction(item, 0);
        return follow(home);
    }

    /** Picks the drawer item and lets the screen change at once, before any answer arrives. */
    private static void leaveTo(MainActivity home, int item) {
        ((NavigationView) home.findViewById(R.id.drawerNav)).getMenu().performIdentifierAction(item, 0);
        // Running the pending transactions swaps the fragment at once, so it is already gone when
        // the answers arrive.
        home.getSupportFragmentManager().executePendingTransactions();
    }

    /** Opens the settings screen from the drawer; answers its preference list. */
    private PreferenceFragment settings(Activity home) {
        SettingsActivity settings = (SettingsActivity) drawer(home, R.id.SettingsItem);
        // The settings activity is expected to host its PreferenceFragment in the settings
        // container.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settingsContainer);
    }

    /** Taps the preference's row in the settings list. */
    private static void click(PreferenceFragment screen, String key) {
        ListView rows = screen.getListView();
        // The adapter can hold items that are not preferences, and these are skipped; the row is
        // clicked by its position, which is also passed as the id.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object pref = rows.getAdapter().getItem(i);
            if (pref instanceof android.preference.Preference && key.equals(((android.preference.Preference) pref).getKey())) {
                rows.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // A key with no row fails the test at once instead of silently doing nothing.
        throw new AssertionError("no preference " + key);
    }

    /** Taps a list preference and the given entry in its dialog. */
    private static void choose(PreferenceFragment screen, String key, String entry) {
        click(screen, key);
        ListPreference pref = (ListPreference) screen.findPreference(key);
        // The index is the entry's place in the dialog's list; for entries "Small", "Large",
        // choosing "Large" gives 1.
        int index = java.util.Arrays.asList(pref.getEntries()).indexOf(entry);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        idle();
    }

    private static View row(RecyclerView list, int position) {
        // `findViewHolderForAdapterPosition` returns null until the row is laid out, so the helper
        // waits before reading the view.
        waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static float sp(float value) {
        // Converts sp to pixels using the scaled density; with a scaled density of 2, `sp(20)`
        // gives 40, the size a 20sp text setting should produce.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value,
                RuntimeEnvironment.getApplication().getResources().getDisplayMetrics());
    }

    private static UsersItem info(int userID) {
        // Fetches the user's profile with the current token; the tests read the image and status
        // fields from it.
        return call(cb -> APIService.createService(UsersAPI.class, M.getToken(RuntimeEnvironment.getApplication()),
                "http://api.example/Backend/").getUserInfo(userID, cb));
    }

    private static ChatAPI chat() {
        // A new service is built on each call, so requests go out under whichever token is current
        // at that time.
        return APIService.createService(ChatAPI.class, M.getToken(RuntimeEnvironment.getApplication()), "http://api.example/Backend/");
    }
}
