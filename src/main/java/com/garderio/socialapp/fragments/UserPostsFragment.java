/*
 * Shows one user's posts in a vertically scrolling list that loads pages from the backend.
 * onCreateView reads the user id from the hosting activity's intent, binds the loading panel,
 * builds the list, adapter and swipe-refresh wiring, then requests the first page.
 * Swipe-to-refresh and the scroll listener both set the shared currentPage and call getFeedsList.
 * The success callback of getFeedsList hands the result to updateView, which replaces or appends
 * adapter contents depending on that same page value. The loading panel is shown for each request
 * and hidden on either outcome.
 */
package com.garderio.socialapp.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.garderio.socialapp.adapters.HomeListAdapter;
import com.garderio.socialapp.animation.HidingScrollLinearListener;
import com.garderio.socialapp.api.APIService;
import com.garderio.socialapp.api.PostsAPI;
import com.garderio.socialapp.app.R;
import com.garderio.socialapp.data.PostsItem;
import com.garderio.socialapp.helpers.M;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UserPostsFragment extends Fragment {

    public RecyclerView feedsList;
    public Context mContext;
    public View mView;
    public Intent mIntent;
    public LinearLayoutManager layoutManager;
    /**
     * Page asked for by the next getFeedsList call; page 1 means the response replaces the list,
     * any other value means it is appended.
     */
    int currentPage = 1;
    /**
     * Stays 0 when the hosting intent carries no userID extra.
     */
    private int userID;
    private List<PostsItem> mPostsItem;
    private HomeListAdapter mUserPostsAdapter;
    private ProgressBar mProgress;
    private SwipeRefreshLayout RefreshLayout;
    private RelativeLayout loadingPanel;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_user_feeds, container, false);
        mContext = getActivity();

        if (getActivity().getIntent().hasExtra("userID")) {
            Intent mIntent = getActivity().getIntent();
            Bundle bundle = mIntent.getExtras();
            userID = bundle.getInt("userID");
        }


        // Order matters: getFeedsList shows loadingPanel and its callbacks use the adapter and
        // RefreshLayout, so both setup calls must run before it.
        setupProgressBar();

        initializeView();

        getFeedsList();

        return mView;
    }

    public void setupProgressBar() {
        mProgress = (ProgressBar) mView.findViewById(R.id.progress_bar);
        loadingPanel = (RelativeLayout) mView.findViewById(R.id.loadingPanel);
        mProgress.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FF5252"), PorterDuff.Mode.SRC_IN);
    }

    public void initializeView() {

        feedsList = (RecyclerView) mView.findViewById(R.id.FeedsList);

        layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        feedsList.setLayoutManager(layoutManager);

        // Starts empty so the RecyclerView has an adapter before the first response arrives.
        mPostsItem = new ArrayList<>();
        mUserPostsAdapter = new HomeListAdapter(getActivity(), mPostsItem);
        feedsList.setAdapter(mUserPostsAdapter);

        RefreshLayout = (SwipeRefreshLayout) mView.findViewById(R.id.swipeFeeds);
        RefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent, R.color.colorGreenLight);
        RefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Back to page 1 so updateView replaces the list instead of appending to it.
                setCurrentPage(1);
                getFeedsList();
            }
        });

        feedsList.addOnScrollListener(new HidingScrollLinearListener(layoutManager) {
            @Override
            public void onHide() {

            }

            @Override
            public void onShow() {

            }

            @Override
            public void onLoadMore(int currentPage) {
                // The listener supplies the next page number, and storing it first makes
                // getFeedsList request that page and updateView append it.
                setCurrentPage(currentPage);
                getFeedsList();
            }
        });

    }

    public void getFeedsList() {


        // Shown before each request and hidden in both callbacks.
        loadingPanel.setVisibility(View.VISIBLE);

        PostsAPI mPostsAPI = APIService.createService(
                PostsAPI.class, M.getToken(getActivity()), "https://backend.example/Backend/");
        // Asynchronous: the call returns at once and one of the callbacks runs later with the
        // requested page of posts for userID.
        mPostsAPI.getUserPosts(userID, getCurrentPage(), new Callback<List<PostsItem>>() {
            @Override
            public void success(List<PostsItem> postsItems, Response response) {
                loadingPanel.setVisibility(View.GONE);
                updateView(postsItems);

            }

            @Override
            public void failure(RetrofitError error) {
                loadingPanel.setVisibility(View.GONE);
                // The swipe spinner is stopped here because updateView, which normally clears it,
                // does not run on failure.
                RefreshLayout.setRefreshing(false);
                M.Toast(mContext, mContext.getString(R.string.ServerError));
            }
        });


    }

    /**
     * The branch follows currentPage: on page 2 with 10 posts shown and 10 returned, the adapter's
     * list is extended and set back, giving 20; on page 1 the returned list replaces everything.
     */
    private void updateView(List<PostsItem> postsItems) {

        // If the current page != 1 then fetch older feeds and merge with new list.
        if (getCurrentPage() != 1) {
            // Fetch old list
            List<PostsItem> oldItems = mUserPostsAdapter.getPosts();
            // Merge Two Lists
            oldItems.addAll(postsItems);
            // Set to adapter
            mUserPostsAdapter.setPosts(oldItems);
        } else {
            // First loading only
            mUserPostsAdapter.setPosts(postsItems);
        }

        // Only a swipe starts the spinner, so this check covers refreshes while leaving
        // scroll-triggered loads unaffected.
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
