package com.garderio.socialapp.animation;

import android.support.v7.widget.GridLayoutManager;

/**
 * The same hide/show and paging listener for a grid. The constructor argument is not used
 * (callers may pass null); the grid's manager is read from the RecyclerView while scrolling.
 */
public abstract class HidingScrollGridListener extends HidingScrollLinearListener {

    /**
     * GridLayoutManager extends LinearLayoutManager, so the parent's check accepts grids.
     */
    public HidingScrollGridListener(GridLayoutManager layoutManager) {
        super(layoutManager);
    }
}
