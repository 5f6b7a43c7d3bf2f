/*
 * Shows the user's friends in a vertical list with pull-to-refresh. It also has an options menu
 * that opens the sent-requests, new-requests and blocked-friends screens, and a retry snackbar for
 * load errors. onCreateView wires the list first, then the progress views, menu flag and snackbar,
 * and fetches last, since the fetch uses loadingPanel and its failure path uses snackbar.
 * Responses pass through updateView, which replaces the list when currentPage is 1 and appends
 * otherwise. No scroll listener is attached here, so within this class the page is only ever set
 * back to 1; another page is requested only if setCurrentPage is called from elsewhere.
 */
package com.garderio.socialapp.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garderio.socialapp.activities.BlockedFriendsListActivity;
import com.garderio.socialapp.activities.NewRequestsActivity;
import com.garderio.socialapp.activities.SentRequestActivity;
import com.garderio.socialapp.adapters.FriendsAdapter;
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

public class FriendsFragment extends Fragment {
    private ProgressBar mProgress;
    public Intent mIntent;
    public Context mContext;
    public RecyclerView friendsList;
    private SwipeRefreshLayout RefreshLayout;
    private RelativeLayout loadingPanel;
    private FriendsAdapter mFriendsAdapter;
    public LinearLayoutManager layoutManager;
    public View mView;
    /**
     * Page that the next fetch requests; 1 means replace and any other value means append in
     * updateView.
     */
    int currentPage = 1;
    /**
     * Empty list given to the adapter at creation; loaded friends reach the adapter through
     * setFriends.
     */
    private List<UsersItem> mUsersItems = new ArrayList<>();
    private Snackbar snackbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_friends, container, false);
        // Sets up the list, adapter and refresh listener; it must run before getFriendsList, like
        // setupProgressBar.
        initView();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_Friends);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setShowHideAnimationEnabled(true);
        setupProgressBar();
        // Without this call the fragment's onCreateOptionsMenu is not invoked, and the request and
        // blocked-list items do not appear.
        setHasOptionsMenu(true);
        setupSnackBar();
        getFriendsList();
        return mView;
    }

    public void setupProgressBar() {
        mProgress = mView.findViewById(R.id.progress_bar);
        loadingPanel = mView.findViewById(R.id.loadingPanel);
        mProgress.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FF5252"), android.graphics.PorterDuff.Mode.SRC_IN);
    }

    public void setupSnackBar(){
        // Built once and reused for every failure; RETRY fetches the current page again.
        snackbar = Snackbar.make(mView.findViewById(R.id.ParentLayoutFriends), getString(R.string.ServerError), Snackbar.LENGTH_LONG)
                .setAction("RETRY", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getFriendsList();
                    }
                });
        snackbar.setActionTextColor(Color.BLUE);
        // snackbar_text is the support library's id for the message view, so this recolours the
        // error text.
        TextView textView = snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
        textView.setTextColor(Color.parseColor("#FF5252"));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the items from main_menu to the host's action bar.
        inflater.inflate(R.menu.main_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is ignored; the decision comes from the item id checks below.
        super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.sent_request){
            Intent startIntent = new Intent(getActivity(),SentRequestActivity.class);
            startActivity(startIntent);
        }else if(item.getItemId() == R.id.New_Request){
            Intent startIntent = new Intent(getActivity(),NewRequestsActivity.class);
            startActivity(startIntent);
        }else if (item.getItemId() == R.id.list_blocked){
            Intent startIntent = new Intent(getActivity(),BlockedFriendsListActivity.class);
            startActivity(startIntent);
        }
        // Reports every selection as handled, whether or not one of the three ids matched.
        return true;
    }

    private void initView() {
        friendsList = mView.findViewById(R.id.friendsList);
        layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        friendsList.setLayoutManager(layoutManager);
        mFriendsAdapter = new FriendsAdapter(getActivity(), mUsersItems);
        friendsList.setAdapter(mFriendsAdapter);
        RefreshLayout = mView.findViewById(R.id.swipeFriends);
        RefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent, R.color.colorGreenLight);
        RefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting to page 1 makes updateView replace the list with the fresh response.
                setCurrentPage(1);
                getFriendsList();
            }
        });
    }

    public void getFriendsList() {
        loadingPanel.setVisibility(View.VISIBLE);
        UsersAPI mUsersAPI = APIService.createService(UsersAPI.class, M.getToken(getActivity()), "https://api-host.example/Backend/");
        // A client carrying the stored token is created per call, and the response arrives
        // asynchronously.
        mUsersAPI.getFriendsList(getCurrentPage(), new Callback<List<UsersItem>>() {
            @Override
            public void success(List<UsersItem> usersItems, Response response) {
                loadingPanel.setVisibility(View.GONE);
                updateView(usersItems);
            }

            @Override
            public void failure(RetrofitError error) {
                loadingPanel.setVisibility(View.GONE);
                // The pull indicator is stopped on failure too, before the retry snackbar appears.
                RefreshLayout.setRefreshing(false);
                snackbar.show();
            }
        });
    }

    private void updateView(List<UsersItem> usersItems) {
        // For a page other than 1, the results are appended to the adapter's current list; for
        // example, 15 friends plus 10 more gives 25. Page 1 replaces the list outright.
        if (getCurrentPage() != 1) {
            List<UsersItem> oldItems = mFriendsAdapter.getFriends(); // Get current array list
            oldItems.addAll(usersItems); // add to the current array list
            mFriendsAdapter.setFriends(oldItems); // update the adapter list
        } else {
            mFriendsAdapter.setFriends(usersItems);
        }
        // The indicator is on only after a pull, so loads started by a retry or on first creation
        // skip this.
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
