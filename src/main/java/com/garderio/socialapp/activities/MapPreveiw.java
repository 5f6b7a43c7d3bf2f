/*
 * Shows a map image for a place name. onCreate reads the "place" extra and uses it as the toolbar
 * title, then asks the server for a map image URL and loads that URL into the image view with
 * Picasso. A progress bar shows while the request is pending and is hidden on either outcome; a
 * failed request leaves only a toast.
 */
package com.garderio.socialapp.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.garderio.socialapp.api.APIService;
import com.garderio.socialapp.api.GlobalAPI;
import com.garderio.socialapp.app.R;
import com.garderio.socialapp.data.ResponseModel;
import com.garderio.socialapp.helpers.M;
import com.squareup.picasso.Picasso;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Map preview of a post's place. Extra "place" is the place name; the server answers the URL of a
 * map image for it (ResponseModel message).
 */
public class MapPreveiw extends AppCompatActivity {
    private Toolbar toolbar;
    private ImageView mapImage;
    private ProgressBar mProgress;
    private String place;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_preview);
        // The extra is read before setupToolbar and getMapImage because both of them use it; a
        // missing extra leaves it null.
        place = getIntent().getStringExtra("place");
        mapImage = (ImageView) findViewById(R.id.mapImage);
        mProgress = (ProgressBar) findViewById(R.id.progress_bar);
        setupToolbar();
        getMapImage();
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(place);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up just closes this screen and returns to whatever screen opened it.
        finish();
        return true;
    }

    private void getMapImage() {
        mProgress.setVisibility(View.VISIBLE);
        // When the stored token is non-null, APIService adds it as the Authorization header of
        // this request.
        GlobalAPI mGlobalAPI = APIService.createService(GlobalAPI.class, M.getToken(this), "https://chat-backend.example/Backend/");
        mGlobalAPI.getMapImageUrl(place, new Callback<ResponseModel>() {
            @Override
            public void success(ResponseModel responseModel, Response response) {
                mProgress.setVisibility(View.GONE);
                // Here the message field carries an image URL rather than text; a bad URL or a
                // failed load shows the placeholder drawable instead.
                Picasso.with(MapPreveiw.this).load(responseModel.getMessage()).error(R.drawable.image_holder).into(mapImage);
            }

            @Override
            public void failure(RetrofitError error) {
                mProgress.setVisibility(View.GONE);
                M.Toast(MapPreveiw.this, getString(R.string.ServerError));
            }
        });
    }
}
