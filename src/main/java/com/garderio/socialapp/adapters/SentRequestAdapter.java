/*
 * Shows the users the current user has sent friend requests to, as a RecyclerView list with an ad
 * header at row 0. getItemViewType, onCreateViewHolder and onBindViewHolder agree on one layout:
 * row 0 is the header, and row n shows list entry n-1. When the list is null or empty, a single
 * row shows the empty message. Row buttons can cancel a request through the server, and the row is
 * removed once the server confirms. Tapping the avatar or the name opens the profile preview for
 * that user.
 */
package com.garderio.socialapp.adapters;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garderio.socialapp.activities.ProfilePreviewActivity;
import com.garderio.socialapp.animation.AnimationView;
import com.garderio.socialapp.api.APIService;
import com.garderio.socialapp.api.UsersAPI;
import com.garderio.socialapp.app.R;
import com.garderio.socialapp.data.ResponseModel;
import com.garderio.socialapp.data.UsersItem;
import com.garderio.socialapp.helpers.CropSquareTransformation;
import com.garderio.socialapp.helpers.M;
import com.garderio.socialapp.preferences.UserPreference;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SentRequestAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These values are only used as view-type keys. getItemViewType returns them and
     * onCreateViewHolder matches them, so they must stay distinct.
     */
    private static final int TYPE_HEADER = 2;  // Declaring Variable to Understand which View is being worked on
    // IF the view under inflation and population is header or Item
    private static final int TYPE_ITEM = 1;
    private static final int EMPTY_VIEW = 3;
    private Activity mActivity;
    /**
     * Holds the last position bound by onBindViewHolder. The next bind compares against it to
     * choose the animation direction.
     */
    private int mPreviousPosition = 0;
    /**
     * The adapter keeps a reference to the caller's list, not a copy. It may be null, and
     * getItemViewType and getItemCount both handle that case.
     */
    private List<UsersItem> mUsersItem;
    private LayoutInflater mInflater;

    public SentRequestAdapter(Activity activity, List<UsersItem> usersItems) {
        this.mActivity = activity;
        mInflater = LayoutInflater.from(activity);
        this.mUsersItem = usersItems;
    }

    public List<UsersItem> getFriends() {
        return mUsersItem;
    }

    /**
     * Swaps in the new list reference and rebinds every row. A null list is allowed and shows the
     * empty row.
     */
    public void setFriends(List<UsersItem> mData) {
        this.mUsersItem = mData;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // An empty or null list turns every row into EMPTY_VIEW. getItemCount then reports 1, so
        // exactly one empty row appears. With three users, position 0 is TYPE_HEADER and positions
        // 1 to 3 are TYPE_ITEM.
        return mUsersItem == null || mUsersItem.size() == 0 ? EMPTY_VIEW : position == 0 ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;

        if (viewType == TYPE_HEADER) { // Here Watch Out for the Type of view Created
            View v = mInflater.inflate(R.layout.ads_header, parent, false);
            vh = new HeaderViewHolder(v);
        } else if (viewType == TYPE_ITEM) {
            View v = mInflater.inflate(R.layout.sent_request_item, parent, false);
            vh = new FriendsViewHolder(v);
        } else {
            View v = mInflater.inflate(R.layout.empty_view_layout, parent, false);
            vh = new EmptyViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Item rows are offset by one because of the header. Position 3 shows mUsersItem.get(2).
        if (holder instanceof FriendsViewHolder) {
            // Get User (position 0 is the header)
            final UsersItem usersItem = mUsersItem.get(position - 1);

            final FriendsViewHolder friendsViewHolder = (FriendsViewHolder) holder;

            friendsViewHolder.name.setText(usersItem.getUserName());
            friendsViewHolder.job.setText(usersItem.getUserJob());

            if (usersItem.getUserImage() != null) {
                // Get Image
                Picasso.with(mActivity.getApplicationContext()).
                        load("http://app-server.example/Backend/image/profile/" + usersItem.getUserImage())
                        .transform(new CropSquareTransformation())
                        .placeholder(R.drawable.image_holder)
                        .error(R.drawable.image_holder)
                        .into(friendsViewHolder.avatar);
            } else {
                // This holder may be recycled from another user's row. Cancelling any pending load
                // stops an earlier image from arriving later and replacing the placeholder.
                Picasso.with(mActivity.getApplicationContext()).cancelRequest(friendsViewHolder.avatar);
                friendsViewHolder.avatar.setImageResource(R.drawable.image_holder);
            }
        } else if (holder instanceof HeaderViewHolder) {

            // A new AdRequest is built and loaded on every bind of the header. When the preference
            // is off, the ad view's visibility is left untouched.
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
            emptyViewHolder.emptyView.setText(R.string.NoSentRequest);
        }

        //Animate
        if (position > mPreviousPosition) {
            // A position greater than the last bound one means the list is moving down, so the
            // animation runs with true. Otherwise it runs with false.
            AnimationView.animateY(holder, true);
        } else {
            AnimationView.animateY(holder, false);
        }
        mPreviousPosition = position;
    }

    @Override
    public long getItemId(int position) {
        // The row position is used as the id, so an id follows the row, not the user.
        return position;
    }

    @Override
    public int getItemCount() {
        // The extra row is the header. When the list is null the count is 1, and that row is the
        // empty view.
        return mUsersItem != null ? mUsersItem.size() + 1 : 1;
    }

    public void remove(int position) {
        // The position is an index into mUsersItem, not a row position. The full rebind shifts
        // every row up, and removing the last entry leaves only the empty row.
        mUsersItem.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Handles one request row. The cancel button, the avatar and the name all route their clicks
     * to the same onClick, which branches on the view id.
     */
    public class FriendsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView avatar;
        TextView name;
        TextView job;
        Button CancelFriendBtn;


        public FriendsViewHolder(View itemView) {
            super(itemView);

            avatar = (ImageView) itemView.findViewById(R.id.Avatar);
            name = (TextView) itemView.findViewById(R.id.UserName);
            job = (TextView) itemView.findViewById(R.id.UserJob);

            CancelFriendBtn = (Button) itemView.findViewById(R.id.CancelFriendBtn);

            CancelFriendBtn.setOnClickListener(this);
            avatar.setOnClickListener(this);
            name.setOnClickListener(this);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onClick(final View view) {
            // getAdapterPosition is NO_POSITION while a row is being removed or rebound. In that
            // case there is no item to act on, so the click is ignored.
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                return; // the row is being removed or rebound
            // Converts the row position back to a list index by subtracting the header row.
            final UsersItem usersItem = mUsersItem.get(getAdapterPosition() - 1);

            if (view.getId() == R.id.CancelFriendBtn) {

                // Each click builds a new service, authenticated with the value from M.getToken.
                UsersAPI service = APIService.createService(
                        UsersAPI.class, M.getToken(mActivity), "https://app-server.example/Backend/");

                // Remove Request
                service.cancelRequestFriend(usersItem.getId(), new Callback<ResponseModel>() {
                    @Override
                    public void success(ResponseModel responseModel, Response response) {
                        // If Removed Successfully
                        // Delete Cancel Friend Request
                        int index = mUsersItem.indexOf(usersItem);
                        // The item is looked up again rather than reusing the clicked position.
                        // Rows may shift or disappear before the response arrives. An index of -1
                        // means the item is already gone, so nothing is removed.
                        if (index != -1)
                            remove(index);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // On failure the row stays in place, and only a server-error toast is
                        // shown.
                        M.Toast(mActivity, mActivity.getString(R.string.ServerError));
                    }
                });
            } else if (view.getId() == R.id.Avatar) {

                // Check API Version
                // If API 21 or higher
                if (M.isAndroid5()) {
                    // On the M.isAndroid5 path, the tapped avatar is the shared element of a scene
                    // transition. ProfilePreviewActivity receives the user id under "userID".
                    Intent mIntent = new Intent(mActivity, ProfilePreviewActivity.class);
                    // Add data
                    mIntent.putExtra("userID", usersItem.getId());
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
                    Intent mIntent = new Intent(mActivity, ProfilePreviewActivity.class);
                    // Add data
                    mIntent.putExtra("userID", usersItem.getId());
                    // Start Intent Without effect
                    mActivity.startActivity(mIntent);
                }

            } else if (view.getId() == R.id.UserName) {
                // Check API Version
                // If API 21 or higher
                if (M.isAndroid5()) {
                    // Same navigation as the avatar branch, but the name view is the shared
                    // element of the transition.
                    Intent mIntent = new Intent(mActivity, ProfilePreviewActivity.class);
                    // Add data
                    mIntent.putExtra("userID", usersItem.getId());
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
                    Intent mIntent = new Intent(mActivity, ProfilePreviewActivity.class);
                    // Add data
                    mIntent.putExtra("userID", usersItem.getId());
                    // Start Intent Without effect
                    mActivity.startActivity(mIntent);
                }
            }
        }
    }

    /**
     * Used for the single row shown when there are no sent requests.
     */
    public class EmptyViewHolder extends RecyclerView.ViewHolder {
        TextView emptyView;

        public EmptyViewHolder(View emptyView_) {
            super(emptyView_);

            this.emptyView = (TextView) emptyView_.findViewById(R.id.empty);
        }
    }

    /**
     * Wraps the header row's ad view. onBindViewHolder decides whether the ad is shown.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {

        public AdView mAdView;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            mAdView = (AdView) itemView.findViewById(R.id.adView);
        }
    }
}
