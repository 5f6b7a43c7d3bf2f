package com.garderio.socialapp.animation;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Scroll listener for a list: onHide() when the user scrolls down past a small distance,
 * onShow() when scrolling back up (or at the top), and onLoadMore(page) once per page when the
 * end of the list is reached while scrolling down. Pages start at 1, so the first call asks for
 * page 2; when the list gets shorter (replaced by a refresh) the counter starts over.
 * The layout manager is read from the RecyclerView itself, not from the constructor argument.
 */
public abstract class HidingScrollLinearListener extends RecyclerView.OnScrollListener {

    /**
     * Pixels scrolled in one direction before the state flips. For example, 25 px down while shown
     * calls onHide.
     */
    private static final int HIDE_THRESHOLD = 20;
    /**
     * Loading starts when the last visible index reaches total - 3. With 20 items, that is index
     * 17.
     */
    private static final int VISIBLE_THRESHOLD = 2;

    private int scrolledDistance = 0;
    private boolean controlsVisible = true;

    private int currentPage = 1;
    private int previousTotal = 0;
    private boolean loading = false;

    public HidingScrollLinearListener(LinearLayoutManager layoutManager) {
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // Other layout managers are ignored.
        if (!(recyclerView.getLayoutManager() instanceof LinearLayoutManager))
            return;
        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int firstVisibleItem = manager.findFirstVisibleItemPosition();
        int lastVisibleItem = manager.findLastVisibleItemPosition();
        int totalItemCount = manager.getItemCount();

        // Hide / show on the scroll direction
        if (firstVisibleItem == 0) {
            if (!controlsVisible) {
                onShow();
                controlsVisible = true;
            }
        } else if (scrolledDistance > HIDE_THRESHOLD && controlsVisible) {
            onHide();
            controlsVisible = false;
            scrolledDistance = 0;
        } else if (scrolledDistance < -HIDE_THRESHOLD && !controlsVisible) {
            onShow();
            controlsVisible = true;
            scrolledDistance = 0;
        }
        // Distance only grows in the direction that would flip the state, and it is reset at each
        // flip.
        if ((controlsVisible && dy > 0) || (!controlsVisible && dy < 0)) {
            scrolledDistance += dy;
        }

        // Paging
        if (totalItemCount < previousTotal) {
            currentPage = 1;
            previousTotal = totalItemCount;
            loading = false;
        }
        // A load ends only when the count grows. A page that adds nothing leaves loading set, so
        // no further call is made until the count changes.
        if (loading && totalItemCount > previousTotal) {
            loading = false;
            previousTotal = totalItemCount;
        }
        // Only downward scrolling asks for more.
        if (!loading && dy > 0 && lastVisibleItem >= totalItemCount - 1 - VISIBLE_THRESHOLD) {
            currentPage++;
            loading = true;
            previousTotal = totalItemCount;
            onLoadMore(currentPage);
        }
    }

    public abstract void onHide();

    public abstract void onShow();

    public abstract void onLoadMore(int currentPage);
}
