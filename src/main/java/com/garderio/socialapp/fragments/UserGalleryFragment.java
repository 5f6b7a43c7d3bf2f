/*
 * Shows one user's posts as a paged grid loaded from a server. onCreateView reads the user id from
 * the host activity's intent, inflates the layout, wires the adapter, button and scroll listener,
 * sets a 5-column grid on wide screens or 3 otherwise, and asks for the first page. Both the
 * scroll listener and the load-more button set currentPage and then call getFeedsList, whose
 * callback replaces the list for page 1 or appends to it for later pages. A loading panel shows
 * while a request runs and hides when it succeeds or fails.
 */
package com.garderio.socialapp.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.garderio.socialapp.adapters.UserGalleryPostsAdapter;
import com.garderio.socialapp.animation.HidingScrollGridListener;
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

public class UserGalleryFragment extends Fragment implements View.OnClickListener{

    public View mView;
    private List<PostsItem> mPostsItem;
    private UserGalleryPostsAdapter mUserGalleryPostsAdapter;
    public RecyclerView feedsList;
    public GridLayoutManager layoutManager;
    public Context mContext;
    public Intent mIntent;
    private ProgressBar mProgress;
    private Button btnLoadMore;
    private int userID;
    /**
     * Starts at 1, so the first response replaces the adapter contents; later values make
     * updateView append instead.
     */
    int currentPage = 1;
    private RelativeLayout loadingPanel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without the extra, userID stays 0 and the request is still sent with that value.
        if(getActivity().getIntent().hasExtra("userID")){
            userID = getActivity().getIntent().getExtras().getInt("userID");
        }

        Configuration config = getResources().getConfiguration();

        // Screens whose smallest width is at least 600dp get 5 columns; a 360dp phone gets 3.
        // Otherwise both branches are the same.
        if(config.smallestScreenWidthDp >= 600){
            mView = inflater.inflate(R.layout.fragment_user_gallery, container, false);
            // Must run before the grid setup below, because it assigns feedsList and the adapter
            // that the span lookup calls.
            initializeView();
            layoutManager = new GridLayoutManager(getActivity(), 5);
            feedsList.setLayoutManager(layoutManager);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // A header spans the whole row (5 or 3 columns) so it sits alone; every other
                    // cell takes one column.
                    return (mUserGalleryPostsAdapter.isHeader(position) ? layoutManager.getSpanCount() : 1);
                }
            });
            // Has to come before getFeedsList, which shows loadingPanel straight away.
            setupProgressBar();
            getFeedsList();
        }
        else {
            mView = inflater.inflate(R.layout.fragment_user_gallery, container, false);
            initializeView();
            layoutManager = new GridLayoutManager(getActivity(), 3);
            feedsList.setLayoutManager(layoutManager);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return (mUserGalleryPostsAdapter.isHeader(position) ? layoutManager.getSpanCount() : 1);
                }
            });
            setupProgressBar();
            getFeedsList();
        }


        return mView;
    }

    public void setupProgressBar() {
        mProgress = (ProgressBar) mView.findViewById(R.id.progress_bar);
        loadingPanel = (RelativeLayout) mView.findViewById(R.id.loadingPanel);
        // SRC_IN keeps the spinner drawable's shape but paints it in the given colour.
        mProgress.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FF5252"), android.graphics.PorterDuff.Mode.SRC_IN);
    }

    public void initializeView() {
        feedsList = (RecyclerView) mView.findViewById(R.id.GalleryList);
        // The adapter starts with this empty list; updateView later gives it the fetched lists.
        mPostsItem = new ArrayList<>();
        mUserGalleryPostsAdapter = new UserGalleryPostsAdapter(getActivity(),mPostsItem);
        feedsList.setAdapter(mUserGalleryPostsAdapter);
        btnLoadMore = (Button) mView.findViewById(R.id.LoadMoreBtn);
        btnLoadMore.setOnClickListener(this);
        feedsList.addOnScrollListener(new HidingScrollGridListener(layoutManager) {
            /*
            Move the load-more button back to its resting position
             */
            @Override
            public void onHide() {
                btnLoadMore.animate()
                        .translationY(0)
                        .setInterpolator(new DecelerateInterpolator(2))
                        .start();
            }

            /*
            Slide the load-more button down past its bottom margin
             */
            @Override
            public void onShow() {
                // The cast requires the button's parent to be a FrameLayout, or this throws
                // ClassCastException.
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) btnLoadMore.getLayoutParams();
                int fabBottomMargin = lp.bottomMargin;
                // Moves the button down by its height plus its margin, e.g. 48px high with a 16px
                // margin gives 64px.
                btnLoadMore.animate()
                        .translationY(btnLoadMore.getHeight() + fabBottomMargin)
                        .setInterpolator(new AccelerateInterpolator(2))
                        .start();
            }

            @Override
            public void onLoadMore(int current_page) {
                // The listener's page number overwrites currentPage rather than adding one to it.
                setCurrentPage(current_page);
                getFeedsList();
            }
        });
    }

    public void getFeedsList() {
        loadingPanel.setVisibility(View.VISIBLE);
        PostsAPI postsAPI = APIService.createService(PostsAPI.class,M.getToken(getActivity()),"https://gallery-server.example/Backend/");
        // Retrofit calls back on the main thread, so the view changes below run there.
        postsAPI.getUserPostsGallery(userID, getCurrentPage(), new Callback<List<PostsItem>>() {

            @Override
            public void success(List<PostsItem> postsItems, Response response) {
                loadingPanel.setVisibility(View.GONE);
                updateView(postsItems);
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure only the panel hides; the list and currentPage stay as they were.
                loadingPanel.setVisibility(View.GONE);
            }
        });
    }

    private void updateView(List<PostsItem> postsItems) {
        // Pages after the first append: 10 shown items plus 10 fetched on page 2 gives the adapter
        // 20. Page 1 replaces everything.
        if(getCurrentPage()!=1){
            List<PostsItem> oldItems=mUserGalleryPostsAdapter.getUserFeeds();
            oldItems.addAll(postsItems);
            mUserGalleryPostsAdapter.setUserFeeds(oldItems);
        }
        else{
            mUserGalleryPostsAdapter.setUserFeeds(postsItems);
        }
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.LoadMoreBtn: {
                // Steps the page by one, e.g. 3 becomes 4, then fetches that page.
                setCurrentPage(getCurrentPage() + 1);
                getFeedsList();
                break;
            }
        }
    }
}
