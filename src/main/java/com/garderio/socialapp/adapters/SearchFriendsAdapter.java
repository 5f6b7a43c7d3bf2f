/*
 * Shows user search results on top of UserFriendsAdapter, with its own row layout that holds an
 * add button. The adapter always works on a private copy of the results, made in the constructor
 * and in setFriends. While binding, it shows the add button only for users whose isFriends,
 * isPending, isPendingRequest and isMine are all false. Tapping the button sends a friend request;
 * on success that user is marked pending and the list is redrawn, which hides the button.
 */
package com.garderio.socialapp.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.garderio.socialapp.api.APIService;
import com.garderio.socialapp.api.UsersAPI;
import com.garderio.socialapp.app.R;
import com.garderio.socialapp.data.ResponseModel;
import com.garderio.socialapp.data.UsersItem;
import com.garderio.socialapp.helpers.M;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Search results: the rows of UserFriendsAdapter plus an "add friend" button.
 */
public class SearchFriendsAdapter extends UserFriendsAdapter {

    private static final int TYPE_ITEM = 1; // as in UserFriendsAdapter
    private Activity mActivity;

    public SearchFriendsAdapter(Activity activity, List<UsersItem> usersItems) {
        // Copying here as well keeps later changes to the caller's list from reaching the rows.
        super(activity, new ArrayList<>(usersItems));
        this.mActivity = activity;
    }

    /**
     * Keeps its own copy: SearchFriendsFragment clears the list it hands over.
     */
    @Override
    public void setFriends(List<UsersItem> mData) {
        super.setFriends(new ArrayList<>(mData));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(mActivity).inflate(R.layout.search_friends_item, parent, false);
            return new SearchViewHolder(v);
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        if (holder instanceof SearchViewHolder) {
            // Position 0 is not a user row, so the list index is the position minus one; for
            // example, position 2 binds getFriends().get(1).
            UsersItem usersItem = getFriends().get(position - 1);
            // The button is set both ways on every bind because holders are recycled: a holder
            // that hid it for one user must show it again for the next.
            boolean canAdd = !usersItem.isFriends() && !usersItem.isPending()
                    && !usersItem.isPendingRequest() && !usersItem.isMine();
            ((SearchViewHolder) holder).AddFriendBtn.setVisibility(canAdd ? View.VISIBLE : View.GONE);
        } else if (holder instanceof EmptyViewHolder) {
            ((EmptyViewHolder) holder).emptyView.setText(R.string.search_friends_empty);
        }
    }

    public class SearchViewHolder extends FriendsViewHolder {

        Button AddFriendBtn;

        public SearchViewHolder(View itemView) {
            super(itemView);
            AddFriendBtn = (Button) itemView.findViewById(R.id.AddFriendBtn);
            AddFriendBtn.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (view.getId() != R.id.AddFriendBtn) {
                // row click: profile preview
                super.onClick(view);
                return;
            }
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                return; // the row is being removed or rebound
            // The user is captured as final, so the success callback flags the user the request
            // was sent for, even if the list has changed by then.
            final UsersItem usersItem = getFriends().get(getAdapterPosition() - 1);
            UsersAPI service = APIService.createService(
                    UsersAPI.class, M.getToken(mActivity), "https://app-server.example/Backend/");
            service.sentRequestFriend(usersItem.getId(), new Callback<ResponseModel>() {
                @Override
                public void success(ResponseModel responseModel, Response response) {
                    M.Toast(mActivity, responseModel.getMessage());
                    // the request is now pending: hide the button
                    usersItem.setPending(true);
                    // notifyDataSetChanged rebinds every row, and the new pending flag makes
                    // canAdd false for this user.
                    notifyDataSetChanged();
                }

                @Override
                public void failure(RetrofitError error) {
                    M.Toast(mActivity, mActivity.getString(R.string.ServerError));
                }
            });
        }
    }
}
