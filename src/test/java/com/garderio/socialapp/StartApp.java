package com.garderio.socialapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: the backend replacement on this machine and, under Robolectric, the launcher activity
 * as its host would start it. Prints the texts on screen and saves a screenshot to target/start.png.
 * Run with: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppRunner {

    @Test
    public void launch() throws Exception {
        Activity shown = start();
        System.out.println("Screen: " + shown.getClass().getSimpleName());
        System.out.println(texts(shown));
        View root = shown.getWindow().getDecorView();
        // The decor view must already be laid out by start(); a zero width or height makes
        // createBitmap throw. Native graphics mode is what gives the canvas real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        // The path is relative to the working directory; target is created when it is absent.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
