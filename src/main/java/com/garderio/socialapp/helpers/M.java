package com.garderio.socialapp.helpers;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garderio.socialapp.app.AppConst;
import com.garderio.socialapp.app.R;
import com.garderio.socialapp.data.PostsItem;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Static helpers shared by every screen: toasts, the progress dialog, the stored session
 * (token and user id in the private "lumen" prefs), the file cache and notifications.
 */
public class M {

    /**
     * The session is read from this file, so renaming it signs every user out.
     */
    private static final String PREFS_NAME = "lumen";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_ID = "userID";
    /**
     * On Android O and later, a channel's settings belong to the user once it is created. A new id
     * creates a separate channel.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "lumen_notifications";

    /**
     * Static, so only one progress dialog exists app-wide. It holds its activity until hideDialog
     * runs.
     */
    private static ProgressDialog mDialog;
    // notifications waiting for their large icon, by id; cancel drops them
    private static final SparseArray<Object> pendingNotifications = new SparseArray<>();

    private M() {
    }

    /**
     * Shows a short toast. A null context (a callback after the fragment was detached) or a null
     * message (e.g. RetrofitError.getMessage()) shows nothing.
     */
    public static void Toast(Context context, String message) {
        if (context == null || message == null)
            return;
        android.widget.Toast.makeText(context, message, android.widget.Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a Snackbar with the message on the given view.
     */
    public static void T(View view, String message) {
        if (view == null || message == null)
            return;
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Debug level, under the app tag.
     */
    public static void L(String message) {
        Log.d(AppConst.TAG, message);
    }

    /**
     * True on API 21 (Lollipop) and later.
     */
    public static boolean isAndroid5() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static SharedPreferences getSharedPref(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor editSharedPref(Context context) {
        return getSharedPref(context).edit();
    }

    /**
     * The stored auth token, or null when signed out.
     */
    public static String getToken(Context context) {
        return getSharedPref(context).getString(KEY_TOKEN, null);
    }

    public static void setToken(String token, Context context) {
        // commit writes to disk before returning and blocks the calling thread while it does.
        editSharedPref(context).putString(KEY_TOKEN, token).commit();
    }

    /**
     * The stored user id, or 0 when signed out.
     */
    public static int getID(Context context) {
        // An account whose real id is 0 would be indistinguishable from signed out.
        return getSharedPref(context).getInt(KEY_ID, 0);
    }

    public static void setID(int id, Context context) {
        editSharedPref(context).putInt(KEY_ID, id).commit();
    }

    /**
     * Forgets the session: token, user id and the push registration flag.
     */
    public static void SignOut(Context context) {
        // "GCMregistered" has no constant here; every other reader and writer has to use the same
        // literal key.
        editSharedPref(context)
                .remove(KEY_TOKEN)
                .remove(KEY_ID)
                .remove("GCMregistered")
                .commit();
    }

    /**
     * Shows the single "please wait" dialog; any earlier one is dismissed first. Nothing is shown
     * for a null context or a finishing/destroyed activity.
     */
    public static void showDialog(Context context) {
        // Hiding first means a second call never leaves an earlier dialog stranded on screen.
        hideDialog();
        if (context == null)
            return;
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // isDestroyed exists only from API 17, so older versions check only isFinishing.
            if (activity.isFinishing()
                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()))
                return;
        }
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.helpers_please_wait));
        dialog.setIndeterminate(true);
        try {
            dialog.show();
            // mDialog is set only after show succeeds, so hideDialog never handles a dialog that
            // failed to show.
            mDialog = dialog;
        } catch (RuntimeException e) {
            // No window to attach to (activity gone or not an activity context)
            Log.w(AppConst.TAG, "progress dialog not shown", e);
        }
    }

    /**
     * Dismisses the dialog if one is showing; safe without an earlier showDialog and after its
     * activity was destroyed.
     */
    public static void hideDialog() {
        if (mDialog == null)
            return;
        try {
            if (mDialog.isShowing())
                mDialog.dismiss();
        } catch (RuntimeException e) {
            // The activity's window is already gone
            Log.w(AppConst.TAG, "progress dialog not dismissed", e);
        }
        // Cleared even when dismiss failed, so a dead dialog's activity is not kept alive.
        mDialog = null;
    }

    public static boolean isNetworkAvailable(Context context) {
        if (context == null)
            return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Only reports a connected network; it says nothing about whether the server is reachable.
        return info != null && info.isConnected();
    }

