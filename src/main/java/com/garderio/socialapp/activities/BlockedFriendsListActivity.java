/*
 * Shows a vertical list of users fetched from the backend's blocked-friends call, one page at a
 * time, using the stored token. onCreate builds the toolbar, spinner, list and error snackbar
 * before the first fetch, because the fetch callbacks use the refresh layout and the snackbar. A
 * pull-to-refresh resets currentPage to 1 and fetches again. On success updateView replaces the
 * adapter contents for page 1 and appends them for later pages; on failure the swipe spinner stops
 * and a snackbar offers a retry.
 */
package com.garderio.socialapp.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garderio.socialapp.adapters.BlockedListAdapter;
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

public class BlockedFriendsListActivity extends AppCompatActivity {

    public RecyclerView BlockedFriendsList;
    private Toolbar toolbar;
    public Intent mIntent;
    private ProgressBar mProgress;
    private RelativeLayout loadingPanel;
    private Snackbar snackbar;
    private List<UsersItem> mUsersItems;
    private BlockedListAdapter mBlockedListAdapter;
    public LinearLayoutManager layoutManager;
    private SwipeRefreshLayout RefreshLayout;
    /**
     * One-based page number sent with each request; updateView also reads it to choose between
     * replacing and appending.
     */
    int currentPage = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_blocked_list);
        setupToolbar();
        setupProgressBar();
        initView();
        setupSnackBar();
        // Runs last because its failure callback uses snackbar, built on the line above, and
        // RefreshLayout, created in initView.
        getBlockedFriendsList();
    }

    public void setupProgressBar() {
        mProgress = (ProgressBar) findViewById(R.id.progress_bar);
        loadingPanel = (RelativeLayout) findViewById(R.id.loadingPanel);
        // SRC_IN tints only the opaque pixels of the indeterminate drawable, so the spinner keeps
        // its shape and takes the given color.
        mProgress.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FF5252"), PorterDuff.Mode.SRC_IN);
    }

    public void setupSnackBar() {
        // Built once and shown again on each failure; RETRY fetches the same page again without
        // changing currentPage.
        snackbar = Snackbar.make(findViewById(R.id.ParentLayoutBlockedFriendsList), getString(R.string.ServerError), Snackbar.LENGTH_LONG)
                .setAction("RETRY", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getBlockedFriendsList();
                    }
                });
        snackbar.setActionTextColor(Color.BLUE);
        View sbView = snackbar.getView();
        // Reaches into the snackbar's own view by its message id to recolor the message text.
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.parseColor("#FF5252"));
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.title_activity_Blocked_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    public void initView() {
        BlockedFriendsList = (RecyclerView) findViewById(R.id.BlockedFriendsList);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        BlockedFriendsList.setLayoutManager(layoutManager);
        mUsersItems = new ArrayList<>();
        // The adapter starts with this empty list; each load then swaps in content through
        // setFriends.
        mBlockedListAdapter = new BlockedListAdapter(this, mUsersItems);
        BlockedFriendsList.setAdapter(mBlockedListAdapter);

        RefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeBlockedFriendsList);
        RefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent, R.color.colorGreenLight);
        RefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Going back to page 1 makes updateView replace the rows instead of appending
                // them, so a refresh shows only the first page.
                setCurrentPage(1);
                getBlockedFriendsList();
            }
        });
    }


    public void getBlockedFriendsList() {
        UsersAPI mUsersAPI = APIService.createService(
                UsersAPI.class,
                M.getToken(this),
                "https://api.example/Backend/");
        // Asynchronous Retrofit call; success and failure run later, after this method has
        // returned.
        mUsersAPI.getBlockedFriendsList(getCurrentPage(),new Callback<List<UsersItem>>() {
            @Override
            public void success(List<UsersItem> usersItems, Response response) {
                updateView(usersItems);
            }

            @Override
            public void failure(RetrofitError error) {
                RefreshLayout.setRefreshing(false);
                snackbar.show();
            }
        });
    }

    private void updateView(List<UsersItem> usersItems) {


        // Example: on page 2, with 10 rows shown and 5 received, the adapter ends with 15 rows; on
        // page 1 the old rows are dropped.
        if (getCurrentPage() != 1) {
            List<UsersItem> oldItems = mBlockedListAdapter.getFriends();
            oldItems.addAll(usersItems);
            mBlockedListAdapter.setFriends(oldItems);
        } else {
            mBlockedListAdapter.setFriends(usersItems);
        }
        // This hides the swipe spinner after a successful load; the failure path hides it too.
        if (RefreshLayout.isRefreshing()) RefreshLayout.setRefreshing(false);
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }
}
