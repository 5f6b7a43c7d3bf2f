/*
 * Shows the signed-in user's favourite posts in a vertical, paged list. The screen also has
 * pull-to-refresh and a floating button that opens the publish screen. onCreateView sets up the
 * progress views, then the list, adapter and listeners, and only then starts the first fetch,
 * because getFavoritesList makes loadingPanel visible and needs that field already set. Each fetch
 * asks the server for currentPage. updateView then replaces the adapter's posts when that page is
 * 1 and appends them for any other page. Pull-to-refresh resets the page to 1, while the scroll
 * listener sets a later page and loads it.
 */
package com.garderio.socialapp.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.garderio.socialapp.activities.PublishActivity;
import com.garderio.socialapp.adapters.FavoritesAdapter;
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

public class FavoritesFragment extends Fragment implements View.OnClickListener {
    private ProgressBar mProgress;
    public Intent mIntent;
    public Context mContext;
    public RecyclerView FavoritesList;
    private SwipeRefreshLayout RefreshLayout;
    /**
     * Starts empty and is given to the adapter in initializeView; later results reach the adapter
     * through setPosts rather than through this field.
     */
    private List<PostsItem> mPostsItem;
    private FloatingActionButton btnShare;
    private RelativeLayout loadingPanel;
    private FavoritesAdapter mFavoritesAdapter;
    public LinearLayoutManager layoutManager;
    public View mView;
    /**
     * Page that the next fetch requests; the value 1 is what makes updateView replace the list
     * instead of appending to it.
     */
    int currentPage = 1;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_favorites, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.app_name);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setShowHideAnimationEnabled(true);
        // Must run before getFavoritesList, which shows loadingPanel and needs it already
        // assigned.
        setupProgressBar();
        initializeView();
        getFavoritesList(getActivity());

        return mView;
    }

    public void setupProgressBar() {
        mProgress = mView.findViewById(R.id.progress_bar);
        loadingPanel = mView.findViewById(R.id.loadingPanel);
        // Tints the spinner's indeterminate drawable with a fixed colour; SRC_IN keeps the
        // drawable's shape and paints it in that colour.
        mProgress.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FF5252"), android.graphics.PorterDuff.Mode.SRC_IN);
    }

    public void initializeView() {
        FavoritesList = mView.findViewById(R.id.FavoritesList);
        layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        FavoritesList.setLayoutManager(layoutManager);
        btnShare = mView.findViewById(R.id.floatFavoriteButton);
        btnShare.setOnClickListener(this);
        mPostsItem = new ArrayList<PostsItem>();
        mFavoritesAdapter = new FavoritesAdapter(getActivity(), mPostsItem);
        FavoritesList.setAdapter(mFavoritesAdapter);
        RefreshLayout = mView.findViewById(R.id.swipeFavorites);
        RefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent, R.color.colorGreenLight);
        // A pull goes back to page 1, so the response replaces the list instead of appending a
        // second copy of the first page.
        RefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                setCurrentPage(1);
                getFavoritesList(getActivity());
            }
        });
        FavoritesList.addOnScrollListener(new HidingScrollLinearListener(layoutManager) {
            @Override
            public void onHide() {
                // The cast assumes the button sits in a FrameLayout. Adding the bottom margin
                // moves the button past the screen edge; for example, a height of 56 px and a
                // margin of 16 px slide it down 72 px.
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) btnShare.getLayoutParams();
                int fabBottomMargin = lp.bottomMargin;
                btnShare.animate().translationY(btnShare.getHeight() + fabBottomMargin).setInterpolator(new AccelerateInterpolator(2)).start();
            }

            @Override
            public void onShow() {
                // Returns the button to its laid-out position when scrolling reverses.
                btnShare.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
            }

            @Override
            public void onLoadMore(int current_page) {
                setCurrentPage(current_page);
                getFavoritesList(getActivity());
            }

        });
    }

    /**
     * Builds a PostsAPI client with the stored token on every call and fetches asynchronously.
     * updateView reads currentPage when the response arrives, not when the request was made.
     */
    public void getFavoritesList(final Context mContext) {
        loadingPanel.setVisibility(View.VISIBLE);
        PostsAPI postsAPI = APIService.createService(PostsAPI.class, M.getToken(mContext), "https://api-host.example/Backend/");
        postsAPI.getUserFavorites(getCurrentPage(), new Callback<List<PostsItem>>() {
            @Override
            public void success(List<PostsItem> postsItems, Response response) {
                loadingPanel.setVisibility(View.GONE);
                updateView(postsItems);
            }

            @Override
            public void failure(RetrofitError error) {
                loadingPanel.setVisibility(View.GONE);
                // The refresh spinner is stopped on failure too; otherwise it keeps spinning after
                // a failed pull.
                RefreshLayout.setRefreshing(false);
                M.Toast(mContext, mContext.getString(R.string.ServerError));
            }
        });
    }

    private void updateView(List<PostsItem> postsItems) {
        // Pages after the first extend the current list; for example, 10 posts shown plus 8 from
        // page 2 gives 18. Page 1 swaps in the response as it is.
        if (getCurrentPage() != 1) {
            List<PostsItem> oldItems = mFavoritesAdapter.getPosts(); // Get current array list
            oldItems.addAll(postsItems); // add to the current array list
            mFavoritesAdapter.setPosts(oldItems); // update the adapter list
        } else {
            mFavoritesAdapter.setPosts(postsItems);
        }
        // Only a pull turns the refresh indicator on, so scroll-triggered loads pass this check
        // without changing anything.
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

    @Override
    public void onClick(View v) {
        // Only the floating button is registered with this listener; any other id falls through
        // with no action.
        switch (v.getId()) {
            case R.id.floatFavoriteButton:
                Intent intent = new Intent(getActivity(), PublishActivity.class);
                getActivity().startActivity(intent);
                break;
        }
    }
}
