/*
 * Shows a scrolling list of blocked users where row 0 is an ad header, every later row shows the
 * user at list index position minus one, and a null or empty list becomes a single empty-state
 * row. Each user row can unblock the user, or unfriend them after a yes/no dialog, through
 * Retrofit calls; a successful call removes that user from the shared list and refreshes the whole
 * adapter. Tapping the avatar or name opens ProfilePreviewActivity for that user. The list
 * reference, the Activity and the last bound position are state shared by the binding code, the
 * click handlers and their network callbacks.
 */
package com.garderio.socialapp.adapters;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.v7.app.AlertDialog;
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

public class BlockedListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder; only
     * their distinctness matters.
     */
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_HEADER = 2;
    private static final int EMPTY_VIEW = 3;
    /**
     * Held by reference: remove() mutates this same list, so a caller that passed it in sees users
     * disappear as well.
     */
    private List<UsersItem> mUsersItem;
    private LayoutInflater mInflater;
    private Activity mActivity;
    /**
     * Last position bound, compared with the next bound position to choose the direction passed to
     * AnimationView.animateY.
     */
    private int mPreviousPosition = 0;

    public BlockedListAdapter(Activity mActivity, List<UsersItem> mUsersItem) {
        this.mActivity = mActivity;
        mInflater = LayoutInflater.from(mActivity);
        this.mUsersItem = mUsersItem;
    }

    /**
     * Returns the live list, not a copy, so changes made through it skip notifyDataSetChanged.
     */
    public List<UsersItem> getFriends() {
        return mUsersItem;
    }

    /**
     * Replaces the list and rebinds every row; passing null or an empty list leaves only the
     * empty-state row.
     */
    public void setFriends(List<UsersItem> mUsersItem) {
        this.mUsersItem = mUsersItem;
        notifyDataSetChanged();
    }


    @Override
    public int getItemViewType(int position) {
        // The empty check comes before the position check. With no users (or no list) the single
        // row at position 0 becomes the empty view instead of the ad header.
        return  mUsersItem == null || mUsersItem.size() == 0  ? EMPTY_VIEW : position == 0 ? TYPE_HEADER : TYPE_ITEM;
    }

    /**
     * Any view type other than header or item falls through to the empty-state layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;
        if (viewType == TYPE_HEADER) {
            View view = mInflater.inflate(R.layout.ads_header, parent, false);
            holder = new HeaderViewHolder(view);
        } else if (viewType == TYPE_ITEM) {
            View view = mInflater.inflate(R.layout.blocked_list_item, parent, false);
            holder = new FriendsViewHolder(view);
        } else {
            View view = mInflater.inflate(R.layout.empty_view_layout, parent, false);
            holder = new EmptyViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof FriendsViewHolder) {

            // Shifts past the header row: with users [A, B, C], position 2 binds B at index 1.
            UsersItem usersItem = mUsersItem.get(position - 1);
            FriendsViewHolder friendsViewHolder = (FriendsViewHolder) holder;
            friendsViewHolder.name.setText(usersItem.getUserName());
            friendsViewHolder.job.setText(usersItem.getUserJob());

            // A missing image name skips the load entirely. No URL is built from a null value; the
            // placeholder replaces whatever picture a recycled row showed.
            if (usersItem.getUserImage() != null) {
                // The fetched picture is cropped square; the placeholder shows while loading and
                // stays if the load fails.
                Picasso.with(mActivity.getApplicationContext())
                        .load("https://api-host.example/Backend/image/profile/" + usersItem.getUserImage())
                        .transform(new CropSquareTransformation())
                        .placeholder(R.drawable.image_holder)
                        .error(R.drawable.image_holder)
                        .into(friendsViewHolder.avatar);
            } else {
                // Cancelling stops a still-pending load for the user this recycled row showed
                // before from landing on the new user's avatar.
                Picasso.with(mActivity.getApplicationContext()).cancelRequest(friendsViewHolder.avatar);
                friendsViewHolder.avatar.setImageResource(R.drawable.image_holder);
            }

        } else if (holder instanceof HeaderViewHolder) {

            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            // An ad is requested only when the preference allows it; otherwise the ad view keeps
            // whatever visibility the layout or an earlier bind gave it.
            if (UserPreference.adsVisibility(mActivity)){

                headerHolder.mAdView.setVisibility(View.VISIBLE);
                AdRequest adRequest = new AdRequest.Builder().build();
                headerHolder.mAdView.loadAd(adRequest);
            }

        } else if (holder instanceof EmptyViewHolder) {
            EmptyViewHolder emptyViewHolder = (EmptyViewHolder) holder;
            // This text is set on every bind, as this row exists only while the list is null or
            // empty.
            emptyViewHolder.emptyView.setText(R.string.NoBlockedFriends);

        }

        // Binding position 5 right after 4 passes true; jumping back from 5 to 2 passes false. The
        // value is then kept for the next bind.
        if (position > mPreviousPosition) {
            AnimationView.animateY(holder, true);
        } else {
            AnimationView.animateY(holder, false);
        }
        mPreviousPosition = position;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they shift whenever a user is removed.
        return position;
    }

    @Override
    public int getItemCount() {
        // One extra row for the header: 3 users give 4 rows, and a null or empty list gives 1 row
        // that getItemViewType turns into the empty view.
        return mUsersItem != null ? mUsersItem.size() + 1  : 1;
    }

    /**
     * Takes a list index, not an adapter position; adapter position p maps to index p - 1.
     * notifyDataSetChanged rebinds every row rather than animating one removal.
     */
    public void remove(int position) {
        mUsersItem.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Holds the text view of the empty-state row.
     */
    public class EmptyViewHolder extends RecyclerView.ViewHolder {
        TextView emptyView;

        public EmptyViewHolder(View itemView) {
            super(itemView);
            emptyView = (TextView) itemView.findViewById(R.id.empty);
        }
    }

    /**
     * Holds the ad banner of the header row.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        public AdView mAdView;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            //Ads
            mAdView = (AdView) itemView.findViewById(R.id.adView);
        }
    }

    /**
     * One holder serves as the click listener for four child views and tells them apart by view id
     * in onClick.
     */
    private class FriendsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView avatar;
        TextView name, job;
        Button UnFriendBtn, UnBlockBtn;

        public FriendsViewHolder(View itemView) {
            super(itemView);

            avatar = (ImageView) itemView.findViewById(R.id.Avatar);
            name = (TextView) itemView.findViewById(R.id.UserName);
            job = (TextView) itemView.findViewById(R.id.UserJob);
            UnFriendBtn = (Button) itemView.findViewById(R.id.UnFriendBtn);
            UnBlockBtn = (Button) itemView.findViewById(R.id.UnBlockBtn);
            // The job text and the rest of the row get no listener, so only these four views react
            // to taps.
            UnBlockBtn.setOnClickListener(this);
            UnFriendBtn.setOnClickListener(this);
            avatar.setOnClickListener(this);
            name.setOnClickListener(this);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onClick(View view) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                return; // the row is being removed or rebound
            // The minus one undoes the header offset; header and empty rows use other holders, so
            // a valid position here is at least 1.
            final UsersItem usersItem = mUsersItem.get(this.getAdapterPosition() - 1);
            if (view.getId() == R.id.UnFriendBtn) {

                // Both dialog buttons share this listener; only the positive button acts, and the
                // negative one falls to the default case and just closes the dialog.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                if (usersItem.isFriends()) {
                                    // Only unfriend users that are still friends
                                    UsersAPI usersAPI = APIService
                                            .createService(UsersAPI.class, M.getToken(mActivity), "https://api-host.example/Backend/");

                                    usersAPI.UnFriend(usersItem.getId(), new Callback<ResponseModel>() {
                                        @Override
                                        public void success(ResponseModel updateResponseModel, Response response) {
                                            // The user is removed by item, not by row, so a row
                                            // scrolled or moved since the tap still goes.
                                            int index = mUsersItem.indexOf(usersItem);
                                            if (index != -1)
                                                remove(index);
                                        }

                                        @Override
                                        public void failure(RetrofitError error) {
                                            // The user stays in the list, so the row can be tried
                                            // again.
                                            M.Toast(mActivity, mActivity.getString(R.string.ServerError));
                                        }
                                    });
                                }
                                break;

                            default:
                                break;
                        }
                    }
                };

                // The request goes out only from the dialog's positive button, never from the tap
                // itself.
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setMessage(mActivity.getString(R.string.Make_sure)).setPositiveButton(mActivity.getString(R.string.Yes), dialogClickListener)
                        .setNegativeButton(mActivity.getString(R.string.No), dialogClickListener).show();

            } else if (view.getId() == R.id.UnBlockBtn) {

                UsersAPI usersAPI = APIService
                        .createService(UsersAPI.class, M.getToken(mActivity), "https://api-host.example/Backend/");

                // Unblocking runs at once with no confirmation dialog and without the isFriends
                // check that unfriending has.
                usersAPI.UnBlockRequestFriend(usersItem.getId(), new Callback<ResponseModel>() {
                    @Override
                    public void success(ResponseModel responseModel, Response response) {
                        // Looks the user up again by item, since the list can change while the
                        // request is in flight; indexOf compares with equals, and -1 means the
                        // user is already gone.
                        int index = mUsersItem.indexOf(usersItem);
                        if (index != -1)
                            remove(index);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        M.Toast(mActivity, mActivity.getString(R.string.ServerError));
                    }
                });
            } else if (view.getId() == R.id.Avatar) {
                // The first branch passes the tapped view as a shared element named by
                // R.string.picture_profile; makeSceneTransitionAnimation exists from API 21, which
                // @TargetApi on onClick reflects. Both branches send the user id under the
                // "userID" extra.
                if (M.isAndroid5()) {
                    Intent mIntent = new Intent(mActivity, ProfilePreviewActivity.class);
                    mIntent.putExtra("userID", usersItem.getId());
                    String transitionName = mActivity.getString(R.string.picture_profile);
                    ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(mActivity, view, transitionName);
                    mActivity.startActivity(mIntent, options.toBundle());
                } else {
                    Intent mIntent = new Intent(mActivity, ProfilePreviewActivity.class);
                    mIntent.putExtra("userID", usersItem.getId());
                    mActivity.startActivity(mIntent);
                }
            } else if (view.getId() == R.id.UserName) {
                // Tapping the name opens the same profile preview as the avatar, with the name
                // view as the shared element for the transition.
                if (M.isAndroid5()) {
                    Intent mIntent = new Intent(mActivity, ProfilePreviewActivity.class);
                    mIntent.putExtra("userID", usersItem.getId());
                    String transitionName = mActivity.getString(R.string.picture_profile);
                    ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(mActivity, view, transitionName);
                    mActivity.startActivity(mIntent, options.toBundle());
                } else {
                    Intent mIntent = new Intent(mActivity, ProfilePreviewActivity.class);
                    mIntent.putExtra("userID", usersItem.getId());
                    mActivity.startActivity(mIntent);
                }
            }
        }
    }
}
