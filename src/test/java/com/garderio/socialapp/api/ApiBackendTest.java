/*
 * Tests the app's Retrofit API layer directly, without screens, against a BackendServer started
 * once for the class. Each call hands a Result callback to an API method, and await or ok runs the
 * main looper until the answer lands. signIn registers a user and checks both a refused and an
 * accepted login. The tests then use its token to reach protected calls, read a user back, and
 * upload a profile image that is fetched again over plain HTTP.
 */
package com.garderio.socialapp.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garderio.socialapp.data.LoginModel;
import com.garderio.socialapp.data.RegisterModel;
import com.garderio.socialapp.data.ResponseModel;
import com.garderio.socialapp.data.UsersItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import backend.BackendServer;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/** The app's API layer against the backend replacement: sign-in, the token, a multipart upload. */
@RunWith(RobolectricTestRunner.class)
public class ApiBackendTest {
    /**
     * The tests count on BackendServer.useForApp, called in startServer, to route the app's
     * requests to the local server whatever host this base names.
     */
    private static final String ANY_BASE = "https://api-host.example/Backend/";
    private static BackendServer server;

    @BeforeClass
    public static void startServer() {
        server = BackendServer.start().useForApp();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Callback that keeps the answer or the error; the result arrives on the main looper. */
    static class Result<T> implements Callback<T> {
        /**
         * Holds either the answer or the RetrofitError; null means nothing has arrived yet.
         */
        final AtomicReference<Object> value = new AtomicReference<>();

        public void success(T t, Response response) {
            value.set(t);
        }

        public void failure(RetrofitError error) {
            value.set(error);
        }

        /**
         * Gives up after 1000 rounds of idling the looper and sleeping 10 ms, about ten seconds,
         * and then fails with "no answer". Once set, the value stays, so later calls return at
         * once.
         */
        Object await() throws InterruptedException {
            for (int i = 0; i < 1000 && value.get() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertNotNull("no answer", value.get());
            return value.get();
        }

        @SuppressWarnings("unchecked")
        T ok() throws InterruptedException {
            Object v = await();
            if (v instanceof RetrofitError) {
                throw new AssertionError("call failed", (RetrofitError) v);
            }
            return (T) v;
        }
    }

    private LoginModel signIn(String user, String password) throws Exception {
        AuthenticationAPI auth = APIService.createService(AuthenticationAPI.class, ANY_BASE);
        Result<RegisterModel> reg = new Result<>();
        auth.register(user, user + "@mail.example", password, "Full " + user, "Tester", "Somewhere", reg);
        assertTrue(reg.ok().isDone());

        Result<LoginModel> wrong = new Result<>();
        auth.login(user, password + "x", wrong);
        // A wrong password still arrives as a success callback, with isSuccess false and a
        // message, so ok() returns it rather than throwing.
        assertFalse(wrong.ok().isSuccess());
        assertNotNull(wrong.ok().getMessage());

        Result<LoginModel> right = new Result<>();
        auth.login(user, password, right);
        assertTrue(right.ok().isSuccess());
        assertTrue(right.ok().getUserID() > 0);
        assertNotNull(right.ok().getToken());
        return right.ok();
    }

    @Test
    public void signInAndTokenReachTheServer() throws Exception {
        LoginModel login = signIn("tokenuser", "secret1");

        Result<List<UsersItem>> without = new Result<>();
        // With a null token the server refuses with 401, which Retrofit delivers to failure as a
        // RetrofitError carrying the response.
        APIService.createService(UsersAPI.class, null, ANY_BASE).getFriendsList(1, without);
        Object error = without.await();
        assertTrue(error instanceof RetrofitError);
        assertEquals(401, ((RetrofitError) error).getResponse().getStatus());

        Result<UsersItem> with = new Result<>();
        APIService.createService(UsersAPI.class, login.getToken(), ANY_BASE).getUserInfo(login.getUserID(), with);
        assertEquals("tokenuser", with.ok().getUserName());
        // isMine holds because the token's owner is asking about their own id.
        assertTrue(with.ok().isMine());
    }

    @Test
    public void uploadedProfileImageIsServed() throws Exception {
        LoginModel login = signIn("imageuser", "secret2");
        // The content only has to come back unchanged; it is compared byte for byte below.
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, 5};
        File file = File.createTempFile("avatar", ".jpg");
        Files.write(file.toPath(), bytes);

        UsersAPI users = APIService.createService(UsersAPI.class, login.getToken(), ANY_BASE);
        Result<ResponseModel> update = new Result<>();
        users.updateProfile("imageuser", "imageuser@mail.example", "", new TypedFile("image/jpg", file), null,
                "Image User", "Tester", "Somewhere", update);
        assertTrue(update.ok().isDone());

        Result<UsersItem> info = new Result<>();
        users.getUserInfo(login.getUserID(), info);
        // The name the server gave the stored image, used as the last path segment of the image
        // URL.
        String image = info.ok().getUserImage();
        assertNotNull(image);

        // The app's fixed image host reaches the server through the http proxy setting.
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.example/Backend/image/profile/" + image).openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }
}
