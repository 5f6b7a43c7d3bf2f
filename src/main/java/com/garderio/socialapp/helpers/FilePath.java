/*
 * Resolves a picked Uri in stages: file Uris give their path, KitKat document Uris go through
 * getDocumentPath, other content Uris query the _data column, and a missing or unreadable result
 * falls back to copying the stream into the cache folder. getDataColumn serves both the document
 * and plain content branches.
 */
package com.garderio.socialapp.helpers;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.garderio.socialapp.app.AppConst;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a picked content Uri (ACTION_GET_CONTENT) into a readable file path.
 */
public class FilePath {

    private FilePath() {
    }

    /**
     * The path of the file behind the Uri: file:// directly, content:// through the MediaStore
     * _data column (documents on KitKat+ too). When there is no readable file, the content is
     * copied to a file in the cache folder and that path is returned; null only when the content
     * can't be read at all.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null)
            return null;
        String scheme = uri.getScheme();
        // A Uri without a scheme is taken as a bare path.
        if (scheme == null || "file".equalsIgnoreCase(scheme))
            return uri.getPath();

        String path = null;
        // The version check guards DocumentsContract, which older platforms lack.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            path = getDocumentPath(context, uri);
        } else if ("content".equalsIgnoreCase(scheme)) {
            path = getDataColumn(context, uri, null, null);
        }
        // A path that can't be read is treated like no path and sent to the copy.
        if (path != null && new File(path).canRead())
            return path;
        return copyToCache(context, uri);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static String getDocumentPath(Context context, Uri uri) {
        // Document ids look like "type:id", e.g. "image:42" splits into image and 42; ids without
        // a colon give null.
        String[] split = DocumentsContract.getDocumentId(uri).split(":");
        if (split.length < 2)
            return null;
        if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
            // Only the primary volume is mapped; other volumes return null and end in the copy.
            if ("primary".equalsIgnoreCase(split[0]))
                return Environment.getExternalStorageDirectory() + "/" + split[1];
        } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
            Uri contentUri;
            if ("image".equals(split[0]))
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            else if ("video".equals(split[0]))
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            else if ("audio".equals(split[0]))
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            else
                return null;
            // Queries the media row whose _id is the id part, e.g. 42 in the images table.
            return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{"_data"}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("_data");
                // getColumnIndex gives -1 when the provider has no _data column.
                if (index >= 0)
                    return cursor.getString(index);
            }
        } catch (RuntimeException e) {
            // A failing query is logged and yields null, so getPath copies instead.
            Log.w(AppConst.TAG, "no _data column for " + uri, e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    private static String copyToCache(Context context, Uri uri) {
        String type = context.getContentResolver().getType(uri);
        String extension = type != null ? MimeTypeMap.getSingleton().getExtensionFromMimeType(type) : null;
        // Extension comes from the MIME type, e.g. image/jpeg gives picked_<millis>.jpg; an
        // unknown type gives no extension.
        File file = new File(context.getCacheDir(),
                "picked_" + System.currentTimeMillis() + (extension != null ? "." + extension : ""));
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            // No stream means nothing to copy.
            if (in == null)
                return null;
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return file.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            Log.w(AppConst.TAG, "could not copy " + uri, e);
            // Removes a half-written copy so no partial file is left behind.
            file.delete();
            return null;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Null is allowed because either stream may not have been opened.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
