/*
 * Feeds a RecyclerView of friend rows using the same layout rule as the conversations list: an ad
 * header at adapter position 0, list index i at adapter position i + 1, and one placeholder row
 * when the list is empty. Each row shows a friend's name, job and avatar. Tapping the avatar or
 * the name opens the profile. Unfriend, after a yes/no dialog, and block, without one, call the
 * users API. On success the user is found again in the list by indexOf and removed with a full
 * refresh.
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

public class FriendsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_HEADER = 2;
    private static final int EMPTY_VIEW = 3;
    /**
     * Stored by reference by the constructor and setFriends, so remove changes the caller's list.
     */
    private List<UsersItem> mUsersItem;
    private LayoutInflater mInflater;
    private int mPreviousPosition = 0;
    private Activity mActivity;

    public FriendsAdapter(Activity context, List<UsersItem> item) {
        mActivity = context;
        mInflater = LayoutInflater.from(mActivity);
        mUsersItem = item;
    }

    public List<UsersItem> getFriends() {
        return mUsersItem;
    }

    public void setFriends(List<UsersItem> items) {
        mUsersItem = items;
        notifyDataSetChanged();
    }

    /**
     * Takes a list index, not an adapter position, and refreshes every row instead of animating a
     * single removal, so positions and the placeholder are recomputed.
     */
    public void remove(int position) {
        mUsersItem.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // An empty list makes the single row the placeholder; otherwise position 0 is the header.
        return (mUsersItem.size() == 0) ? EMPTY_VIEW : position == 0 ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if (viewType == TYPE_HEADER) {
            View view = mInflater.inflate(R.layout.ads_header, parent, false);
            holder = new HeaderViewHolder(view);
        } else if (viewType == TYPE_ITEM) {
            View view = mInflater.inflate(R.layout.friends_item, parent, false);
            holder = new FriendsViewHolder(view);
        } else {
            View view = mInflater.inflate(R.layout.empty_view_layout, parent, false);
            holder = new EmptyViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof FriendsViewHolder) {
            // Skips the header row to reach the list index.
            final UsersItem usersItem = mUsersItem.get(position - 1);
            FriendsViewHolder friendsViewHolder = (FriendsViewHolder) viewHolder;
            friendsViewHolder.name.setText(usersItem.getUserName());
            friendsViewHolder.job.setText(usersItem.getUserJob());
            // A null image cancels any pending load into this recycled view before setting the
            // placeholder, so an earlier row's request cannot land here later.
            if (usersItem.getUserImage() != null) {
                Picasso.with(mActivity.getApplicationContext())
                        .load("http://app-server.example/Backend/image/profile/" + usersItem.getUserImage())
                        .transform(new CropSquareTransformation())
                        .placeholder(R.drawable.image_holder)
                        .error(R.drawable.image_holder)
                        .into(friendsViewHolder.avatar);
            } else {
                Picasso.with(mActivity.getApplicationContext()).cancelRequest(friendsViewHolder.avatar);
                friendsViewHolder.avatar.setImageResource(R.drawable.image_holder);
            }
        } else if (viewHolder instanceof HeaderViewHolder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) viewHolder;
            // Ads are requested on each header bind, and only while the preference allows them.
            if (UserPreference.adsVisibility(mActivity)) {
                headerViewHolder.mAdView.setVisibility(View.VISIBLE);
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                headerViewHolder.mAdView.loadAd(adRequest);
            }

        } else if (viewHolder instanceof EmptyViewHolder) {
            EmptyViewHolder emptyViewHolder = (EmptyViewHolder) viewHolder;
            emptyViewHolder.emptyView.setText(R.string.NoFriendsChat);
        }
        // Unlike the conversations list, the slide runs on every bind, with no preference check.
        // Moving to a larger position slides with true, otherwise with false.
        if (position > mPreviousPosition) {
            AnimationView.animateY(viewHolder, true);
        } else {
            AnimationView.animateY(viewHolder, false);
        }
        mPreviousPosition = position;
    }

    @Override
    public long getItemId(int position) {
        // IDs are adapter positions and change whenever the list changes.
        return position;
    }

    @Override
    public int getItemCount() {
        // Two friends give three rows; no friends give the single placeholder row.
        return (mUsersItem.size() > 0) ? mUsersItem.size() + 1 : 1;
    }

    public class EmptyViewHolder extends RecyclerView.ViewHolder  {
        TextView emptyView;

        public EmptyViewHolder(View view) {
            super(view);
            emptyView = (TextView) view.findViewById(R.id.empty);
        }
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        public AdView mAdView;

        public HeaderViewHolder(View view) {
            super(view);
            mAdView = (AdView) view.findViewById(R.id.adView);
        }
    }

    /**
     * Holds one friend row's views; the unfriend and block buttons, the avatar and the name share
     * one handler that branches on view id.
     */
    public class FriendsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView name;
        TextView job;
        ImageView avatar;
        Button UnFriendBtn, BlockBtn;

        public FriendsViewHolder(View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.Avatar);
            name = (TextView) itemView.findViewById(R.id.UserName);
            job = (TextView) itemView.findViewById(R.id.UserJob);
            UnFriendBtn = (Button) itemView.findViewById(R.id.UnFriendBtn);
            BlockBtn = (Button) itemView.findViewById(R.id.BlockBtn);
            BlockBtn.setOnClickListener(this);
            UnFriendBtn.setOnClickListener(this);
            avatar.setOnClickListener(this);
            name.setOnClickListener(this);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void onClick(View v) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                return; // the row is being removed or rebound
            // The user is captured now, but the network callbacks search for it again, because the
            // list may have changed by the time they run.
            final UsersItem usersItem = mUsersItem.get(getAdapterPosition() - 1);
            // Unfriend asks for confirmation first. Only the positive button sends a request, and
            // only when the user is marked as a friend.
            if (v.getId() == R.id.UnFriendBtn) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                if (usersItem.isFriends()) {
                                    // A service is built for each request with the stored token
                                    // and the backend base URL.
                                    UsersAPI usersAPI = APIService.createService(UsersAPI.class,
                                            M.getToken(mActivity), "https://app-server.example/Backend/");
                                    usersAPI.UnFriend(usersItem.getId(),
                                            new Callback<ResponseModel>() {
                                                @Override
                                                public void success(ResponseModel updateResponseModel, Response response) {
                                                    // An index of -1 means the user is no longer in the
                                                    // list, so nothing is removed.
                                                    int index = mUsersItem.indexOf(usersItem);
                                                    if (index != -1)
                                                        remove(index);
                                                }

                                                @Override
                                                public void failure(RetrofitError error) {
                                                    // On failure only a toast is shown, and the list is
                                                    // left unchanged.
                                                    M.Toast(mActivity, mActivity.getString(R.string.ServerError));
                                                }
                                            });
                                }
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setMessage(mActivity.getString(R.string.Make_sure))
                        .setPositiveButton(mActivity.getString(R.string.Yes), dialogClickListener)
                        .setNegativeButton(mActivity.getString(R.string.No), dialogClickListener).show();
            } else if (v.getId() == R.id.BlockBtn) {
                // Block sends its request straight away with no dialog, again only for users
                // marked as friends, and removes the row the same way on success.
                if (usersItem.isFriends()) {
                    UsersAPI usersAPI = APIService.createService(UsersAPI.class,
                            M.getToken(mActivity), "https://app-server.example/Backend/");
                    usersAPI.BlockRequestFriend(usersItem.getId(),
                            new Callback<ResponseModel>() {
                                @Override
                                public void success(ResponseModel responseModel, Response response) {
                                    int index = mUsersItem.indexOf(usersItem);
                                    if (index != -1)
                                        remove(index);
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    M.Toast(mActivity, mActivity.getString(R.string.ServerError));
                                }
                            });
                }
            } else if (v.getId() == R.id.Avatar) {
                // The avatar and name branches do the same thing: open the profile with the user
                // ID, using a shared-element transition from the tapped view on Android 5 and
                // later.
                if (M.isAndroid5()) {
                    Intent mIntent = new Intent(mActivity, ProfilePreviewActivity.class);
                    mIntent.putExtra("userID", usersItem.getId());
                    String transitionName = mActivity.getString(R.string.picture_profile);
                    ActivityOptions options =
                            ActivityOptions.makeSceneTransitionAnimation(mActivity, v, transitionName);
                    mActivity.startActivity(mIntent, options.toBundle());
                } else {
                    Intent mIntent = new Intent(mActivity,
                            ProfilePreviewActivity.class);
                    mIntent.putExtra("userID", usersItem.getId());
                    mActivity.startActivity(mIntent);
                }
            } else if (v.getId() == R.id.UserName) {
                if (M.isAndroid5()) {
                    Intent mIntent = new Intent(mActivity,
                            ProfilePreviewActivity.class);
                    mIntent.putExtra("userID", usersItem.getId());
                    String transitionName = mActivity.getString(R.string.picture_profile);
                    ActivityOptions options =
                            ActivityOptions.makeSceneTransitionAnimation(mActivity, v, transitionName);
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
