/*
 * Shows the friend requests the user has sent, loaded from the backend page by page into a
 * RecyclerView. onCreate builds the toolbar, progress views, list and snackbar, then fetches the
 * current page. A successful fetch either replaces the adapter's list when currentPage is 1 or
 * appends to it for any other page; a failure stops the refresh spinner and shows a snackbar whose
 * RETRY action fetches again. Swipe-to-refresh resets currentPage to 1 before reloading, so the
 * reload replaces rather than extends the list.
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

import com.garderio.socialapp.adapters.SentRequestAdapter;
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

public class SentRequestActivity extends AppCompatActivity {
    public Intent mIntent;
    private Toolbar toolbar;
    public RecyclerView sentRequestsFriendsList;
    private List<UsersItem> mUsersItems;
    private SentRequestAdapter mSentRequestAdapter;
    public LinearLayoutManager layoutManager;
    /**
     * 1-based page number sent to getSentRequestsList; updateView also reads it to decide between
     * replacing and appending.
     */
    int currentPage = 1;
    private ProgressBar mProgress;
    private SwipeRefreshLayout RefreshLayout;
    private Snackbar snackbar;
    private RelativeLayout loadingPanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sent_request);
        setupToolbar();
        setupProgressBar();
        initView();
        setupSnackBar();
        // Runs last because its callbacks touch RefreshLayout, the adapter and the snackbar, all
        // set up above.
        getSentRequestFriendsList();
    }

    public void setupProgressBar() {
        mProgress = (ProgressBar) findViewById(R.id.progress_bar);
        loadingPanel = (RelativeLayout) findViewById(R.id.loadingPanel);
        mProgress.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FF5252"), PorterDuff.Mode.SRC_IN);
    }

    public void setupSnackBar() {
        snackbar = Snackbar.make(findViewById(R.id.ParentLayoutsentRequestFriendsList), getString(R.string.ServerError), Snackbar.LENGTH_LONG)
                .setAction("RETRY", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Retries with whatever currentPage holds at tap time, not necessarily
                        // page 1.
                        getSentRequestFriendsList();
                    }
                });
        snackbar.setActionTextColor(Color.BLUE);

        View snackbarView = snackbar.getView();
        TextView textView = (TextView) snackbarView.findViewById(android.support.design.R.id.snackbar_text);
        textView.setTextColor(Color.parseColor("#FF5252"));
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.title_activity_sent_request);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    public void initView() {
        sentRequestsFriendsList = (RecyclerView) findViewById(R.id.sentRequestFriendsList);

        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        sentRequestsFriendsList.setLayoutManager(layoutManager);
        mUsersItems = new ArrayList<>();
        // The adapter starts with this empty list; later fetches hand it new lists through
        // setFriends.
        mSentRequestAdapter = new SentRequestAdapter(this, mUsersItems);
        sentRequestsFriendsList.setAdapter(mSentRequestAdapter);

        RefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeSentRequestFriendsList);
        RefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent, R.color.colorGreenLight);
        RefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // reset to the first page before reloading
                setCurrentPage(1);
                getSentRequestFriendsList();
            }
        });
    }


    public void getSentRequestFriendsList() {
        // A new service with the current token is built for each fetch.
        UsersAPI mUsersAPI = APIService.createService(UsersAPI.class, M.getToken(this), "https://api.example/Backend/");

        mUsersAPI.getSentRequestsList(getCurrentPage(), new Callback<List<UsersItem>>() {
            @Override
            public void success(final List<UsersItem> usersItems, final Response response) {
                // A success leaves currentPage unchanged, so the next load asks for the same page
                // unless setCurrentPage is called first.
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
        if (getCurrentPage() != 1) {
            // Extends the list the adapter already holds, e.g. 10 shown items plus a 3-item page 2
            // gives 13, then hands it back through setFriends.
            List<UsersItem> oldList = mSentRequestAdapter.getFriends();
            oldList.addAll(usersItems);
            mSentRequestAdapter.setFriends(oldList);
        } else {
            // Page 1 discards earlier items, so repeated refreshes do not stack copies of the same
            // requests.
            mSentRequestAdapter.setFriends(usersItems);
        }

        // Stops the refresh spinner after a success; the failure path stops it too.
        if (RefreshLayout.isRefreshing()) {
            RefreshLayout.setRefreshing(false);
        }
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Set the page before calling getSentRequestFriendsList; the value is read once when the
     * request is built and again when the response arrives.
     */
    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

}
