/*
 * Checks that the launcher routes by the stored session. With no token, start() ends on the
 * sign-in screen; once newUser has signed in and stored a token and id, the same start() ends on
 * MainActivity.
 */
package com.garderio.socialapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.garderio.socialapp.activities.LoginRegisterActivity;
import com.garderio.socialapp.activities.MainActivity;
import com.garderio.socialapp.app.R;

import org.junit.Test;

public class LauncherTest extends AppRunner {

    @Test
    public void launcherShowsSignInWithoutTokenAndHomeWithOne() {
        Activity shown = start();
        assertTrue(shown instanceof LoginRegisterActivity);
        assertTrue(shown.findViewById(R.id.signInBtn).isShown());

        newUser(newName("home"), "Home Owner");
        Activity home = start();
        assertTrue(home instanceof MainActivity);
        TextView fullName = home.findViewById(R.id.FullName);
        // The drawer header is filled from a backend answer, so the test waits for it; "Tester" is
        // the job AppRunner.register sends.
        waitFor("drawer header", () -> fullName.getText().length() > 0);
        assertEquals("Home Owner", fullName.getText().toString());
        assertEquals("Tester", ((TextView) home.findViewById(R.id.UserJob)).getText().toString());
    }
}
