package com.garderio.socialapp.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garderio.socialapp.app.R;

/**
 * Plays a YouTube video. Extra "videoID" is the bare video id; the YouTube player library is not
 * available, so the video's embed page is shown in a WebView.
 */
public class YoutubeVideoPlayer extends AppCompatActivity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_video_player);
        webView = (WebView) findViewById(R.id.youtubeWebView);
        // The embed player runs on JavaScript.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        // keep the player's own navigation inside this screen
        webView.setWebViewClient(new WebViewClient());
        // A missing extra is concatenated as the text "null".
        webView.loadUrl("https://www.youtube.com/embed/" + getIntent().getStringExtra("videoID"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView, including playback, while the screen is hidden. onResume restarts
        // it.
        webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onDestroy() {
        // stops playback when the screen goes away
        webView.destroy();
        super.onDestroy();
    }
}
