package com.garderio.socialapp.fragments;

import android.app.SearchManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.garderio.socialapp.adapters.SearchFriendsAdapter;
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

/**
 * Shows server-side friend search results. It loads "Suggestions" until the query is longer than 3
 * characters.
 */
public class SearchFriendsFragment extends Fragment {
    private View mView;
    private ProgressBar mProgress;
    private SearchView searchView;
    private RelativeLayout loadingPanel;
    public RecyclerView findFriendsList;
    public LinearLayoutManager layoutManager;
    public SearchFriendsAdapter mFriendsAdapter;
    public List<UsersItem> mFriends = new ArrayList<>();
    private String mQuery;


    public SearchFriendsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_search_friends, container, false);
        (((AppCompatActivity) getActivity()).getSupportActionBar()).setTitle(R.string.title_Search);

        initializeView();
        setHasOptionsMenu(true);
        setupProgressBar();

        // The list starts populated with suggestions before the user types anything.
        SearchFriends("Suggestions");
        return mView;
    }

    public void setupProgressBar() {
        mProgress = (ProgressBar) mView.findViewById(R.id.progress_bar);
        loadingPanel = (RelativeLayout) mView.findViewById(R.id.loadingPanel);
        mProgress.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FF5252"), PorterDuff.Mode.SRC_IN);
    }

    public void initializeView() {

        findFriendsList = (RecyclerView) mView.findViewById(R.id.findFriendsList);

        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        mFriendsAdapter = new SearchFriendsAdapter(getActivity(), mFriends);

        findFriendsList.setLayoutManager(layoutManager);
        findFriendsList.setAdapter(mFriendsAdapter);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search, menu);

        //android.app.SearchManager app provides a set of preferences that allow developers to control search functionality in their applications.
        final SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        // The search widget lives in the options menu, which is why setHasOptionsMenu(true) is
        // required in onCreateView.
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

        //set iconified=true means that the widget will collapse down to an icon that the user can tap to activate it.
        searchView.setIconified(true);

        //We need to give the SearchView a reference to our SearchableInfo object.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

        //Set the query text listener
        //Implemented in  onQueryTextChange callback to determine when the user has typed more than three letters
        searchView.setOnQueryTextListener(mQueryTextListener);


        searchView.setQueryHint("Search Friends");
    }

    //All your search functionality is executed by listening for query text events with a SearchView.OnQueryTextListener.
    private SearchView.OnQueryTextListener mQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves submit to the SearchView's default handling. Results already
            // update on each keystroke.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            //this is Called every time it changes, which means we get right away updated on every
            //character that the user enters. Then use that to search friends

            //check if user typed more than 3 chars, until then we show him suggestions
            if (newText.length() <= 3) {
                SearchFriends("Suggestions");
            } else {
                SearchFriends(newText);
            }
            return true;
        }
    };

    // Start a search for the given string and clear the current list
    public void SearchFriends(String query) {
        // Filter always returns mFriends, which is never null, so the list is always cleared. The
        // request is asynchronous, so this clear runs before any results arrive.
        final List<UsersItem> filteredModelList = Filter(query);
        if (filteredModelList != null) {
            mFriends.clear();
        }
    }

    private List<UsersItem> Filter(final String query) {
        // Every keystroke starts a new request. Replies can arrive out of order; only the reply to
        // the latest query is shown.
        mQuery = query;
        loadingPanel.setVisibility(View.VISIBLE);

        UsersAPI mUsersAPI = APIService.createService(UsersAPI.class, M.getToken(getActivity()), "https://api-host.example/Backend/");
        mUsersAPI.SearchFriends(query, new Callback<List<UsersItem>>() {
            @Override
            public void success(List<UsersItem> userItems, Response response) {
                if (!query.equals(mQuery))
                    return;
                loadingPanel.setVisibility(View.GONE);
                mFriendsAdapter.setFriends(userItems);
                // This swaps the field to the server's list, so the next clear() empties that list
                // instead of the one first given to the adapter.
                mFriends = userItems;
            }

            @Override
            public void failure(RetrofitError error) {
                if (!isAdded())
                    return;
                loadingPanel.setVisibility(View.GONE);
                M.Toast(getActivity(), getString(R.string.ServerError));
            }
        });

        return mFriends;
    }
}
