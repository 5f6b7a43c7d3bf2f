/*
 * Loads a user's friend list from UsersAPI one page at a time and shows it in a RecyclerView with
 * pull-to-refresh. currentPage is the shared state: the request sends it, and updateView uses it
 * to decide whether the reply replaces the adapter's list (page 1) or is appended to it.
 * Swipe-to-refresh resets to page 1 before reloading. A failed request shows a prepared snackbar
 * whose RETRY action repeats the request for the current page.
 */
package com.garderio.socialapp.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garderio.socialapp.adapters.UserFriendsAdapter;
import com.garderio.socialapp.api.APIService;
import com.garderio.socialapp.api.UsersAPI;
import com.garderio.socialapp.app.R;
import com.garderio.socialapp.data.UsersItem;
import com.garderio.socialapp.helpers.M;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UserFriendsFragment extends Fragment {

    public Context mContext;
    /**
     * Stays 0 when the launching intent carries no userID extra.
     */
    private int userID;
    public View mView;
    public Intent mIntent;
    private ProgressBar mProgress;
    private RelativeLayout loadingPanel;
    private SwipeRefreshLayout RefreshLayout;
    private Snackbar snackbar;
    public RecyclerView friendsList;
    public LinearLayoutManager layoutManager;
    private UserFriendsAdapter mUserFriendsAdapter;
    /**
     * Starts at 1. Within this class only the refresh listener writes it, through
     * setCurrentPage(1), so later pages are requested only after setCurrentPage is called with a
     * larger value.
     */
    int currentPage = 1;
    private List<UsersItem> mUsersItems = new ArrayList<UsersItem>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_friends, container, false);

        if (getActivity().getIntent().hasExtra("userID")) {
            userID = getActivity().getIntent().getExtras().getInt("userID");
        }

        // The views, progress bar and snackbar are set up before the first request, because
        // getUserFriendsList shows loadingPanel immediately and its failure path shows the
        // snackbar.
        initView();
        setupProgressBar();
        setupSnackBar();
        getUserFriendsList();
        return mView;
    }

    public void setupProgressBar() {
        mProgress = (ProgressBar) mView.findViewById(R.id.progress_bar);
        loadingPanel = (RelativeLayout) mView.findViewById(R.id.loadingPanel);
        mProgress.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FF5252"), PorterDuff.Mode.SRC_IN);
    }

    public void setupSnackBar() {
        // The snackbar is built once and shown again on each failure, rather than created for
        // every error.
        snackbar = Snackbar.make(mView.findViewById(R.id.ParentLayoutFriends), getString(R.string.ServerError), Snackbar.LENGTH_LONG);
        snackbar.setAction("RETRY", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry reuses the current page, so after a failed refresh it asks for page 1
                // again.
                getUserFriendsList();
            }
        });

        snackbar.setActionTextColor(Color.BLUE);
        View snackbarView = snackbar.getView();
        // snackbar_text is the design library's ID for the message view inside the snackbar
        // layout.
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.parseColor("#FF5252"));
    }

    private void initView() {

        friendsList = (RecyclerView) mView.findViewById(R.id.friendsList);

        layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        friendsList.setLayoutManager(layoutManager);
        // The adapter starts with the empty mUsersItems list; content arrives only through
        // setFriends in updateView.
        mUserFriendsAdapter = new UserFriendsAdapter(getActivity(), mUsersItems);
        friendsList.setAdapter(mUserFriendsAdapter);

        RefreshLayout = (SwipeRefreshLayout) mView.findViewById(R.id.swipeFriends);
        RefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent, R.color.colorGreenLight);
        RefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting to page 1 first makes updateView replace the list instead of appending
                // to it.
                setCurrentPage(1);
                getUserFriendsList();
            }
        });

    }

    public void getUserFriendsList() {
        loadingPanel.setVisibility(View.VISIBLE);
        UsersAPI mUsersAPI = APIService.createService(UsersAPI.class, M.getToken(getActivity()), "https://api-host.example/Backend/");
        // The call is asynchronous and returns at once, and loadingPanel stays visible until one
        // of the callbacks hides it.
        mUsersAPI.getUserFriendsList(userID, getCurrentPage(), new Callback<List<UsersItem>>() {

            @Override
            public void success(List<UsersItem> usersItems, Response response) {
                loadingPanel.setVisibility(View.GONE);
                updateView(usersItems);
            }

            @Override
            public void failure(RetrofitError error) {
                loadingPanel.setVisibility(View.GONE);
                RefreshLayout.setRefreshing(false);
                // The same prepared snackbar is shown for every failure, whatever the error.
                snackbar.show();
            }
        });
    }

    private void updateView(List<UsersItem> usersItems) {

        // For any page other than 1, the new items are added after the adapter's current ones.
        // With 10 friends shown and 10 more on page 2, the adapter is given 20 items.
        if (getCurrentPage() != 1) {
            List<UsersItem> oldItems = mUserFriendsAdapter.getFriends();
            oldItems.addAll(usersItems);
            mUserFriendsAdapter.setFriends(oldItems);
        } else {
            mUserFriendsAdapter.setFriends(usersItems);
        }

        // The spinner is stopped after a success; the failure path stops it too.
        if (RefreshLayout.isRefreshing()) {
            RefreshLayout.setRefreshing(false);
        }
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }
}
