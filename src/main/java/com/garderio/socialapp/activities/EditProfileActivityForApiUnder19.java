/*
 * Same edit-profile flow as EditProfileActivity, built on a plain app bar layout with no
 * collapsing toolbar and no palette tinting. onCreate binds the views, builds the shared error
 * snackbar and toolbar, then fetches the user record to fill the form, avatar and cover. Picked
 * images are kept as local file paths and sent as multipart files with the validated fields when
 * the update button is pressed. The single snackbar first retries the profile fetch, and after a
 * failed update it retries the update instead.
 */
package com.garderio.socialapp.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.transition.Explode;
import android.transition.Transition;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garderio.socialapp.api.APIService;
import com.garderio.socialapp.api.UsersAPI;
import com.garderio.socialapp.app.AppConst;
import com.garderio.socialapp.app.R;
import com.garderio.socialapp.data.ResponseModel;
import com.garderio.socialapp.data.UsersItem;
import com.garderio.socialapp.helpers.CropSquareTransformation;
import com.garderio.socialapp.helpers.FilePath;
import com.garderio.socialapp.helpers.M;
import com.garderio.socialapp.helpers.RoundedTransformation;
import com.squareup.picasso.Picasso;

import java.io.File;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class EditProfileActivityForApiUnder19 extends AppCompatActivity implements View.OnClickListener {


    /**
     * View references bound in initializeView; the fetch callbacks and the update handler read and
     * write through them.
     */
    private EditText UserNameField;
    private TextView ChangeUserImage;
    private TextView ChangeImageCover;
    private ImageView UserImage;
    private ImageView ImageCover;
    private EditText UserEmailField;
    private EditText FullNameField;
    private EditText PasswordConfirmField;
    private EditText UserJobField;
    private EditText UserAddressField;
    /**
     * Trimmed snapshots of the form fields, refreshed on each update press.
     */
    private String FullName;
    private String UserJob;
    private String UserAddress;
    private String UserName;
    private String UserEmail;
    private String UserPassword;
    private String PasswordConfirm;
    private FloatingActionButton UpdateBtn;
    private EditText UserPasswordField;
    /**
     * Local paths of newly picked images; null means no new image is sent for that slot.
     */
    private String UserImagePath = null;
    private String CoverImagePath = null;
    /**
     * Shared by fetch and update failures; its action is swapped to an update retry after the
     * first failed update.
     */
    private Snackbar snackbar;
    public Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile_for_api_under_19);
        initializeView();
        setupSnackBar();
        setupToolbar();
        // initializeView, setupSnackBar and setupToolbar must run first, because the fetch
        // callbacks write into the bound views and may show the snackbar.
        getUserInfo();

    }

    public void setupToolbar(){
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        // Valid only after setSupportActionBar has installed the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    public void setupSnackBar() {
        // The first action repeats the profile fetch.
        snackbar = Snackbar.make(findViewById(R.id.ParentLayoutEditProfile), getString(R.string.ServerError), Snackbar.LENGTH_LONG).setAction("RETRY", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getUserInfo();
            }
        });
        // Changing action button text color
        snackbar.setActionTextColor(Color.BLUE);
        View snackbarView = snackbar.getView();
        // The support library's snackbar_text view holds the message, so it is looked up to
        // recolor the text.
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.parseColor("#FF5252"));


    }

    /**
     * Builds a UsersAPI client with M.getToken's value and requests the record for M.getID's
     * value; results come back asynchronously.
     */
    private void getUserInfo() {
        M.showDialog(this);
        UsersAPI mUsersAPI = APIService.createService(UsersAPI.class, M.getToken(EditProfileActivityForApiUnder19.this), "https://api.example/Backend/");
        mUsersAPI.getUserInfo(M.getID(EditProfileActivityForApiUnder19.this), new Callback<UsersItem>() {
            @Override
            public void success(UsersItem usersItem, Response response) {
                // Paired with the M.showDialog call above; failure calls it too.
                M.hideDialog();
                // With no collapsing toolbar here, the user name goes into the support action bar
                // title.
                getSupportActionBar().setTitle(usersItem.getUserName());
                UserNameField.setText(usersItem.getUserName());
                // Null optional fields leave the current field text untouched.
                if (usersItem.getFullName()!=null){
                    FullNameField.setText(usersItem.getFullName());
                }
                if (usersItem.getUserJob()!=null){
                    UserJobField.setText(usersItem.getUserJob());
                }
                if (usersItem.getUserAddress()!=null){
                    UserAddressField.setText(usersItem.getUserAddress());
                }
                UserEmailField.setText(usersItem.getUserEmail());
                Picasso.with(EditProfileActivityForApiUnder19.this).load("http://api.example/Backend/image/profile/" + usersItem.getUserImage()).transform(new RoundedTransformation()).into(UserImage);
                // The cover loads straight into ImageCover with no Target, fallback branch or
                // palette step, so the app bar and status bar keep their theme colors.
                Picasso.with(EditProfileActivityForApiUnder19.this).load("http://api.example/Backend/image/cover/" + usersItem.getUserCover()).into(ImageCover);

            }

            @Override
            public void failure(RetrofitError error) {
                M.hideDialog();
                // Shows the snackbar with whichever action it holds at that moment.
                snackbar.show();


            }
        });
    }

    /**
     * The annotation covers the Window transition calls, which run only when M.isAndroid5()
     * returns true.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void initializeView() {
        UpdateBtn = (FloatingActionButton) findViewById(R.id.UpdateBtn);
        ChangeUserImage = (TextView) findViewById(R.id.fabButtonImage);
        ChangeImageCover = (TextView) findViewById(R.id.fabButtonCover);
        FullNameField = (EditText) findViewById(R.id.FullName);
        UserPasswordField = (EditText) findViewById(R.id.UserPassword);
        UserNameField = (EditText) findViewById(R.id.UserName);
        UserEmailField = (EditText) findViewById(R.id.UserEmail);
        UserJobField = (EditText) findViewById(R.id.UserJob);
        UserImage = (ImageView) findViewById(R.id.UserImage);
        ImageCover = (ImageView) findViewById(R.id.ImageCover);
        UserAddressField = (EditText) findViewById(R.id.UserAddress);
        PasswordConfirmField = (EditText) findViewById(R.id.UserConfirmPassword);
        // The activity handles all three clicks and tells them apart by view id in onClick.
        UpdateBtn.setOnClickListener(this);
        ChangeUserImage.setOnClickListener(this);
        ChangeImageCover.setOnClickListener(this);
        if (M.isAndroid5()) {
            Transition enterTrans = new Explode();
            getWindow().setEnterTransition(enterTrans);
            enterTrans.setDuration(300);

        }

    }


    @Override
    public void onClick(View v) {
        // Validation stops at the first failing check and marks only that field, in this order:
        // password match, full name, job, address, user name, email.
        if (v.getId() == R.id.UpdateBtn) {

            FullName = FullNameField.getText().toString().trim();
            UserJob = UserJobField.getText().toString().trim();
            UserAddress = UserAddressField.getText().toString().trim();
            UserName = UserNameField.getText().toString().trim();
            UserEmail = UserEmailField.getText().toString().trim();
            UserPassword = UserPasswordField.getText().toString().trim();
            PasswordConfirm = PasswordConfirmField.getText().toString().trim();

            // Passwords are compared after trimming; two empty passwords count as a match.
            if (!UserPassword.equals(PasswordConfirm)) {
                PasswordConfirmField.setError(getString(R.string.Passwords_does_not_much));
            } else if (FullName.length() <= 4) {
                FullNameField.setError(getString(R.string.fullname_is_short));
            } else if (UserJob.length() <= 4) {
                UserJobField.setError(getString(R.string.userjob_is_short));
            } else if (UserAddress.length() <= 4) {
                UserAddressField.setError(getString(R.string.useraddress_is_short));
            } else if (UserName.length() <= 4) {
                UserNameField.setError(getString(R.string.username_is_short));
            } else if (UserEmail.length() <= 10) {
                UserEmailField.setError(getString(R.string.invalid_email));
            } else {
                UsersAPI mUsersAPI = APIService.createService(UsersAPI.class, M.getToken(EditProfileActivityForApiUnder19.this), "https://api.example/Backend/");
                // Files stay null unless the user picked an image during this visit.
                TypedFile ImageCoverFile = null;
                TypedFile UserImageFile = null;
                if (CoverImagePath != null) {
                    // Every picked file is sent as image/jpg, whatever its real format.
                    ImageCoverFile = new TypedFile("image/jpg", new File(CoverImagePath));
                }
                if (UserImagePath != null) {
                    UserImageFile = new TypedFile("image/jpg", new File(UserImagePath));
                }
                // PasswordConfirm is sent as the password; validation has already made it equal to
                // UserPassword.
                mUsersAPI.updateProfile(UserName, UserEmail, PasswordConfirm, UserImageFile, ImageCoverFile, FullName, UserJob, UserAddress, new Callback<ResponseModel>() {
                    @Override
                    public void success(ResponseModel responseModel, Response response) {
                        M.Toast(EditProfileActivityForApiUnder19.this, responseModel.getMessage());
                        // The message is toasted on every success response, but MainActivity is
                        // opened only when isDone is true; this screen stays on the back stack.
                        if (responseModel.isDone()) {
                            Intent intent = new Intent(EditProfileActivityForApiUnder19.this, MainActivity.class);
                            startActivity(intent);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // the retry of a failed update sends it again, with the fields as they are then
                        snackbar.setAction("RETRY", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // performClick runs onClick again, which rereads and revalidates
                                // the fields before resending.
                                UpdateBtn.performClick();
                            }
                        }).show();
                    }
                });
            }
        }
        else if (v.getId() == R.id.fabButtonImage) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // The request code lets onActivityResult route the picked image to the avatar slot.
            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_image)), AppConst.SELECT_PICTURE);

        } else if (v.getId() == R.id.fabButtonCover) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // The SELECT_COVER code routes the result to the cover slot.
            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_image)), AppConst.SELECT_COVER);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick leaves the earlier path and preview in place.
        if (resultCode == RESULT_OK) {
            if (requestCode == AppConst.SELECT_PICTURE) {
                // FilePath.getPath turns the content URI into a file path; the preview is cropped
                // square locally, while the server avatar is drawn rounded.
                UserImagePath = FilePath.getPath(EditProfileActivityForApiUnder19.this, data.getData());
                Picasso.with(EditProfileActivityForApiUnder19.this).load(new File(UserImagePath)).placeholder(R.drawable.image_holder).error(R.drawable.image_holder).transform(new CropSquareTransformation()).into(UserImage);
            } else if (requestCode == AppConst.SELECT_COVER) {
                CoverImagePath = FilePath.getPath(EditProfileActivityForApiUnder19.this, data.getData());
                Picasso.with(EditProfileActivityForApiUnder19.this).load(new File(CoverImagePath)).placeholder(R.drawable.image_holder).error(R.drawable.image_holder).into(ImageCover);
            }
        }
    }

}
