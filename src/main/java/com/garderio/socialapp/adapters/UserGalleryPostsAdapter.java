/*
 * Shows a user's posts as a RecyclerView gallery, with an ad header at row 0 and one row per post
 * after it. getItemViewType, onCreateViewHolder and onBindViewHolder agree that row n shows post
 * n-1, and a null or empty list shows a single empty-message row. Each post row is set up as a
 * photo, as a video thumbnail, or with all media hidden, based on its feed type and file. Tapping
 * a row or its play button opens the single-post screen for that post.
 */
package com.garderio.socialapp.adapters;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.garderio.socialapp.activities.SinglePostActivity;
import com.garderio.socialapp.animation.AnimationView;
import com.garderio.socialapp.app.R;
import com.garderio.socialapp.data.PostsItem;
import com.garderio.socialapp.helpers.M;
import com.garderio.socialapp.preferences.UserPreference;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import java.util.List;

public class UserGalleryPostsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These values are only used as view-type keys, so they must stay distinct.
     */
    private static final int TYPE_HEADER = 2; // Declaring Variable to Understand which View is being worked on
    // IF the view under inflation and population is header or Item
    private static final int TYPE_ITEM = 1;
    private static final int EMPTY_VIEW = 3;
    public Activity mActivity;
    /**
     * Holds the last bound position, which the next bind uses to pick the animation direction.
     */
    private int mPreviousPosition = 0;
    /**
     * The caller's list is held by reference and may be null. getItemViewType and getItemCount
     * both handle null.
     */
    private List<PostsItem> mPostsItem;
    private LayoutInflater mInflater;

    public UserGalleryPostsAdapter(Activity activity, List<PostsItem> postsItems) {
        this.mActivity = activity;
        mInflater = LayoutInflater.from(activity);
        this.mPostsItem = postsItems;
    }

    public List<PostsItem> getUserFeeds() {
        return mPostsItem;
    }

    /**
     * Replaces the list reference and rebinds all rows. Null is accepted and yields the empty row.
     */
    public void setUserFeeds(List<PostsItem> mData) {
        this.mPostsItem = mData;
        notifyDataSetChanged();
    }

    /**
     * Only row 0 is the header. Every other row maps to post position-1.
     */
    public boolean isHeader(int position) {
        return position == 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The empty check comes first, so an empty or null list never shows a header. With two
        // posts, rows 0, 1 and 2 are header, item and item.
        return mPostsItem == null || mPostsItem.size() == 0 ? EMPTY_VIEW : isHeader(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;

        if (viewType == TYPE_HEADER) { // Here Watch Out for the Type of view Created
            View v = mInflater.inflate(R.layout.ads_header, parent, false);
            vh = new HeaderViewHolder(v);
        } else if (viewType == TYPE_ITEM) {
            View v = mInflater.inflate(R.layout.user_gallery_item, parent, false);
            vh = new UserFeedsViewHolder(v);
        } else {
            View v = mInflater.inflate(R.layout.empty_view_layout, parent, false);
            vh = new EmptyViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof UserFeedsViewHolder) {
            // Get Posts
            PostsItem postsItem = mPostsItem.get(position - 1);

            UserFeedsViewHolder userFeedsViewHolder = (UserFeedsViewHolder) holder;

            // Check if Post Type Photo
            if (postsItem.getFeedFile() != null && postsItem.getFeedType().equals("1")) {
                userFeedsViewHolder.frameVideo.setVisibility(View.GONE);
                userFeedsViewHolder.image.setVisibility(View.VISIBLE);
                // Get Image
                Picasso.with(mActivity.getApplicationContext()).
                        load("http://app-server.example/Backend/image/home/" + postsItem.getFeedFile())
                        .placeholder(R.drawable.image_holder)
                        .error(R.drawable.image_holder)
                        .into(userFeedsViewHolder.image);
            }
            // Check if Post Type Video
            else if (postsItem.getFeedFile() != null && postsItem.getFeedType().equals("2")) {
                // Feed type "2" with a file is a video. The frame and its thumbnail are shown, and
                // the VideoView stays hidden, so nothing plays inside the list. The thumbnail
                // comes from getFeedVideoThumbnail, not from the feed file.
                userFeedsViewHolder.image.setVisibility(View.GONE);
                userFeedsViewHolder.frameVideo.setVisibility(View.VISIBLE);
                userFeedsViewHolder.image.setVisibility(View.GONE);
                userFeedsViewHolder.videoThumbnail.setVisibility(View.VISIBLE);
                userFeedsViewHolder.videoView.setVisibility(View.GONE);
                Picasso.with(mActivity)
                        .load("http://app-server.example/Backend/image/home/" + postsItem.getFeedVideoThumbnail())
                        .placeholder(R.drawable.video_image_holder)
                        .error(R.drawable.video_image_holder)
                        .into(userFeedsViewHolder.videoThumbnail);
            } else {
                // A post with no file, or any other feed type, hides all media views, leaving only
                // the row's other content.
                userFeedsViewHolder.image.setVisibility(View.GONE);
                userFeedsViewHolder.frameVideo.setVisibility(View.GONE);
                userFeedsViewHolder.image.setVisibility(View.GONE);
                userFeedsViewHolder.videoThumbnail.setVisibility(View.GONE);
                userFeedsViewHolder.videoView.setVisibility(View.GONE);
            }
        } else if (holder instanceof HeaderViewHolder) {

            // A new ad request is built and loaded on every header bind, but only when the ads
            // preference is on.
            HeaderViewHolder hView = (HeaderViewHolder) holder;

            // Check if ads visibility is set Or not
            if (UserPreference.adsVisibility(mActivity)) {
                // If ads visibility is set then show
                hView.mAdView.setVisibility(View.VISIBLE);

                // Create an ad request.
                final AdRequest adRequest = new AdRequest.Builder().build();

                hView.mAdView.loadAd(adRequest);
            }

        } else if (holder instanceof EmptyViewHolder) {
            final EmptyViewHolder emptyViewHolder = (EmptyViewHolder) holder;
            emptyViewHolder.emptyView.setText(R.string.NoPosts);
        }
        //Animate
        if (position > mPreviousPosition) {
            // Rows past the last bound position animate with true, and earlier ones with false,
            // before the position is saved.
            AnimationView.animateY(holder, true);
        } else {
            AnimationView.animateY(holder, false);
        }
        mPreviousPosition = position;
    }

    @Override
    public long getItemId(int position) {
        // The row position is returned as the id, so ids move when posts are removed.
        return position;
    }

    @Override
    public int getItemCount() {
        // One extra row for the header. A null list still counts 1, for the empty-message row.
        return mPostsItem != null ? mPostsItem.size() + 1 : 1;
    }

    public void remove(int position) {
        mPostsItem.remove(position);
        // The list index is shifted by one to get the row to animate out, because of the header.
        // Index 0 is announced as row 1.
        notifyItemRemoved(position + 1); // row 0 is the header
    }

    /**
     * Binds one post row. Clicks on the row and on the play button both reach onClick, which
     * treats them the same way.
     */
    private class UserFeedsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView image;
        android.widget.VideoView videoView;
        ProgressBar mProgressBarVideo;
        ImageView videoThumbnail;

        FrameLayout frameVideo;

        ImageButton btnPlay;


        public UserFeedsViewHolder(View itemView) {
            super(itemView);

            image = (ImageView) itemView.findViewById(R.id.imagePreview);
            videoView = (VideoView) itemView.findViewById(R.id.videoPreview);

            itemView.setOnClickListener(this);

            mProgressBarVideo = (ProgressBar) itemView.findViewById(R.id.progress_bar_video);

            // Tints the indeterminate spinner white with SRC_IN, so only its shape takes the new
            // color.
            mProgressBarVideo.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);

            videoThumbnail = (ImageView) itemView.findViewById(R.id.videoThumbnail);
            frameVideo = (FrameLayout) itemView.findViewById(R.id.frameVideo);
            btnPlay = (ImageButton) itemView.findViewById(R.id.btnPlay);

            btnPlay.setOnClickListener(this);
            itemView.setOnClickListener(this);

        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onClick(View view) {

            // NO_POSITION means the row is being removed or rebound, so the click is dropped
            // instead of indexing a stale position.
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                return; // the row is being removed or rebound
            // Subtracting 1 turns the row position into a post index, because of the header row.
            PostsItem postsItem = mPostsItem.get(getAdapterPosition() - 1);
            // Check API Version
            // If API 21 or higher
            if (M.isAndroid5()) {
                // SinglePostActivity receives the post id as "FeedID" and the holder id as
                // "userID". On the M.isAndroid5 path, the tapped view is the shared element of a
                // scene transition.
                Intent mIntent = new Intent(mActivity, SinglePostActivity.class);
                // Add data
                mIntent.putExtra("FeedID", postsItem.getId());
                mIntent.putExtra("userID", postsItem.getHolderID());
                // Apply Animation
                String transitionName = mActivity.getString(R.string.picture_profile);
                ActivityOptions options =
                        ActivityOptions.makeSceneTransitionAnimation(mActivity,
                                view,           // Starting view
                                transitionName  // The String
                        );
                //Start the Intent
                mActivity.startActivity(mIntent, options.toBundle());
            } else {
                // Same extras as the transition path, started without an animation.
                Intent mIntent = new Intent(mActivity, SinglePostActivity.class);
                // Add data
                mIntent.putExtra("FeedID", postsItem.getId());
                mIntent.putExtra("userID", postsItem.getHolderID());
                // Start Intent Without effect
                mActivity.startActivity(mIntent);
            }
        }
    }

    /**
     * Holds the text for the single row shown when the user has no posts.
     */
    public class EmptyViewHolder extends RecyclerView.ViewHolder {
        TextView emptyView;

        public EmptyViewHolder(View emptyView_) {
            super(emptyView_);

            this.emptyView = (TextView) emptyView_.findViewById(R.id.empty);
        }
    }

    /**
     * Wraps the ad view of the header row, which is only made visible when the ads preference is
     * on.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {

        public AdView mAdView;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            mAdView = (AdView) itemView.findViewById(R.id.adView);
        }
    }
}
