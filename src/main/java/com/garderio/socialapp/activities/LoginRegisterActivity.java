/*
 * Hosts the sign-in and sign-up forms as two swipeable pages. onCreate builds the pager adapter
 * over the support fragment manager and binds the tab strip to the pager, so the tab titles come
 * from the adapter's getPageTitle.
 */
package com.garderio.socialapp.activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.garderio.socialapp.app.R;
import com.garderio.socialapp.fragments.LoginFragment;
import com.garderio.socialapp.fragments.RegisterFragment;

/**
 * Sign-in / sign-up screen: two tabs, LoginFragment first, then RegisterFragment.
 */
public class LoginRegisterActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_register);

        ViewPager viewPager = (ViewPager) findViewById(R.id.loginRegisterPager);
        // The support fragment manager is needed because both pages are support-library fragments.
        // FragmentPagerAdapter keeps created pages in that manager and calls getItem only when no
        // fragment exists yet for a position.
        viewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager()));

        TabLayout tabLayout = (TabLayout) findViewById(R.id.loginRegisterTabs);
        // This is called after setAdapter so the tabs are built from the adapter's two page
        // titles.
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Page 0 signs in, page 1 signs up.
     */
    public class ViewPagerAdapter extends FragmentPagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Any position other than 0 yields the register page; with getCount at 2, only 0 and 1
            // are ever asked for.
            return position == 0 ? new LoginFragment() : new RegisterFragment();
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.login_register_sign_in : R.string.login_register_sign_up);
        }
    }
}
