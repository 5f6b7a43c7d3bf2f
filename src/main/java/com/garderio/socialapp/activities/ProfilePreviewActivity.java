/*
 * Shows a compact preview of one user, with name, friend count and picture, plus buttons that open
 * the full profile, a message screen or the profile editor. onCreate binds the views, tints the
 * progress bar and fetches the user given by the userID extra, or user 0 when the extra is absent.
 * The fetch callback reveals the button row and calls updateView, which chooses between the edit
 * and message buttons from isMine. onClick routes each button by API level or by screen width.
 */
package com.garderio.socialapp.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garderio.socialapp.api.APIService;
import com.garderio.socialapp.api.UsersAPI;
import com.garderio.socialapp.app.R;
import com.garderio.socialapp.data.UsersItem;
import com.garderio.socialapp.helpers.M;
import com.squareup.picasso.Picasso;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProfilePreviewActivity extends Activity implements View.OnClickListener {

    private ProgressBar mProgress;
    /**
     * Defaults to 0, and that value is still sent to the server when the launching intent has no
     * userID extra.
     */
    public int userID;
    private RelativeLayout loadingPanel;
    public TextView FullName, FriendsCounter, EditBtn, SeeBtn, MsgBtn;
    public ImageView ProfilePicture;
    private Intent intent;
    private LinearLayout buttonsLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_perview);

        initializeView();
        // setupProgressBar must run before getUserInfoByID, because the fetch shows loadingPanel
        // straight away.
        setupProgressBar();

        if (getIntent().hasExtra("userID")) {
            this.userID = getIntent().getExtras().getInt("userID");
        }
        getUserInfoByID();

    }
    public void setupProgressBar(){
        mProgress = (ProgressBar) findViewById(R.id.progress_bar);
        loadingPanel = (RelativeLayout) findViewById(R.id.loadingPanel);
        // SRC_IN recolours the spinner's drawable with the given colour while keeping its shape.
        mProgress.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FF5252"), PorterDuff.Mode.SRC_IN);
    }

    private void initializeView() {
        FullName = (TextView) findViewById(R.id.FullName);
        FriendsCounter = (TextView) findViewById(R.id.FriendsCounter);
        ProfilePicture = (ImageView) findViewById(R.id.Picture);
        buttonsLayout = (LinearLayout) findViewById(R.id.buttonsLayout);
        EditBtn = (TextView) findViewById(R.id.EditBtn);
        MsgBtn = (TextView) findViewById(R.id.MsgBtn);
        SeeBtn = (TextView) findViewById(R.id.SeeBtn);
        // All three buttons route through this activity's onClick.
        EditBtn.setOnClickListener(this);
        MsgBtn.setOnClickListener(this);
        SeeBtn.setOnClickListener(this);
    }

    private void getUserInfoByID(){
        loadingPanel.setVisibility(View.VISIBLE);
        UsersAPI mUsersAPI = APIService.createService(UsersAPI.class
                , M.getToken(this), "https://api.example/Backend/");
        mUsersAPI.getUserInfo(userID, new Callback<UsersItem>() {

            @Override
            public void success(UsersItem userItem, Response response) {
                // The button row becomes visible on both success and failure. On failure
                // updateView is skipped, so the edit and message buttons keep the visibility the
                // layout gives them.
                buttonsLayout.setVisibility(View.VISIBLE);
                updateView(userItem);
                loadingPanel.setVisibility(View.GONE);
            }

            @Override
            public void failure(RetrofitError error) {
                buttonsLayout.setVisibility(View.VISIBLE);
                loadingPanel.setVisibility(View.GONE);
                M.Toast(ProfilePreviewActivity.this, getString(R.string.ServerError));
            }
        });
    }

    private void updateView(UsersItem usersItem) {
        // Exactly one of the edit and message buttons is shown, depending on usersItem.isMine().
        if(usersItem.isMine()){
            EditBtn.setVisibility(View.VISIBLE);
            MsgBtn.setVisibility(View.GONE);
        }else{
            MsgBtn.setVisibility(View.VISIBLE);
            EditBtn.setVisibility(View.GONE);
        }
        if(usersItem.getUserName() != null){
            FullName.setText(usersItem.getUserName());
        }else{
            FullName.setText(usersItem.getFullName());
        }
        // String.valueOf turns the counter into text; passing an int directly to setText would be
        // read as a string resource id.
        FriendsCounter.setText(String.valueOf(usersItem.getFriendsCounter()));
        // No placeholder is set, so the layout's image stays until the picture loads, or until
        // image_holder replaces it on error.
        Picasso.with(this)
                .load("http://api.example/Backend/image/home/" + usersItem.getUserImage())
                .error(R.drawable.image_holder)
                .into(ProfilePicture);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onClick(View v) {
        // SeeBtn and EditBtn pick their target by API level. The M.isAndroid5() branch starts with
        // a scene transition, API 19 and up starts the usual screens, and below 19 the
        // ForApiUnder19 variants are used.
        switch (v.getId()) {
            case R.id.SeeBtn:
                if (M.isAndroid5()) {
                    Intent intent = new Intent(this, ProfileActivity.class);
                    intent.putExtra("userID", userID);
                    startActivity(intent,
                            ActivityOptions.makeSceneTransitionAnimation(this).toBundle());
                    // The preview finishes after opening the full profile on every branch.
                    finish();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    this.intent = new Intent(this, ProfileActivity.class);
                    this.intent.putExtra("userID", userID);
                    startActivity(this.intent);
                    finish();
                } else {
                    this.intent = new Intent(this, ProfileActivityForApiUnder19.class);
                    this.intent.putExtra("userID", userID);
                    startActivity(this.intent);
                    finish();
                }
                break;
            case R.id.MsgBtn:

                // Devices whose smallest width is at least 600dp open
                // ConversationsMessagesActivity; a 411dp-wide phone, for example, gets
                // MessagingActivity. Both receive conversationID 0 and this user as recipientID.
                Configuration config = getResources().getConfiguration();

                if (config.smallestScreenWidthDp >= 600) {

                    this.intent = new Intent(this, ConversationsMessagesActivity.class);
                    this.intent.putExtra("conversationID", 0);
                    this.intent.putExtra("recipientID", this.userID);
                    startActivity(this.intent);

                } else {
                    this.intent = new Intent(this, MessagingActivity.class);
                    this.intent.putExtra("conversationID", 0);
                    this.intent.putExtra("recipientID", this.userID);
                    startActivity(this.intent);
                }

                break;
            case R.id.EditBtn:
                // Only the transition branch finishes the preview after starting the editor; on
                // the other branches the preview stays in the back stack.
                if (M.isAndroid5()) {
                    this.intent = new Intent(this, EditProfileActivity.class);
                    startActivity(this.intent,
                            ActivityOptions.makeSceneTransitionAnimation(this).toBundle());
                    finish();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    this.intent = new Intent(this, EditProfileActivity.class);
                    startActivity(this.intent);
                } else {
                    this.intent = new Intent(this, EditProfileActivityForApiUnder19.class);
                    startActivity(this.intent);
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