    public static void cancel(Context context, int notificationId) {
        // Removing the ticket first stops a notification whose image is still loading from being
        // posted afterwards.
        pendingNotifications.remove(notificationId);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null)
            nm.cancel(notificationId);
    }

    /**
     * Copies the post's URL to the clipboard: a link post gives its link (a YouTube id becomes a
     * youtu.be URL), a video or image post the file's URL, anything else the status text.
     */
    public static void copyUrl(Activity activity, PostsItem postsItem) {
        String text;
        // A link wins over a file. FeedType "2" uses VIDEO_URL and "1" uses IMAGE_HOME_URL. Any
        // other type falls through to the status text.
        if (postsItem.getLink() != null && postsItem.getLink().getLink() != null) {
            if ("youtube".equals(postsItem.getLink().getType()))
                text = "https://youtu.be/" + postsItem.getLink().getLink();
            else
                text = postsItem.getLink().getLink();
        } else if (postsItem.getFeedFile() != null && "2".equals(postsItem.getFeedType())) {
            text = AppConst.VIDEO_URL + postsItem.getFeedFile();
        } else if (postsItem.getFeedFile() != null && "1".equals(postsItem.getFeedType())) {
            text = AppConst.IMAGE_HOME_URL + postsItem.getFeedFile();
        } else {
            // An empty string when the post has no status.
            text = postsItem.getFeedStatus() != null ? postsItem.getFeedStatus() : "";
        }
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(AppConst.TAG, text));
        Toast(activity, activity.getString(R.string.helpers_copied));
    }

    /**
     * Folder of the downloaded files (avatars, post images), under the app's own storage.
     */
    private static File cacheDir(Context context) {
        // getExternalFilesDir returns null when shared storage is unavailable; internal storage is
        // used instead.
        File base = context.getExternalFilesDir(null);
        if (base == null)
            base = context.getFilesDir();
        return new File(base, AppConst.IMAGE_DIRECTORY_NAME);
    }

    /**
     * Absolute path of the already downloaded file for this name, or null when it is not cached
     * (or the name is null).
     */
    public static String filePath(Context context, String name) {
        if (name == null)
            return null;
        File file = new File(cacheDir(context), name);
        // isFile, so a directory with the same name does not count as cached.
        return file.isFile() ? file.getAbsolutePath() : null;
    }

    /**
     * Absolute path where the file for this name is to be downloaded, whether or not it exists
     * (a null name, e.g. a user without a picture, gives the path of "null", as string joining would).
     */
    public static String getFilePath(Context context, String name) {
        File dir = cacheDir(context);
        // Its result is ignored; mkdirs also returns false when the folder already exists.
        dir.mkdirs();
        return new File(dir, String.valueOf(name)).getAbsolutePath();
    }

    /**
     * Saves the image view's bitmap to a file and returns its file Uri, or null when the view does
     * not hold a bitmap or the file can't be written.
     */
    public static Uri getLocalBitmapUri(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        if (!(drawable instanceof BitmapDrawable))
            return null;
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        if (bitmap == null)
            return null;
        Context context = imageView.getContext();
        // The app's own pictures folder needs no storage permission from API 19 on. The cache
        // folder is used when it is unavailable.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null)
            dir = context.getCacheDir();
        dir.mkdirs();
        File file = new File(dir, "share_image_" + System.currentTimeMillis() + ".png");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // PNG is lossless, so the quality value 90 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
        } catch (IOException e) {
            Log.w(AppConst.TAG, "bitmap not saved", e);
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        return Uri.fromFile(file);
    }

    /**
     * Posts a notification that opens target. The sender's profile picture (imageName) is loaded
     * as the large icon on a background thread; the notification is posted from the main thread
     * once it is loaded (or failed), unless cancel(id) ran meanwhile.
     */
    public static void showNotification(Context context, Intent target, String title, String message,
                                        final int notificationId, final String imageName) {
        // The background thread outlives the caller, so only the application context is kept.
        final Context appContext = context.getApplicationContext();
        final NotificationManager nm = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every call; creating a channel that already exists is allowed.
            nm.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    appContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // With FLAG_UPDATE_CURRENT, a new target's extras replace those of an earlier
        // PendingIntent with the same request code. FLAG_IMMUTABLE exists from API 23 and is
        // required for apps targeting API 31 and later.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flags |= PendingIntent.FLAG_IMMUTABLE;
        // notificationId doubles as the request code, so each notification id keeps its own
        // PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(appContext, notificationId, target, flags);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // Each call gets a fresh ticket. A later call for the same id replaces it, so only the
        // newest of them gets posted.
        final Object ticket = new Object();
        pendingNotifications.put(notificationId, ticket);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap largeIcon = null;
                if (imageName != null) {
                    try {
                        // Picasso's get() loads synchronously and must not run on the main thread,
                        // which is why this runs on its own thread.
                        largeIcon = Picasso.with(appContext).load(AppConst.IMAGE_PROFILE_URL + imageName).get();
                    } catch (IOException | RuntimeException e) {
                        Log.w(AppConst.TAG, "notification image not loaded", e);
                    }
                }
                final Bitmap icon = largeIcon;
                // The builder and notification manager are touched only on the main thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (icon != null)
                            builder.setLargeIcon(icon);
                        // not posted when cancel ran meanwhile (e.g. the conversation is open)
                        if (pendingNotifications.get(notificationId) != ticket)
                            return;
                        // Removed before notifying, so a later cancel finds no pending entry and
                        // cancels the posted notification through nm.
                        pendingNotifications.remove(notificationId);
                        nm.notify(notificationId, builder.build());
                    }
                });
            }
        }).start();
    }

    /**
     * Lets the conversations pane take the whole width (used when the messages pane is hidden).
     */
    public static void ParameterLayout(LinearLayout layout) {
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        if (params == null)
            return;
        // MATCH_PARENT together with weight 1 fills the width when the parent is a LinearLayout.
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        if (params instanceof LinearLayout.LayoutParams)
            ((LinearLayout.LayoutParams) params).weight = 1;
        layout.setLayoutParams(params);
    }

    /**
     * Lays a conversation row out without its avatar (the avatars setting is off): the row's
     * avatar view (R.id.UserImage) is hidden; the caller shows it again when the setting is on.
     */
    public static void MarginsLayout(LinearLayout layout) {
        // Only hides the avatar. Showing it again is left to the caller.
        View avatar = layout.findViewById(R.id.UserImage);
        if (avatar != null)
            avatar.setVisibility(View.GONE);
    }
}
