package com.garderio.socialapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garderio.socialapp.activities.MainActivity;
import com.garderio.socialapp.api.APIService;
import com.garderio.socialapp.api.AuthenticationAPI;
import com.garderio.socialapp.data.LoginModel;
import com.garderio.socialapp.data.RegisterModel;
import com.garderio.socialapp.helpers.M;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import backend.BackendServer;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/** Runs the app as its host would, against the backend replacement, for the tests and the start. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRunner {
    /**
     * One server is shared by every test class in this JVM. It is started on first use and never
     * stopped here.
     */
    private static BackendServer backend;
    private static final AtomicInteger users = new AtomicInteger();

    @BeforeClass
    public static void startBackend() {
        if (backend == null) {
            backend = BackendServer.start();
        }
        // This runs before every class, so the app is pointed at this backend even after another
        // class pointed it at its own server.
        backend.useForApp();
    }

    /**
     * Robolectric resets the framework's state between tests, not the support library's. The
     * snackbar manager would keep the last test's snackbar as current (its timeout went with the
     * looper), so a new snackbar waits behind it, held only weakly, and may be collected unseen.
     */
    @Before
    public void freshSnackbarManager() throws ReflectiveOperationException {
        // A rename of this support-library class or field makes every test fail during setup with
        // a reflective exception.
        Field manager = Class.forName("android.support.design.widget.SnackbarManager").getDeclaredField("sSnackbarManager");
        manager.setAccessible(true);
        manager.set(null, null);
    }

    /** Starts the launcher activity and follows the screens it opens. */
    protected Activity start() {
        // setup() runs the activity through create, start, resume and visible before following.
        return follow(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** The activity that the given one started last, or the given one when it started none. */
    protected Activity follow(Activity from) {
        idle();
        Activity shown = from;
        Intent next;
        // getNextStartedActivity removes each start it returns, so the loop ends once no activity
        // has started another. The idle inside the loop lets each opened screen post its own
        // start.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            shown = open(next);
            idle();
        }
        return shown;
    }

    @SuppressWarnings("unchecked")
    protected <T extends Activity> T open(Intent intent) {
        try {
            // The intent must name a component; an implicit intent fails here with a
            // NullPointerException.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    protected static void idle() {
        // The paused main looper's clock moves 50 ms ahead, running whatever falls due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper until the condition holds (answers from the backend arrive on it). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The 15-second deadline is real time. The sleep lets network threads progress between
        // looper runs.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and waiting goes on until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        // A last check, so a condition that became true right at the deadline still passes.
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** Runs the main looper for half a second, so that answers still on their way arrive. */
    protected static void answersArrive() {
        long end = System.currentTimeMillis() + 500;
        // The condition depends only on time, and 500 ms is well inside the 15-second limit, so
        // this never times out.
        waitFor("answers", () -> System.currentTimeMillis() > end);
    }

    /** Runs the steps with the network gone, so the app's API calls fail; then the backend answers again. */
    protected static void withoutNetwork(Runnable steps) {
        // Nothing normally listens on port 1 of the loopback address, so calls are refused quickly
        // instead of hanging. The finally block restores the backend even when the steps throw.
        System.setProperty("backend.url", "http://127.0.0.1:1/Backend/");
        try {
            steps.run();
        } finally {
            backend.useForApp();
        }
    }

    /** A user name no other test has taken. */
    protected static String newName(String prefix) {
        // For example, prefix "home", a nanoTime ending in 12345 and the third call give
        // "home123453". The counter separates names within one run.
        return prefix + System.nanoTime() % 100000 + users.incrementAndGet();
    }

    /** Runs one call of the app's API; answers its result, or the RetrofitError when it failed. */
    protected static <T> Object answer(Consumer<Callback<T>> request) {
        // A success with a null answer leaves this null, so it looks like no answer and waitFor
        // times out.
        AtomicReference<Object> result = new AtomicReference<>();
        request.accept(new Callback<T>() {
            @Override
            public void success(T answer, Response response) {
                result.set(answer);
            }

            @Override
            public void failure(RetrofitError error) {
                result.set(error);
            }
        });
        waitFor("answer", () -> result.get() != null);
        return result.get();
    }

    /** Runs one call of the app's API and answers its result; the test fails when the call failed. */
    @SuppressWarnings("unchecked")
    protected static <T> T call(Consumer<Callback<T>> request) {
        Object result = answer(request);
        assertFalse("call failed: " + result, result instanceof RetrofitError);
        // The cast is unchecked; the caller's expected type must match the API's answer type.
        return (T) result;
    }

    /** Registers a user through the app's AuthenticationAPI; the password is "secret1". */
    protected static void register(String userName, String fullName) {
        RegisterModel result = call(cb -> APIService.createService(AuthenticationAPI.class, "https://api-host.example/Backend/")
                .register(userName, userName + "@mail.example", "secret1", fullName, "Tester", "Main Street", cb));
        assertTrue("register " + userName, result.isDone());
    }

    /** Signs in through AuthenticationAPI and stores the token and id as LoginFragment does; returns the id. */
    protected static int signIn(String userName) {
        LoginModel login = call(cb -> APIService.createService(AuthenticationAPI.class, "https://api-host.example/Backend/")
                .login(userName, "secret1", cb));
        assertTrue("login " + userName, login.isSuccess());
        // The token and id are stored where the screens look for them, so a later start() opens
        // home instead of sign-in.
        M.setToken(login.getToken(), RuntimeEnvironment.getApplication());
        M.setID(login.getUserID(), RuntimeEnvironment.getApplication());
        return login.getUserID();
    }

    /** Registers and signs in a new user; returns its id. */
    protected static int newUser(String userName, String fullName) {
        register(userName, fullName);
        return signIn(userName);
    }

    /** The texts of the visible text views under the activity's window. */
    protected static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A hidden view is skipped with its whole subtree, visible children included.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text views add nothing; every other text is followed by a newline.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The backend replacement the app talks to (for its direct test helpers). */
    protected static BackendServer backend() {
        return backend;
    }
}
