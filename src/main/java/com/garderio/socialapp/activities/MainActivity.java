/*
 * Hosts the app's main screen: a navigation drawer whose items either swap fragments into one
 * container or launch other activities, plus a drawer header filled with the signed-in user's
 * profile. Without a stored token it sends the user to the login screen and goes no further. With
 * a token, it shows TabsFragment, registers for push messages in the background, loads the user's
 * info to fill the header and, depending on a preference, reports the user online or offline.
 * Sign-out reports the user offline, signs out locally and returns to login.
 */
package com.garderio.socialapp.activities;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garderio.socialapp.api.APIService;
import com.garderio.socialapp.api.UsersAPI;
import com.garderio.socialapp.app.R;
import com.garderio.socialapp.data.ResponseModel;
import com.garderio.socialapp.data.UsersItem;
import com.garderio.socialapp.fragments.ConversationsFragment;
import com.garderio.socialapp.fragments.DisclaimerFragment;
import com.garderio.socialapp.fragments.FeedBackFragment;
import com.garderio.socialapp.fragments.FriendsFragment;
import com.garderio.socialapp.fragments.SearchFriendsFragment;
import com.garderio.socialapp.fragments.TabsFragment;
import com.garderio.socialapp.helpers.M;
import com.garderio.socialapp.helpers.RoundedTransformation;
import com.garderio.socialapp.preferences.UserPreference;
import com.garderio.socialapp.services.MainService;
import com.google.android.gms.iid.InstanceID;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {


    private FragmentTransaction mFragmentTransaction;
    private FragmentManager mFragmentManager;
    private NavigationView mNavigationView;
    private DrawerLayout mDrawerLayout;
    /**
     * Shared by displayView and onClick; displayView clears it before choosing an item and again
     * after starting it.
     */
    private Intent mIntent;
    /**
     * Kept across displayView calls, so an item that sets an intent leaves the last fragment here
     * untouched.
     */
    private Fragment mFragment;
    /**
     * Set when the header info arrives; onClick reads its id to open the profile.
     */
    private UsersItem mUsersItem;
    private Toolbar toolbar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The service is started on every launch, before the token check, so it runs even when the
        // user is sent to log in.
        Intent intent = new Intent(this, MainService.class);
        this.startService(intent);
        if (M.getToken(this) == null) {
            Intent mIntent = new Intent(this,LoginRegisterActivity.class);
            startActivity(mIntent);
            // finish removes this activity, which never set a layout, so Back from the login
            // screen does not return to it.
            finish();
        } else {
            setContentView(R.layout.activity_main);
            // initView must run before displayView, because displayView commits through the
            // mFragmentManager that initView sets.
            initView();
            if (getIntent().getExtras() != null) {
                if (getIntent().hasExtra("Conversations")) {
                     // Opens straight on the conversations list when the launching intent carries
                     // a Conversations extra, replacing the TabsFragment that initView just
                     // installed.
                     displayView(R.id.ConversationsItem);
                }
            }
            GetDrawerHeaderInfo();
    }}




    private void initView() {

        if (!M.getSharedPref(this).getBoolean("GCMregistered",false)) {

            registerInBackground();

        }
        else if(M.getSharedPref(this).getBoolean("GCMregistered",false)) {

            registerInBackground();

        }

        mFragmentManager = getSupportFragmentManager();
        // The tabs fragment is the default content until a drawer item or the Conversations extra
        // replaces it.
        mFragmentTransaction = mFragmentManager.beginTransaction().replace(R.id.container, new TabsFragment());
        mFragmentTransaction.commit();

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        mNavigationView = (NavigationView) findViewById(R.id.drawerNav);
        mNavigationView.setNavigationItemSelectedListener(this);

       
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.app_name);

        // The toggle draws the drawer icon in the toolbar; syncState matches that icon to the
        // drawer's current open or closed state.
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.app_name, R.string.app_name);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();


    }



    public void GetDrawerHeaderInfo() {
        // Both callbacks hide the dialog, so it stays up until the request ends either way.
        M.showDialog(this);

        UsersAPI mUsersAPI = APIService.createService(UsersAPI.class, M.getToken(this), "https://api-host.example/Backend/");


        // Fetches the signed-in user's own record, keyed by M.getID.
        mUsersAPI.getUserInfo(M.getID(this),new Callback<UsersItem>() {
            @Override
            public void success(UsersItem usersItem, Response response) {
                M.hideDialog();
                // Stored before setHeaderView attaches the click listener, so onClick finds a user
                // here.
                mUsersItem = usersItem;
                setHeaderView(usersItem);

                // With the preference on, the user is marked online only if the server reports
                // exactly "offline"; with it off, the user is marked offline whatever the server
                // says. Example: preference on and status "online" sends no request.
                if (UserPreference.ChangeStatus(MainActivity.this)){
                    if (usersItem.getUserStatus().equals("offline")){
                        OnlineStatus();
                    }
                } else {
                    OfflineStatus();
                }


            }

            @Override
            public void failure(RetrofitError error) {
               M.hideDialog();
               M.Toast(MainActivity.this,getString(R.string.ServerError));
            }
        });


    }


    public void setHeaderView(UsersItem usersItem) {

        ImageView UserImageLarge = (ImageView) findViewById(R.id.UserImageLarge);
        ImageView UserImageSmall = (ImageView) findViewById(R.id.UserImageSmall);
        TextView FullName = (TextView) findViewById(R.id.FullName);
        TextView UserJob = (TextView) findViewById(R.id.UserJob);
        ImageView ImageCover = (ImageView) findViewById(R.id.ImageCover);
        // The large avatar opens the profile through this activity's onClick.
        UserImageLarge.setOnClickListener(this);


        UserJob.setText(usersItem.getUserJob());
        FullName.setText(usersItem.getFullName());
        // Both avatars load the same profile image with the rounded transform; the placeholder
        // shows while loading and also stays if the load fails.
        Picasso.with(this).load("http://api-host.example/Backend/image/profile/"+usersItem.getUserImage())
                .transform(new RoundedTransformation())
                .placeholder(R.drawable.user_image_holder)
                .error(R.drawable.user_image_holder)
                .into(UserImageLarge);

            Picasso.with(this).load("http://api-host.example/Backend/image/profile/"+usersItem.getUserImage())
                    .transform(new RoundedTransformation())
                    .placeholder(R.drawable.user_image_holder)
                    .error(R.drawable.user_image_holder)
                    .into(UserImageSmall);

        // Without a cover name, the placeholder drawable is shown directly instead of requesting a
        // cover image.
        if (!(usersItem.getUserCover() == null)) {
            Picasso.with(this).load("http://api-host.example/Backend/image/cover/"+usersItem.getUserCover())
                    .placeholder(R.drawable.image_holder)
                    .error(R.drawable.image_holder)
                    .into(ImageCover);
        }
        else {
            Picasso.with(this).load(R.drawable.image_holder).into(ImageCover);
        }
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Closes the drawer first so the new content is visible once it slides away.
        mDrawerLayout.closeDrawers();
        displayView(menuItem.getItemId());
        menuItem.setChecked(true);
        return false;
    }


    private void displayView(int id) {

        mIntent = null; // a header click leaves its profile intent here
        // Items that set mIntent open an activity; the rest put a new fragment in mFragment.
        switch (id) {
            case R.id.HomeItem:
                mFragment = new TabsFragment();
                break;
            case R.id.FriendsItem:
                mFragment = new FriendsFragment();
                break;
            case R.id.SearchItem:
                mFragment = new SearchFriendsFragment();
                break;
            case R.id.ConversationsItem:
                mFragment = new ConversationsFragment();
                break;
            case R.id.ProfileItem:
                mIntent = new Intent(this, ProfilePreviewActivity.class);
                mIntent.putExtra("userID", M.getID(this));
                break;
            case R.id.SettingsItem:
                mIntent = new Intent(this, SettingsActivity.class);
                break;
            case R.id.FeedBackItem:
                mFragment = new FeedBackFragment();
                break;
            case R.id.DisclaimerItem:
                mFragment = new DisclaimerFragment();
                break;
            // Sign-out sends the offline status and signs out in UpdateUserStatus, then finishes
            // this activity and sets the intent that starts the login screen below.
            case R.id.SignOutItem:

                UpdateUserStatus();
                finish();
                mIntent = new Intent(this, LoginRegisterActivity.class);

                break;

            default:

                break;
        }

        // A fragment is committed only when no intent was set; otherwise the intent is started and
        // then cleared.
        if (mFragment != null && mIntent == null) {
            mFragmentTransaction = mFragmentManager.beginTransaction().replace(R.id.container, mFragment);
            mFragmentTransaction.commit();


        } else {
            startActivity(mIntent);
            mIntent = null;
        }

    }


    public void UpdateUserStatus() {
        // The service is built with the token read before M.SignOut runs, and the request is not
        // awaited; its outcome is ignored.
        UsersAPI usersAPI = APIService.createService(UsersAPI.class, M.getToken(this), "https://api-host.example/Backend/");

        usersAPI.updateUserStatusOffline(M.getID(this), new Callback<ResponseModel>() {
            @Override
            public void success(ResponseModel serverRespnse, Response response) {

            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
        M.SignOut(this);


    }


    private void registerInBackground() {
        // The instance ID token is fetched off the main thread, since InstanceID.getToken blocks
        // on network work.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = null;

                InstanceID iid = InstanceID.getInstance(MainActivity.this);
                try {
                    msg = iid.getToken("YOUR_GCM_SENDER_ID", "GCM", null);
                } catch (IOException ex) {
                    // On failure msg stays null, so onPostExecute sends nothing.
                    Log.e("AppLog", ex.getMessage());

                }
                return msg;
            }

            @Override
            protected void onPostExecute(String RegId) {

                // Only a token actually obtained is sent to the backend; the GCMregistered flag is
                // set to true once the server accepts it.
                if (RegId != null) {

                    UsersAPI usersAPI = APIService.createService(UsersAPI.class, M.getToken(MainActivity.this), "https://api-host.example/Backend/");
                    usersAPI.updateRegID(RegId, new Callback<ResponseModel>() {
                        @Override
                        public void success(ResponseModel serverRespnse, Response response) {
                            M.editSharedPref(MainActivity.this).putBoolean("GCMregistered", true).commit();

                        }

                        @Override
                        public void failure(RetrofitError error) {
                          M.Toast(MainActivity.this,getString(R.string.ServerError));
                        }
                    });


                }
            }

        }.execute(null, null, null);
    }


    /**
     * Reports the user offline; only a failed request is surfaced, as a toast.
     */
    public void OfflineStatus() {
        final UsersAPI usersAPI = APIService.createService(UsersAPI.class, M.getToken(this), "https://api-host.example/Backend/");
        usersAPI.updateUserStatusOffline(M.getID(this), new Callback<ResponseModel>() {
            @Override
            public void success(ResponseModel serverResponse, Response response) {


            }

            @Override
            public void failure(RetrofitError error) {

                M.Toast(MainActivity.this,getString(R.string.ServerError));

            }
        });

    }

    /**
     * Same as OfflineStatus, but reports the user online.
     */
    public void OnlineStatus() {
        final UsersAPI usersAPI = APIService.createService(UsersAPI.class, M.getToken(this), "https://api-host.example/Backend/");
        usersAPI.updateUserStatusOnline(M.getID(this), new Callback<ResponseModel>() {
            @Override
            public void success(ResponseModel serverResponse, Response response) {


            }

            @Override
            public void failure(RetrofitError error) {

                M.Toast(MainActivity.this,getString(R.string.ServerError));

            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public void onClick(View v) {
        // Picks the profile screen by platform: when M.isAndroid5 is true it opens ProfileActivity
        // with a scene transition, from KitKat up it opens ProfileActivity without one, and below
        // KitKat it opens ProfileActivityForApiUnder19.
        if (M.isAndroid5()) {
            mIntent = new Intent(this, ProfileActivity.class);
            mIntent.putExtra("userID", mUsersItem.getId());
            startActivity(mIntent, ActivityOptions
                    .makeSceneTransitionAnimation(this)
                    .toBundle());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mIntent = new Intent(this, ProfileActivity.class);
            mIntent.putExtra("userID", mUsersItem.getId());
            startActivity(mIntent);
        } else {
            mIntent = new Intent(this, ProfileActivityForApiUnder19.class);
            mIntent.putExtra("userID", mUsersItem.getId());
            startActivity(mIntent);
        }
    }
}
