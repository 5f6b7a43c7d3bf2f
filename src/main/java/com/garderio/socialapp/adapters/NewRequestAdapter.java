/*
 * Lists incoming friend requests by reusing UserFriendsAdapter and swapping in its own row layout
 * and holder for item rows. Other view types come from the parent, and only the empty text is
 * changed. Each row's Accept or Decline button sends one request to the server. On success the
 * user is removed from the shared list and the whole list is redrawn; on failure the row stays and
 * a toast is shown.
 */
package com.garderio.socialapp.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garderio.socialapp.api.APIService;
import com.garderio.socialapp.api.UsersAPI;
import com.garderio.socialapp.app.R;
import com.garderio.socialapp.data.ResponseModel;
import com.garderio.socialapp.data.UsersItem;
import com.garderio.socialapp.helpers.M;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Received friend requests: the rows of UserFriendsAdapter plus Accept and Decline buttons.
 * A row goes away once the server has answered.
 */
public class NewRequestAdapter extends UserFriendsAdapter {

    private static final int TYPE_ITEM = 1; // as in UserFriendsAdapter
    /**
     * This activity is kept for inflating rows, building the API service and showing toasts from
     * callbacks.
     */
    private Activity mActivity;

    public NewRequestAdapter(Activity activity, List<UsersItem> usersItems) {
        super(activity, usersItems);
        this.mActivity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(mActivity).inflate(R.layout.new_request_item, parent, false);
            return new RequestViewHolder(v);
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        if (holder instanceof EmptyViewHolder) {
            ((EmptyViewHolder) holder).emptyView.setText(R.string.new_request_empty);
        }
    }

    public class RequestViewHolder extends FriendsViewHolder {

        public RequestViewHolder(View itemView) {
            super(itemView);
            itemView.findViewById(R.id.AcceptRequestBtn).setOnClickListener(this);
            itemView.findViewById(R.id.DeclineRequestBtn).setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (view.getId() != R.id.AcceptRequestBtn && view.getId() != R.id.DeclineRequestBtn) {
                // row click: profile preview
                super.onClick(view);
                return;
            }
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                return; // the row is being removed or rebound
            // Adapter position 0 holds no user, so the list index is the adapter position minus
            // one; for example, the request at adapter position 1 is getFriends().get(0). The user
            // is captured as final so the callback removes that same user even if rows have moved
            // in the meantime.
            final UsersItem usersItem = getFriends().get(getAdapterPosition() - 1);
            Callback<ResponseModel> callback = new Callback<ResponseModel>() {
                @Override
                public void success(ResponseModel responseModel, Response response) {
                    M.Toast(mActivity, responseModel.getMessage());
                    // remove(Object) finds the entry by equality rather than by position, so the
                    // right user goes even after other rows were removed. notifyDataSetChanged
                    // then rebinds every row.
                    getFriends().remove(usersItem);
                    notifyDataSetChanged();
                }

                @Override
                public void failure(RetrofitError error) {
                    M.Toast(mActivity, mActivity.getString(R.string.ServerError));
                }
            };
            UsersAPI service = APIService.createService(
                    UsersAPI.class, M.getToken(mActivity), "https://app-server.example/Backend/");
            // Both buttons share one callback, so accepting and declining end the same way, with a
            // toast and removal of the row.
            if (view.getId() == R.id.AcceptRequestBtn) {
                service.acceptRequestFriend(usersItem.getId(), callback);
            } else {
                service.DeclineRequestFriend(usersItem.getId(), callback);
            }
        }
    }
}
