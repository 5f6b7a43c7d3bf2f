package com.garderio.socialapp.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.ImageView;

import com.garderio.socialapp.app.AppConst;
import com.garderio.socialapp.app.R;
import com.garderio.socialapp.helpers.M;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Shows one image full screen. Extra "image" is a file name under image/home/ (post or message
 * image); the downloaded copy is used when it is already cached.
 */
public class FullScreenImageViewActivity extends AppCompatActivity {
    private ImageView fullImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar only while this window is showing.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_full_screen_image);
        fullImage = (ImageView) findViewById(R.id.fullScreenImage);

        String image = getIntent().getStringExtra("image");
        String path = M.filePath(this, image);
        // A non-null path is loaded from disk; otherwise the image is fetched from IMAGE_HOME_URL
        // plus the name. Both fall back to image_holder when loading fails.
        if (path != null) {
            Picasso.with(this).load(new File(path)).error(R.drawable.image_holder).into(fullImage);
        } else {
            Picasso.with(this).load(AppConst.IMAGE_HOME_URL + image).error(R.drawable.image_holder).into(fullImage);
        }
    }
}
