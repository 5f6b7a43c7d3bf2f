/*
 * Composes and sends a new post, with every button click routed through onClick. The image and
 * video buttons open a system chooser, and onActivityResult turns the picked content into a file
 * path and mime type kept in Path and FileType. The place button reads the last known device
 * location and asks the server for a place name, kept in Place. The publish button sends the
 * status, Place and the optional file as one request, and the screen closes only when the server
 * reports the post done.
 */
package com.garderio.socialapp.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garderio.socialapp.api.APIService;
import com.garderio.socialapp.api.GlobalAPI;
import com.garderio.socialapp.api.PostsAPI;
import com.garderio.socialapp.app.AppConst;
import com.garderio.socialapp.app.R;
import com.garderio.socialapp.data.LocationModel;
import com.garderio.socialapp.data.ResponseModel;
import com.garderio.socialapp.helpers.FilePath;
import com.garderio.socialapp.helpers.M;
import com.squareup.picasso.Picasso;

import java.io.File;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * New post: status text, an optional image or video, and an optional current place. Opened from
 * the FavoritesFragment FAB, without extras.
 */
public class PublishActivity extends AppCompatActivity implements View.OnClickListener {
    private Toolbar toolbar;
    private EditText StatusWrapper;
    private LinearLayout fileLayout;
    private ImageView imagePreview;
    private TextView fileName;
    private TextView placeName;
    private ProgressBar mProgress;
    private Button PublishBtn;
    // Absolute path of the attached file and its upload mime type; null when nothing is attached.
    private String Path = null;
    private String FileType = null;
    /**
     * This holds the place name returned for the current location. It stays null until
     * getCurrentPlace succeeds and is handed to publishPost as it is.
     */
    private String Place = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish);
        setupToolbar();
        // initializeView registers this activity as the click listener of all five buttons, so
        // onClick dispatches by view id.
        initializeView();
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.publish_title);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initializeView() {
        StatusWrapper = (EditText) findViewById(R.id.publishStatus);
        fileLayout = (LinearLayout) findViewById(R.id.publishFileLayout);
        imagePreview = (ImageView) findViewById(R.id.publishImagePreview);
        fileName = (TextView) findViewById(R.id.publishFileName);
        placeName = (TextView) findViewById(R.id.publishPlaceName);
        mProgress = (ProgressBar) findViewById(R.id.progress_bar);
        PublishBtn = (Button) findViewById(R.id.publishBtn);
        findViewById(R.id.publishImageBtn).setOnClickListener(this);
        findViewById(R.id.publishVideoBtn).setOnClickListener(this);
        findViewById(R.id.publishPlaceBtn).setOnClickListener(this);
        findViewById(R.id.publishRemoveBtn).setOnClickListener(this);
        PublishBtn.setOnClickListener(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.publishImageBtn) {
            launchChooser("image/*", getString(R.string.publish_select_image), AppConst.UPLOAD_PICTURE_REQUEST_CODE);
        } else if (v.getId() == R.id.publishVideoBtn) {
            launchChooser("video/*", getString(R.string.publish_select_video), AppConst.UPLOAD_VIDEO_REQUEST_CODE);
        } else if (v.getId() == R.id.publishRemoveBtn) {
            // Clearing both fields is what drops the attachment, because publishPost builds a file
            // part only when Path is non-null.
            Path = null;
            FileType = null;
            fileLayout.setVisibility(View.GONE);
        } else if (v.getId() == R.id.publishPlaceBtn) {
            getCurrentPlace();
        } else if (v.getId() == R.id.publishBtn) {
            publishPost();
        }
    }

    private void launchChooser(String type, String title, int requestCode) {
        Intent intent = new Intent();
        intent.setType(type);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, title), requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores a cancelled pick, an empty result and any result for another request code; only
        // the two upload codes set an attachment.
        if (resultCode != RESULT_OK || data == null
                || (requestCode != AppConst.UPLOAD_PICTURE_REQUEST_CODE && requestCode != AppConst.UPLOAD_VIDEO_REQUEST_CODE)) {
            return;
        }
        // FilePath turns the content Uri into a file path. When it returns null, the earlier
        // attachment, if any, is left unchanged.
        String path = FilePath.getPath(this, data.getData());
        if (path == null) {
            M.Toast(this, getString(R.string.publish_file_unavailable));
            return;
        }
        Path = path;
        fileName.setText(new File(Path).getName());
        fileLayout.setVisibility(View.VISIBLE);
        // The request code decides the type. A picture gets the image/jpg mime type and a preview,
        // while anything from the video chooser is labelled video/mp4 and shows only its file
        // name.
        if (requestCode == AppConst.UPLOAD_PICTURE_REQUEST_CODE) {
            FileType = "image/jpg";
            imagePreview.setVisibility(View.VISIBLE);
            Picasso.with(this).load(new File(Path)).fit().centerInside().into(imagePreview);
        } else {
            FileType = "video/mp4";
            imagePreview.setVisibility(View.GONE);
        }
    }

    private void getCurrentPlace() {
        Location location = null;
        try {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // GPS is tried first, and the network provider only when GPS has no last fix. No new
            // fix is requested, so with nothing cached on either provider the user just gets a
            // toast.
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException | IllegalArgumentException e) {
            // no location permission, or the provider does not exist on this device
        }
        if (location == null) {
            M.Toast(this, getString(R.string.publish_no_location));
            return;
        }
        GlobalAPI mGlobalAPI = APIService.createService(GlobalAPI.class, M.getToken(this), "https://api-host.example/Backend/");
        // Note the argument order: longitude comes first, then latitude.
        mGlobalAPI.getCurrentPlace(location.getLongitude(), location.getLatitude(), new Callback<LocationModel>() {
            @Override
            public void success(LocationModel locationModel, Response response) {
                Place = locationModel.getPlace();
                placeName.setText(Place);
                // A response without a place hides the label and also overwrites any earlier Place
                // with null, so no place is sent.
                placeName.setVisibility(Place != null ? View.VISIBLE : View.GONE);
            }

            @Override
            public void failure(RetrofitError error) {
                M.Toast(PublishActivity.this, getString(R.string.ServerError));
            }
        });
    }

    private void publishPost() {
        String status = StatusWrapper.getText().toString().trim();
        // A post needs text or an attachment. Because of trim, a status of only spaces counts as
        // empty: for example, "  " becomes "", and with no file the toast is shown and nothing is
        // sent.
        if (status.length() == 0 && Path == null) {
            M.Toast(this, getString(R.string.publish_empty));
            return;
        }
        TypedFile file = null;
        if (Path != null) {
            // onActivityResult sets FileType whenever it sets Path, and the remove button clears
            // both together.
            file = new TypedFile(FileType, new File(Path));
        }
        mProgress.setVisibility(View.VISIBLE);
        // Hiding the button during the request keeps a second tap from sending the same post
        // again.
        PublishBtn.setVisibility(View.GONE);
        PostsAPI mPostsAPI = APIService.createService(PostsAPI.class, M.getToken(this), "https://api-host.example/Backend/");
        mPostsAPI.publishPost(status, Place, file, new Callback<ResponseModel>() {
            @Override
            public void success(ResponseModel responseModel, Response response) {
                mProgress.setVisibility(View.GONE);
                // The server's message is shown either way; isDone decides between closing the
                // screen and bringing the button back for another try.
                M.Toast(PublishActivity.this, responseModel.getMessage());
                if (responseModel.isDone()) {
                    finish();
                } else {
                    PublishBtn.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                mProgress.setVisibility(View.GONE);
                PublishBtn.setVisibility(View.VISIBLE);
                M.Toast(PublishActivity.this, getString(R.string.ServerError));
            }
        });
    }
}
