/*
 * Drives the sign-in, sign-up, reset, sign-out and deactivate flows through the app's widgets
 * against the backend. Each test checks what the screens show (field errors, toasts, dialog text)
 * and what the backend then holds. Accounts come from AppRunner's register and newUser, with
 * newName keeping them unique, and start and follow move between activities as launched. The token
 * and id stored through M tell signed-in from signed-out, and info reads a user back with a given
 * token. The helpers find a fragment's view and its wrapped fields, since both tabs reuse ids.
 */
package com.garderio.socialapp.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.garderio.socialapp.AppRunner;
import com.garderio.socialapp.activities.LoginRegisterActivity;
import com.garderio.socialapp.activities.MainActivity;
import com.garderio.socialapp.activities.ProfileActivity;
import com.garderio.socialapp.api.APIService;
import com.garderio.socialapp.api.UsersAPI;
import com.garderio.socialapp.app.R;
import com.garderio.socialapp.data.UsersItem;
import com.garderio.socialapp.fragments.LoginFragment;
import com.garderio.socialapp.fragments.RegisterFragment;
import com.garderio.socialapp.fragments.UserInfoFragment;
import com.garderio.socialapp.helpers.M;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;



public class AuthJobsTest extends AppRunner {

    @Test
    public void signInStoresSessionAndShowsHome() {
        String name = newName("signin");
        register(name, "Sign Inner");
        Activity login = start();
        assertTrue(login instanceof LoginRegisterActivity);

        Activity home = signInWithForm(login, name, "secret1");
        assertTrue(home instanceof MainActivity);
        // Reading the user back with the stored token and id proves that both belong to the
        // account just signed in.
        assertEquals(name, info(M.getToken(home), M.getID(home)).getUserName());
        TextView fullName = home.findViewById(R.id.FullName);
        // The drawer header is filled from a backend answer after the screen opens, so the test
        // waits before comparing.
        waitFor("drawer header", () -> fullName.getText().length() > 0);
        assertEquals("Sign Inner", fullName.getText().toString());
        assertEquals("Tester", ((TextView) home.findViewById(R.id.UserJob)).getText().toString());
    }

