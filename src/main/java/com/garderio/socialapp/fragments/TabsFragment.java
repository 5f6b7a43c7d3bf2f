package com.garderio.socialapp.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garderio.socialapp.app.R;

/**
 * Home screen of MainActivity: the home feed (FavoritesFragment) and the friends to chat with
 * (FriendsChatFragment) as two tabs, nested through the child fragment manager.
 */
public class TabsFragment extends Fragment {

    public TabsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_tabs, container, false);

        ViewPager viewPager = (ViewPager) mView.findViewById(R.id.homePager);
        // The pages are nested in this fragment, so they have to use the child fragment manager;
        // they then live and die with this fragment.
        viewPager.setAdapter(new ViewPagerAdapter(getChildFragmentManager()));

        TabLayout tabLayout = (TabLayout) mView.findViewById(R.id.homeTabs);
        // setupWithViewPager builds the tabs from the adapter's getPageTitle, so it must run after
        // setAdapter.
        tabLayout.setupWithViewPager(viewPager);
        return mView;
    }

    /**
     * Page 0 is the home feed, page 1 the friends chat list.
     */
    public class ViewPagerAdapter extends FragmentPagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when it has no fragment yet for a position,
            // so a new instance per call is expected. Any position other than 0 gives the chat
            // list.
            return position == 0 ? new FavoritesFragment() : new FriendsChatFragment();
        }

        @Override
        public int getCount() {
            // Must agree with the two branches in getItem and getPageTitle.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Calls the outer fragment's getString, so it only works while that fragment is
            // attached.
            return getString(position == 0 ? R.string.tabs_home : R.string.tabs_chat);
        }
    }
}
