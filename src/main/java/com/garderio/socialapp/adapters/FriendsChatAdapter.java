/*
 * Feeds a RecyclerView of chat friends with an ad row on top, and opens MessagingActivity for a
 * tapped friend. getItemCount, getItemViewType and onBindViewHolder share one row layout. When the
 * list has entries, adapter position 0 is the header and position p shows list element p - 1. When
 * the list is null or empty, a single empty-message row is shown instead. onCreateViewHolder picks
 * the holder class from the view type, and onBindViewHolder dispatches on that class. setFriends
 * swaps the list and rebinds everything, while mPreviousPosition carries the last bound position
 * from one bind to the next to choose the row animation direction.
 */
package com.garderio.socialapp.adapters;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garderio.socialapp.activities.MessagingActivity;
import com.garderio.socialapp.animation.AnimationView;
import com.garderio.socialapp.app.R;
import com.garderio.socialapp.data.UsersItem;
import com.garderio.socialapp.helpers.CropSquareTransformation;
import com.garderio.socialapp.helpers.M;
import com.garderio.socialapp.preferences.UserPreference;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import java.util.List;

public class FriendsChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /* Recycle View Type */
    private static final int TYPE_HEADER = 2;
    private static final int EMPTY_VIEW = 3;
    private static final int TYPE_ITEM = 1;

    /**
     * Position bound most recently; only onBindViewHolder reads and writes it, comparing it with
     * the next bound position.
     */
    private int mPreviousPosition = 0;

    /**
     * Friend list held by reference from the caller; adapter positions are offset by one from its
     * indices because of the header row.
     */
    private List<UsersItem> mUsersItem;
    private LayoutInflater mInflater;
    private Activity mActivity;

    public FriendsChatAdapter(Activity mActivity, List<UsersItem> mUsersItem) {
        this.mActivity = mActivity;
        this.mInflater = LayoutInflater.from(mActivity);
        this.mUsersItem = mUsersItem;
    }

    public List<UsersItem> getFriends() {
        return mUsersItem;
    }

    /**
     * Replaces the list reference and calls notifyDataSetChanged, so every row is recomputed,
     * including the choice between header-plus-friends and the empty view.
     */
    public void setFriends(List<UsersItem> friendsItemList) {
        this.mUsersItem = friendsItemList;
        notifyDataSetChanged();
    }

    /**
     * An empty or null list maps every position to EMPTY_VIEW. Otherwise position 0 is the ad header and
     * every other position is a friend.
     */
    @Override
    public int getItemViewType(int position) {
        return (mUsersItem == null || mUsersItem.size() == 0) ? EMPTY_VIEW : (position == 0) ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == TYPE_HEADER) {
            View view = mInflater.inflate(R.layout.ads_header, parent, false);
            holder = new HeaderViewHolder(view);
        } else if (viewType == TYPE_ITEM) {
            View view = mInflater.inflate(R.layout.friends_chat_item, parent, false);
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
            // Minus one skips the header: with friends [A, B], position 1 binds A and position 2
            // binds B.
            final UsersItem usersItem = mUsersItem.get(position - 1);
            final FriendsViewHolder friendsViewHolder = (FriendsViewHolder) holder;
            friendsViewHolder.name.setText(usersItem.getUserName());
            // The online indicator is updated only when a status exists and the network is up;
            // otherwise its visibility is not changed on this bind and a connection toast is shown
            // instead.
            if (usersItem.getUserStatus() != null && M.isNetworkAvailable(mActivity)) {
                if (usersItem.getUserStatus().equals("online")) {
                    friendsViewHolder.statusInd.setVisibility(View.VISIBLE);
                } else {
                    friendsViewHolder.statusInd.setVisibility(View.GONE);
                }
            } else {
                M.Toast(mActivity, mActivity.getString(R.string.InternertConnection));
            }
            // Without an image name the avatar shows the placeholder, so a recycled view does not
            // keep an earlier friend's picture.
            if (usersItem.getUserImage() != null) {
                Picasso.with(mActivity.getApplicationContext())
                        .load("http://media.example/Backend/image/profile/" + usersItem.getUserImage())
                        .transform(new CropSquareTransformation())
                        .placeholder(R.drawable.image_holder)
                        .error(R.drawable.image_holder)
                        .into(friendsViewHolder.avatar);
            } else {
                Picasso.with(mActivity.getApplicationContext()).cancelRequest(friendsViewHolder.avatar);
                friendsViewHolder.avatar.setImageResource(R.drawable.image_holder);
            }
        } else if (holder instanceof HeaderViewHolder) {
            // The ad is made visible and requested only when the preference allows it; when it
            // does not, this bind sets no visibility on the AdView.
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            if (UserPreference.adsVisibility(mActivity)) {
                headerHolder.mAdView.setVisibility(View.VISIBLE);
                AdRequest adRequest = new AdRequest.Builder().build();
                headerHolder.mAdView.loadAd(adRequest);
            }
        } else if (holder instanceof EmptyViewHolder) {
            EmptyViewHolder emptyViewHolder = (EmptyViewHolder) holder;
            emptyViewHolder.emptyView.setText(R.string.NoFriendsChat);
        }
        // Animation direction follows scroll direction: binding 5 after 4 passes true, binding 3
        // after 5 passes false, and binding the same position again also passes false.
        if (position > mPreviousPosition) {
            AnimationView.animateY(holder, true);
        } else {
            AnimationView.animateY(holder, false);
        }
        mPreviousPosition = position;
    }


    @Override
    public long getItemId(int position) {
        // The item ID is the position itself, so a friend's ID changes whenever rows before it are
        // added or removed.
        return position;
    }


    @Override
    public int getItemCount() {
        // One extra row for either the header (friends present) or the empty view (null or empty
        // list): 3 friends give 4 rows, and no friends give 1.
        return (null != mUsersItem ? mUsersItem.size() + 1 : 1);
    }

    /**
     * Holder for the ad header row; mAdView is looked up once from the inflated layout.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        public AdView mAdView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            mAdView = (AdView) itemView.findViewById(R.id.adView);
        }
    }

    /**
     * Holder for one friend row; the whole row view is registered as its own click target.
     */
    public class FriendsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        Button statusInd;
        ImageView avatar;
        TextView name;

        public FriendsViewHolder(View itemView) {
            super(itemView);
            statusInd = (Button) itemView.findViewById(R.id.statusInd);
            avatar = (ImageView) itemView.findViewById(R.id.Avatar);
            name = (TextView) itemView.findViewById(R.id.UserName);
            itemView.setOnClickListener(this);
        }

        // Android >= 21
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onClick(View view) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                return; // the row is being removed or rebound
            // Uses the same minus-one offset as onBindViewHolder, so adapter position 1 opens the
            // first friend.
            UsersItem usersItem = mUsersItem.get(getAdapterPosition() - 1);
            // When the hosting activity was started with extras, its "message" extra is forwarded
            // to the conversation. Every branch sends conversationID 0 and the friend's ID,
            // whatever the smallest screen width.
            if (mActivity.getIntent().getExtras() != null) {
                String shareMessage = mActivity.getIntent().getExtras().getString("message");
                Configuration config = mActivity.getResources().getConfiguration();
                if (config.smallestScreenWidthDp >= 600) {
                    Intent mIntent = new Intent(mActivity, MessagingActivity.class);
                    mIntent.putExtra("conversationID", 0);
                    mIntent.putExtra("recipientID", usersItem.getId());
                    mIntent.putExtra("message", shareMessage);
                    mActivity.startActivity(mIntent);
                } else {
                    Intent mIntent = new Intent(mActivity, MessagingActivity.class);
                    mIntent.putExtra("conversationID", 0);
                    mIntent.putExtra("recipientID", usersItem.getId());
                    mIntent.putExtra("message", shareMessage);
                    mActivity.startActivity(mIntent);
                }
            } else {
                Configuration config = mActivity.getResources().getConfiguration();
                if (config.smallestScreenWidthDp >= 600) {
                    Intent mIntent = new Intent(mActivity, MessagingActivity.class);
                    mIntent.putExtra("conversationID", 0);
                    mIntent.putExtra("recipientID", usersItem.getId());
                    mActivity.startActivity(mIntent);
                } else {
                    Intent mIntent = new Intent(mActivity, MessagingActivity.class);
                    mIntent.putExtra("conversationID", 0);
                    mIntent.putExtra("recipientID", usersItem.getId());
                    mActivity.startActivity(mIntent);
                }
            }
        }
    }

    /**
     * Holder for the single row shown when there are no friends; onBindViewHolder sets its text.
     */
    public class EmptyViewHolder extends RecyclerView.ViewHolder {
        TextView emptyView;

        public EmptyViewHolder(View itemView) {
            super(itemView);
            emptyView = (TextView) itemView.findViewById(R.id.empty);
        }
    }

}
