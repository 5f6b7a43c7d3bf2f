package com.garderio.socialapp.helpers;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps small text files (e.g. the terms HTML) in the app's internal files folder, so a screen
 * can show the last copy it loaded while offline.
 */
public class CacheManager {

    /**
     * One instance for the whole process. Its context is replaced on each getInstance call.
     */
    private static CacheManager instance;

    private Context context;

    private CacheManager() {
    }

    /**
     * The shared instance; it keeps the latest application context it was given.
     */
    public static synchronized CacheManager getInstance(Context context) {
        if (instance == null) {
            instance = new CacheManager();
        }
        // Keeping the application context stops the singleton from holding an Activity. The given
        // context is used only when it has no application context.
        Context app = context.getApplicationContext();
        instance.context = app != null ? app : context;
        return instance;
    }

    public void write(String content, String fileName) throws IOException {
        // MODE_PRIVATE replaces the whole file. If the write fails partway, the file is left
        // truncated.
        FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(content.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Throws FileNotFoundException, an IOException, when the file was never written.
     */
    public String readString(String fileName) throws IOException {
        FileInputStream in = context.openFileInput(fileName);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