    @Test
    public void signInChecksFieldsAndShowsRefusal() {
        String name = newName("refused");
        register(name, "Refused User");
        Activity login = start();
        View form = page(login, LoginFragment.class);

        form.findViewById(R.id.signInBtn).performClick();
        assertEquals("Enter a valid Username", error(form, R.id.usernameWrapper));
        // A username padded with spaces is refused the same way.
        field(form, R.id.usernameWrapper).setText(" abcd ");
        form.findViewById(R.id.signInBtn).performClick();
        assertEquals("Enter a valid Username", error(form, R.id.usernameWrapper));
        field(form, R.id.usernameWrapper).setText(name);
        field(form, R.id.passwordWrapper).setText("abcd");
        form.findViewById(R.id.signInBtn).performClick();
        assertEquals("Invalid Password", error(form, R.id.passwordWrapper));
        // Each refusal so far came from the form itself; the backend's refusal toast has not
        // appeared.
        assertNull(ShadowToast.getLatestToast());

        field(form, R.id.passwordWrapper).setText("wrong-secret");
        form.findViewById(R.id.signInBtn).performClick();
        // This password passes the form's checks, so the backend answers, and its refusal shows as
        // a toast.
        waitFor("refusal", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
        assertTrue(form.findViewById(R.id.signInBtn).isShown());
        // The refusal leaves no session stored and starts no other activity.
        assertNull(M.getToken(login));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void resetPasswordShowsBackendAnswer() {
        String name = newName("reset");
        register(name, "Reset User");
        Activity login = start();
        // resetPassword returns once the activity's texts contain the email, so the full message
        // can be checked right away.
        assertTrue(texts(resetPassword(login, name + "@mail.example"))
                .contains("Instructions to reset your password were sent to " + name + "@mail.example"));
    }

    @Test
    public void resetPasswordRefusesUnknownEmail() {
        Activity login = start();
        String email = newName("nobody") + "@mail.example";
        // An email no one registered gets the backend's refusal, found on screen the same way as
        // the success message.
        assertTrue(texts(resetPassword(login, email)).contains("No account is registered with " + email));
    }

    @Test
    public void registerSendsEveryFieldAndAccountSignsIn() {
        String name = newName("newbie");
        Activity login = start();
        View form = registerForm(login);
        // fillRegisterForm walks every step and leaves the address filled; pressing sign up sends
        // it all.
        fillRegisterForm(form, name, name + "@mail.example", "Newbie Person", "Baker", "Elm Road 7");
        form.findViewById(R.id.signUpBtn).performClick();
        waitFor("register answer", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Account " + name + " created, you can sign in now", ShadowToast.getTextOfLatestToast());
        // On success the sign-in screen finishes, and the next screen follow opens is again
        // LoginRegisterActivity. There the new account signs in with the pass123 that
        // fillRegisterForm uses.
        assertTrue(login.isFinishing());

        Activity again = follow(login);
        assertTrue(again instanceof LoginRegisterActivity);
        Activity home = signInWithForm(again, name, "pass123");
        assertTrue(home instanceof MainActivity);
        // Each field typed into the form is read back from the backend with the new session.
        UsersItem me = info(M.getToken(home), M.getID(home));
        assertEquals(name, me.getUserName());
        assertEquals(name + "@mail.example", me.getUserEmail());
        assertEquals("Newbie Person", me.getFullName());
        assertEquals("Baker", me.getUserJob());
        assertEquals("Elm Road 7", me.getUserAddress());
    }

    @Test
    public void registerRefusesTakenNameAndChecksFields() {
        String taken = newName("taken");
        register(taken, "First Owner");
        Activity login = start();
        View form = registerForm(login);

        // Each Next button checks its own field and reveals the next step only when it passes.
        // Here a four-letter name is too short, so the email step stays hidden.
        field(form, R.id.usernameWrapper).setText("abcd");
        form.findViewById(R.id.NextBtnUsername).performClick();
        assertEquals(login.getString(R.string.username_is_short), error(form, R.id.usernameWrapper));
        assertFalse(form.findViewById(R.id.EmailWrapper).isShown());
        // A taken name passes this local step; the refusal comes later, from the backend.
        field(form, R.id.usernameWrapper).setText(taken);
        form.findViewById(R.id.NextBtnUsername).performClick();
        field(form, R.id.EmailWrapper).setText("a@b.c");
        form.findViewById(R.id.NextBtnUserEmail).performClick();
        assertEquals(login.getString(R.string.invalid_email), error(form, R.id.EmailWrapper));
        field(form, R.id.EmailWrapper).setText(taken + "@other.example");
        form.findViewById(R.id.NextBtnUserEmail).performClick();
        // "abc12 " is refused as too short, while the seven-character pass123 below passes.
        field(form, R.id.passwordWrapper).setText("abc12 ");
        form.findViewById(R.id.NextBtnPassword).performClick();
        assertEquals(login.getString(R.string.password_is_short), error(form, R.id.passwordWrapper));
        field(form, R.id.passwordWrapper).setText("pass123");
        form.findViewById(R.id.NextBtnPassword).performClick();
        field(form, R.id.passwordConfirmWrapper).setText("pass124");
        form.findViewById(R.id.NextBtnConfirmPassword).performClick();
        assertEquals(login.getString(R.string.Passwords_does_not_much), error(form, R.id.passwordConfirmWrapper));
        // A mismatched confirmation keeps the full-name step hidden.
        assertFalse(form.findViewById(R.id.FullNameWrapper).isShown());
        field(form, R.id.passwordConfirmWrapper).setText("pass123");
        form.findViewById(R.id.NextBtnConfirmPassword).performClick();
        // Pressing Next on an empty field gives that field's error; the same happens for the job
        // and, on sign up, for the address.
        form.findViewById(R.id.NextBtnFullName).performClick();
        assertEquals(login.getString(R.string.fullname_is_short), error(form, R.id.FullNameWrapper));
        field(form, R.id.FullNameWrapper).setText("Second Owner");
        form.findViewById(R.id.NextBtnFullName).performClick();
        form.findViewById(R.id.NextBtnUserJob).performClick();
        assertEquals(login.getString(R.string.enter_a_job), error(form, R.id.UserJobWrapper));
        field(form, R.id.UserJobWrapper).setText("Cook");
        form.findViewById(R.id.NextBtnUserJob).performClick();
        form.findViewById(R.id.signUpBtn).performClick();
        assertEquals(login.getString(R.string.enter_an_address), error(form, R.id.addressWrapper));
        // After a looper pass there is still no toast, so the address error stopped the form
        // before any request.
        idle();
        assertNull(ShadowToast.getLatestToast());

        field(form, R.id.addressWrapper).setText("Oak Lane 2");
        form.findViewById(R.id.signUpBtn).performClick();
        waitFor("register refusal", () -> ShadowToast.getLatestToast() != null);
        // With every field valid, the backend refuses the taken name, and the screen stays open
        // with the sign-up button shown.
        assertEquals("The user name " + taken + " is taken", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertTrue(form.findViewById(R.id.signUpBtn).isShown());
    }

    @Test
    public void answersAfterTheScreenTurnedLeaveTheTurnedScreenWorking() {
        String name = newName("turner"), newbie = newName("newbie");
        register(name, "Screen Turner");
        // Built directly, so that the test holds the controller and can recreate the activity.
        ActivityController<LoginRegisterActivity> screen = Robolectric.buildActivity(LoginRegisterActivity.class).setup();
        View form = page(screen.get(), LoginFragment.class);
        field(form, R.id.usernameWrapper).setText(name);
        field(form, R.id.passwordWrapper).setText("secret1");
        form.findViewById(R.id.signInBtn).performClick();
        screen.recreate(); // the device turns while the answer is under way
        // The sign-in answer arrives after the recreate. The test then checks that the recreated
        // screen still works, not what that answer did.
        answersArrive();
        View signUp = registerForm(screen.get());
        fillRegisterForm(signUp, newbie, newbie + "@mail.example", "New Turner", "Baker", "Elm Road 7");
        signUp.findViewById(R.id.signUpBtn).performClick();
        // The register answer also arrives after a recreate; signing in as newbie afterwards shows
        // that the account was still created.
        screen.recreate();
        answersArrive();
        assertTrue(signInWithForm(screen.get(), newbie, "pass123") instanceof MainActivity);
    }

    @Test
    public void signOutGoesOfflineAndStaysSignedOut() {
        int id = newUser(newName("leaver"), "Leaving User");
        String token = M.getToken(RuntimeEnvironment.getApplication());
        Activity home = start();
        assertTrue(home instanceof MainActivity);
        TextView fullName = home.findViewById(R.id.FullName);
        waitFor("drawer header", () -> fullName.getText().length() > 0);
        // While the user is signed in, the backend reports them online.
        assertEquals("online", info(token, id).getUserStatus());

        ((NavigationView) home.findViewById(R.id.drawerNav)).getMenu().performIdentifierAction(R.id.SignOutItem, 0);
        // The sign-in screen is opened at once: the session must be gone by then, or LoginFragment sends the user back home.
        assertNull(M.getToken(home));
        // Following from home lands on the sign-in screen, with the stored token and id cleared
        // and the id reset to 0.
        Activity shown = follow(home);
        assertTrue(shown instanceof LoginRegisterActivity);
        assertTrue(shown.findViewById(R.id.signInBtn).isShown());
        assertNull(M.getToken(shown));
        assertEquals(0, M.getID(shown));
        // The offline status reaches the backend after the screen changes, so it is polled, using
        // the token saved before sign-out.
        waitFor("offline status", () -> "offline".equals(info(token, id).getUserStatus()));

        // A fresh launch with no stored session goes to sign-in again.
        assertTrue(start() instanceof LoginRegisterActivity);
    }

    @Test
    public void deactivateFromOwnProfileSignsOutForGood() {
        String name = newName("gone");
        newUser(name, "Gone User");
        Activity home = start();
        ((NavigationView) home.findViewById(R.id.drawerNav)).getMenu().performIdentifierAction(R.id.ProfileItem, 0);
        Activity preview = follow(home);
        // The preview's buttons show once it has loaded the user; SeeBtn then opens the full
        // ProfileActivity.
        waitFor("profile preview", () -> preview.findViewById(R.id.buttonsLayout).isShown());
        preview.findViewById(R.id.SeeBtn).performClick();
        Activity profile = follow(preview);
        assertTrue(profile instanceof ProfileActivity);
        View info = page(profile, UserInfoFragment.class);
        // Waits until the profile has loaded the signed-in user's own name.
        waitFor("own profile", () -> name.equals(((TextView) info.findViewById(R.id.UserName)).getText().toString()));

        info.findViewById(R.id.optionBtn).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Robolectric's shadow hands out the popup's listener, so the test picks the deactivate
        // item without drawing the menu.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.deactivate));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming deactivation clears the stored token once the backend has answered.
        waitFor("signed out", () -> M.getToken(profile) == null);

        Activity login = follow(profile);
        assertTrue(login instanceof LoginRegisterActivity);
        // Clears older toasts, so the wait below can only end on the answer to this sign-in.
        ShadowToast.reset();
        View form = page(login, LoginFragment.class);
        field(form, R.id.usernameWrapper).setText(name);
        field(form, R.id.passwordWrapper).setText("secret1");
        form.findViewById(R.id.signInBtn).performClick();
        waitFor("refusal", () -> ShadowToast.getLatestToast() != null);
        // The deactivated account is refused with its own message, and no session is stored.
        assertEquals("This account has been deactivated", ShadowToast.getTextOfLatestToast());
        assertNull(M.getToken(login));
    }

    /** Fills the sign-in form, presses the button and follows to the screen that opens. */
    private Activity signInWithForm(Activity login, String userName, String password) {
        View form = page(login, LoginFragment.class);
        field(form, R.id.usernameWrapper).setText(userName);
        field(form, R.id.passwordWrapper).setText(password);
        form.findViewById(R.id.signInBtn).performClick();
        // Waits for the stored token, which is set when the backend accepts the login. It then
        // checks that the sign-in screen is finishing before following it.
        waitFor("sign in", () -> M.getToken(login) != null);
        assertTrue(login.isFinishing());
        return follow(login);
    }

    /** Switches to the sign-up tab and answers its form. */
    private View registerForm(Activity login) {
        ((TabLayout) login.findViewById(R.id.loginRegisterTabs)).getTabAt(1).select();
        // Lets the tab switch settle, so the sign-up fragment is in the fragment manager before
        // page looks for it.
        idle();
        return page(login, RegisterFragment.class);
    }

    private void fillRegisterForm(View form, String name, String email, String fullName, String job, String address) {
        // Pairs of field wrapper and Next button, in the order the form reveals them. The values
        // below line up by index, with pass123 as both password and confirmation.
        int[][] steps = {{R.id.usernameWrapper, R.id.NextBtnUsername}, {R.id.EmailWrapper, R.id.NextBtnUserEmail},
                {R.id.passwordWrapper, R.id.NextBtnPassword}, {R.id.passwordConfirmWrapper, R.id.NextBtnConfirmPassword},
                {R.id.FullNameWrapper, R.id.NextBtnFullName}, {R.id.UserJobWrapper, R.id.NextBtnUserJob}};
        String[] values = {name, email, "pass123", "pass123", fullName, job};
        for (int i = 0; i < steps.length; i++) {
            // Fails at the first step that the previous Next did not reveal.
            assertTrue(form.findViewById(steps[i][0]).isShown());
            field(form, steps[i][0]).setText(values[i]);
            form.findViewById(steps[i][1]).performClick();
        }
        // The address is filled, but sign up is not pressed; callers do that.
        field(form, R.id.addressWrapper).setText(address);
    }

    /** Opens the forgot-password dialog, enters the email, presses Reset; answers the activity once the reply shows. */
    private Activity resetPassword(Activity login, String email) {
        page(login, LoginFragment.class).findViewById(R.id.forgotBtn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's input is found as the first EditText in its view tree.
        EditText input = firstEditText(dialog.getWindow().getDecorView());
        input.setText(email);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both reset answers name the email, so its appearance on screen marks the reply's
        // arrival.
        waitFor("reset answer", () -> texts(login).contains(email));
        return login;
    }

    /**
     * Depth-first search; returns null when the tree holds no EditText.
     */
    private static EditText firstEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The view of the activity's fragment of the given type (both tabs share view ids). */
    private static View page(Activity activity, Class<? extends Fragment> type) {
        // Returns the view of the first attached fragment of the type, and throws an
        // AssertionError when none is attached.
        for (Fragment f : ((AppCompatActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static EditText field(View form, int wrapperId) {
        return ((TextInputLayout) form.findViewById(wrapperId)).getEditText();
    }

    private static String error(View form, int wrapperId) {
        CharSequence error = ((TextInputLayout) form.findViewById(wrapperId)).getError();
        // null when the wrapper shows no error.
        return error == null ? null : error.toString();
    }

    /** The user as the backend answers it to the given token's holder. */
    private static UsersItem info(String token, int userID) {
        // Uses whatever token is passed, so it still reads a user after the app has dropped its
        // own session.
        return call(cb -> APIService.createService(UsersAPI.class, token, "http://api-host.example/Backend/")
                .getUserInfo(userID, cb));
    }
}
