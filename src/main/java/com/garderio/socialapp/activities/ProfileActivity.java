/*
 * Shows a full user profile with a collapsing toolbar header and four tabbed fragments. onCreate
 * sends the user to LoginRegisterActivity when M.getToken returns null. Otherwise it inflates the
 * layout, binds the views, builds the tab pager and, if the launching intent carries a userID
 * extra, fetches that user through UsersAPI. The success callback stores the result in mUserModel
 * and calls updateView, which fills the title and avatar. updateView also loads the cover through
 * a Picasso Target whose Palette colours tint the toolbar scrim and the status bar. The inner
 * ViewPagerAdapter creates the tab fragments, and its page count comes from the shared static
 * nb_items.
 */
package com.garderio.socialapp.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.transition.Explode;
import android.transition.Transition;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garderio.socialapp.api.APIService;
import com.garderio.socialapp.api.UsersAPI;
import com.garderio.socialapp.app.R;
import com.garderio.socialapp.data.UsersItem;
import com.garderio.socialapp.fragments.UserFriendsFragment;
import com.garderio.socialapp.fragments.UserGalleryFragment;
import com.garderio.socialapp.fragments.UserInfoFragment;
import com.garderio.socialapp.fragments.UserPostsFragment;
import com.garderio.socialapp.helpers.M;
import com.garderio.socialapp.helpers.RoundedTransformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProfileActivity extends AppCompatActivity implements View.OnClickListener {

    private TabLayout tabLayout;
    public ViewPager viewPager;
    public ViewPagerAdapter mAdapter;
    /**
     * Shared by every instance and read by ViewPagerAdapter.getCount. setupTabIcons dereferences
     * tabs 0 to 3 and getItem only builds fragments for those four positions, so the value must
     * stay 4.
     */
    public static int nb_items = 4;
    /**
     * Stays 0 when the intent has no userID extra, and in that case no profile is requested.
     */
    public int userID = 0;
    /**
     * Set only in the fetch success callback; updateView reads it and relies on it being non-null.
     */
    public UsersItem mUserModel;
    private String mention = null;
    public ImageView UserCover, UserPicture;
    public Toolbar toolbar;
    public CollapsingToolbarLayout collapsingToolbar;
    /**
     * Toolbar scrim colour taken from the cover palette; the field below holds the status bar
     * colour, taken from the darker swatch and then dimmed.
     */
    int mutedColor;
    int mutedColorStatusBar;
    // Picasso keeps only a weak reference to a Target, so the cover target is held here.
    private Target coverTarget;
    public Intent mIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no token the activity starts the login screen and finishes without inflating its
        // layout, so no view field is assigned on this path.
        if (M.getToken(this) == null) {
            Intent mIntent = new Intent(this, LoginRegisterActivity.class);
            startActivity(mIntent);
            finish();
        } else {
            setContentView(R.layout.activity_profile);
            // Views must be bound before setupTabLayout and before any fetch callback arrives,
            // because both use the fields set here.
            initializeView();

            setupTabLayout();

            // getExtras cannot be null here because hasExtra returned true.
            if (getIntent().hasExtra("userID")) {
                userID = getIntent().getExtras().getInt("userID");
                getUserInfoByID();
            }
        }
    }

    private void getUserInfoByID() {
        M.showDialog(this);
        UsersAPI mUsersAPI = APIService.createService(UsersAPI.class
                , M.getToken(this), "https://api.example/Backend/");
        // The call is asynchronous, so onCreate returns before the profile arrives. Retrofit
        // delivers success or failure on the main thread, which lets updateView touch views
        // directly.
        mUsersAPI.getUserInfo(userID, new Callback<UsersItem>() {

            @Override
            public void success(UsersItem usersItem, Response response) {
                mUserModel = usersItem;
                updateView();
                M.hideDialog();
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure mUserModel stays null and the header keeps its layout defaults.
                M.hideDialog();
                M.Toast(ProfileActivity.this, getString(R.string.ServerError));
            }
        });
    }

    private void updateView() {
        // Prefers the user name and falls back to the full name when the user name is null.
        if(mUserModel.getUserName() != null){
            collapsingToolbar.setTitle(mUserModel.getUserName());
        }else{
            collapsingToolbar.setTitle(mUserModel.getFullName());
        }
        // RoundedTransformation crops the avatar, and image_holder is shown while it loads and if
        // the load fails.
        Picasso.with(this)
                .load("http://api.example/Backend/image/profile/" + mUserModel.getUserImage())
                .transform(new RoundedTransformation())
                .placeholder(R.drawable.image_holder)
                .error(R.drawable.image_holder)
                .into(UserPicture);

        // With a cover name the target uses vibrant swatches. Without one it loads the
        // image_holder drawable and uses muted swatches instead, so both paths still tint the
        // header.
        if (mUserModel.getUserCover() != null) {

            coverTarget = new Target() {

                @Override
                public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                    // Palette analysis runs off the main thread, and the bitmap is shown only once
                    // the colours are ready, so the cover and its tint appear together.
                    Palette.generateAsync(bitmap, new Palette.PaletteAsyncListener() {
                        @Override
                        public void onGenerated(Palette palette) {

                            UserCover.setImageBitmap(bitmap);

                            // Each getter returns its argument when the palette has no such
                            // swatch, so the theme's primary colours are the fallback.
                            mutedColor = palette.getVibrantColor(getResources().getColor(R.color.colorPrimary));
                            mutedColorStatusBar = palette.getDarkVibrantColor(getResources().getColor(R.color.colorPrimaryDark));

                            collapsingToolbar.setContentScrimColor(mutedColor);

                            float[] hsv = new float[3];
                            Color.colorToHSV(mutedColorStatusBar, hsv);
                            // Scales brightness by 0.8: for example, a value of 0.5 becomes 0.4,
                            // which darkens the status bar beneath the toolbar.
                            hsv[2] *= 0.8f; // value component
                            mutedColorStatusBar = Color.HSVToColor(hsv);
                            // Window.setStatusBarColor exists only from Lollipop on, so older
                            // devices keep their default status bar.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                getWindow().setStatusBarColor(mutedColorStatusBar);
                            }
                        }
                    });
                }

                // Picasso hands the placeholder and error drawables to these callbacks rather than
                // to a view. With empty bodies, the cover stays as it was until a bitmap loads.
                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };

            Picasso.with(this)
                    .load("http://api.example/Backend/image/cover/" + mUserModel.getUserCover())
                    .placeholder(R.drawable.image_holder)
                    .error(R.drawable.image_holder)
                    .into(coverTarget);

        } else {

            coverTarget = new Target() {

                @Override
                public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                    Palette.generateAsync(bitmap, new Palette.PaletteAsyncListener() {
                        @Override
                        public void onGenerated(Palette palette) {

                            UserCover.setImageBitmap(bitmap);

                            // Muted swatches are used here, against vibrant ones for a real cover,
                            // with the same fallbacks to the theme colours.
                            mutedColor = palette.getMutedColor(getResources().getColor(R.color.colorPrimary));
                            mutedColorStatusBar = palette.getDarkMutedColor(getResources().getColor(R.color.colorPrimaryDark));

                            collapsingToolbar.setContentScrimColor(mutedColor);

                            float[] hsv = new float[3];
                            Color.colorToHSV(mutedColorStatusBar, hsv);
                            hsv[2] *= 0.8f; // value component
                            mutedColorStatusBar = Color.HSVToColor(hsv);
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                                getWindow().setStatusBarColor(mutedColorStatusBar);
                            }
                        }
                    });
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };

            // Decodes the bundled placeholder so the header still gets palette-driven colours when
            // the user has no cover.
            Picasso.with(this)
                    .load(R.drawable.image_holder)
                    .into(coverTarget);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initializeView() {
        UserCover = (ImageView) findViewById(R.id.userProfileCover);
        UserPicture = (ImageView) findViewById(R.id.userProfilePicture);
        toolbar = (Toolbar) findViewById(R.id.anim_toolbar);
        setSupportActionBar(this.toolbar);
        // getSupportActionBar returns the toolbar only because setSupportActionBar ran just
        // before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);

        // The Explode enter transition is set only when M.isAndroid5() is true; TargetApi covers
        // the Lollipop-only window calls.
        if (M.isAndroid5()) {
            Transition enterTrans = new Explode();
            getWindow().setEnterTransition(enterTrans);
            enterTrans.setDuration(300);
        }
    }

    private void setupTabLayout() {
        viewPager = (ViewPager) findViewById(R.id.tab_viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tabsLayout);
        mAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(mAdapter);
        // With 4 pages, a limit of 3 keeps every tab's fragment alive. From page 0, pages 1 to 3
        // are all retained, so switching tabs never recreates a fragment.
        viewPager.setOffscreenPageLimit(3);

        // Keeps the selected tab in step when the user swipes the pager.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                tabLayout.getTabAt(position).select();
            }
        });

        // Posted to the tab layout's queue so it runs after the layout is attached.
        // setupWithViewPager creates the tabs from the adapter, and this must happen before
        // setupTabIcons replaces their views.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
                tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
                setupTabIcons();
            }
        });
    }

    /**
     * Each inflated view replaces a tab's content, and because getPageTitle returns null these
     * views are the only tab labels. getTabAt returns null for an index past the tab count, so all
     * four tabs must already exist.
     */
    private void setupTabIcons() {

        TextView tabInfo = (TextView) LayoutInflater.from(this).inflate(R.layout.user_custom_tab_icon_info, null);
        tabLayout.getTabAt(0).setCustomView(tabInfo);

        TextView tabPicturesVideos = (TextView) LayoutInflater.from(this).inflate(R.layout.user_custom_tab_icon_vid_pic, null);
        tabLayout.getTabAt(1).setCustomView(tabPicturesVideos);

        TextView tabFeeds = (TextView) LayoutInflater.from(this).inflate(R.layout.user_custom_tab_icon_feeds, null);
        tabLayout.getTabAt(2).setCustomView(tabFeeds);

        TextView tabFriends = (TextView) LayoutInflater.from(this).inflate(R.layout.user_custom_tab_icon_friends, null);
        tabLayout.getTabAt(3).setCustomView(tabFriends);

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onClick(View v) {

    }

    /**
     * ViewPagerAdapter in charge of providing the tabs of the profile and the fragments that
     * will be displayed for each tabs.
     */
    public class ViewPagerAdapter extends FragmentPagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls this once per position and then reuses the fragment kept by
         * the FragmentManager. Positions 0 to 3 map to info, gallery, posts and friends; any other
         * position yields null.
         */
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new UserInfoFragment();
                    break;
                case 1:
                    fragment = new UserGalleryFragment();
                    break;
                case 2:
                    fragment = new UserPostsFragment();
                    break;
                case 3:
                    fragment = new UserFriendsFragment();
                    break;
            }
            return fragment;
        }

        /**
         * Reads the static nb_items, so changing it changes the tab count for every instance.
         */
        public int getCount() {
            return nb_items;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }
    }

}
