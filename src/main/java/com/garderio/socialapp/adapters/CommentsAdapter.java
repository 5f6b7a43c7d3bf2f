/*
 * Binds a list of comment items to RecyclerView rows and handles the actions each row offers.
 * Binding fills in the author name, text, date, avatar and an edited marker, and slides the row in
 * from a direction chosen by scroll order. Taps on the name or avatar open the author's profile.
 * The options button opens a popup whose menu depends on whether the current user wrote the
 * comment: editing swaps the row into an inline editor that sends new text to the server, deleting
 * asks for confirmation before removing the row, and reporting opens a report screen. The
 * adapter's list is shared state: the view holder reads it by adapter position at click time, and
 * remove and setComments change it.
 */
package com.garderio.socialapp.adapters;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garderio.socialapp.activities.CommentsActivity;
import com.garderio.socialapp.activities.ProfilePreviewActivity;
import com.garderio.socialapp.activities.ReportActivity;
import com.garderio.socialapp.animation.AnimationView;
import com.garderio.socialapp.api.APIService;
import com.garderio.socialapp.api.PostsAPI;
import com.garderio.socialapp.app.R;
import com.garderio.socialapp.data.CommentsItem;
import com.garderio.socialapp.data.ResponseModel;
import com.garderio.socialapp.helpers.CropSquareTransformation;
import com.garderio.socialapp.helpers.M;
import com.squareup.picasso.Picasso;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Uses a single view type, so every holder created here is a CommentsViewHolder and the cast in
 * onBindViewHolder relies on that.
 */
public class CommentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Last position bound, used only to pick the animation direction; it starts at 0, so the first
     * bind of position 0 animates as a backward scroll.
     */
    private int mPreviousPosition = 0;
    private Activity mActivity;
    private List<CommentsItem> mCommentsItem;
    private LayoutInflater mInflater;

    /**
     * Keeps the caller's list reference, so edits made to that list elsewhere show up here; the
     * inflater is created once and reused for every row.
     */
    public CommentsAdapter(Activity mActivity, List<CommentsItem> mCommentsItem) {
        this.mActivity = mActivity;
        this.mCommentsItem = mCommentsItem;
        mInflater = LayoutInflater.from(mActivity);
    }

    /**
     * Swaps in a new list reference and redraws every row; after this, removals by object lookup
     * only see the new list.
     */
    public void setComments(List<CommentsItem> commentsItem) {
        mCommentsItem = commentsItem;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself, while parent
        // still supplies layout params.
        return new CommentsViewHolder(mInflater.inflate(R.layout.comments_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final CommentsItem comment = mCommentsItem.get(position);
        final CommentsViewHolder mCommentsViewHolder = (CommentsViewHolder) holder;
        // a recycled holder may still be in edit mode for another comment
        mCommentsViewHolder.EditLayout.setVisibility(View.GONE);
        mCommentsViewHolder.ItemsLayout.setVisibility(View.VISIBLE);
        // When the name is null the TextView is not touched.
        if (comment.getHolderUserName() != null)
            mCommentsViewHolder.name.setText(comment.getHolderUserName());
        mCommentsViewHolder.comment.setText(comment.getComment());
        mCommentsViewHolder.date.setText(comment.getDate());
        // The avatar URL is the fixed profile path plus the holder image name; the placeholder
        // shows while loading and on error, and the image is cropped square.
        Picasso.with(mActivity).load("http://backend.example/Backend/image/profile/" + comment.getHolderImage()).transform(new CropSquareTransformation()).placeholder(R.drawable.image_holder).error(R.drawable.image_holder).into(mCommentsViewHolder.UserImage);
        // Only the value 1 shows the marker; any other value hides it. Both branches set
        // visibility because holders are reused.
        if (comment.getEdited() == 1) {
            mCommentsViewHolder.EditedView.setVisibility(View.VISIBLE);
        } else {
            mCommentsViewHolder.EditedView.setVisibility(View.GONE);
        }
        // Going down (for example 3 then 4) passes true; going back (4 then 2) or binding the same
        // position again passes false.
        if (position > mPreviousPosition)
            AnimationView.animateY(holder, true);
        else
            AnimationView.animateY(holder, false);
        mPreviousPosition = position;
    }


    @Override
    public long getItemId(int position) {
        // The id equals the position, so a row's id changes when a row above it is removed.
        return position;
    }

    @Override
    public int getItemCount() {
        return mCommentsItem.size();
    }

    /**
     * Removes from the shared list and animates just that row; the position must be in range or
     * the list throws IndexOutOfBoundsException.
     */
    public void remove(int position) {
        mCommentsItem.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Inner class, so it reads the adapter's list and activity directly; edit state lives in the
     * holder and travels with it when it is reused.
     */
    private class CommentsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Text of the comment when Edit was picked, used to tell whether the typed text changed.
         */
        String Comment;
        /**
         * Trimmed edit box text at the moment the send button was pressed; cleared to null when
         * the editor closes.
         */
        String CommentWrapperFinal;
        ProgressBar mProgressSend;
        RelativeLayout loadingPanelSend;
        TextView name, date, comment, EditedView;
        ImageView UserImage;
        ImageButton commentOptions;
        TextView AnimCommentBtn;
        TextView CancelBtn;
        LinearLayout EditLayout, ItemsLayout;
        TextView CommentBtn;
        EditText CommentWrapper;

        CommentsViewHolder(View v) {
            super(v);
            mProgressSend = (ProgressBar) v.findViewById(R.id.progress_bar_Send);
            loadingPanelSend = (RelativeLayout) v.findViewById(R.id.loadingPanelSend);
            // Tints the send spinner white by recolouring its drawable with SRC_IN.
            mProgressSend.getIndeterminateDrawable().setColorFilter(
                    Color.parseColor("#FFFFFF"), android.graphics.PorterDuff.Mode.SRC_IN);
            name = (TextView) v.findViewById(R.id.UserName);
            date = (TextView) v.findViewById(R.id.Date);
            comment = (TextView) v.findViewById(R.id.Comment);
            EditedView = (TextView) v.findViewById(R.id.Edited);
            UserImage = (ImageView) v.findViewById(R.id.UserImage);
            commentOptions = (ImageButton) v.findViewById(R.id.OptionsBtn);
            AnimCommentBtn = (TextView) v.findViewById(R.id.AnimCommentBtn);
            CancelBtn = (TextView) v.findViewById(R.id.CancelBtn);
            EditLayout = (LinearLayout) v.findViewById(R.id.EditLayout);
            ItemsLayout = (LinearLayout) v.findViewById(R.id.itemsLayout);
            CommentBtn = (TextView) v.findViewById(R.id.CommentBtn);
            CommentWrapper = (EditText) v.findViewById(R.id.CommentWrapper);
            // One listener for all six views; onClick dispatches on the clicked view's id.
            CommentBtn.setOnClickListener(this);
            AnimCommentBtn.setOnClickListener(this);
            commentOptions.setOnClickListener(this);
            name.setOnClickListener(this);
            UserImage.setOnClickListener(this);
            CancelBtn.setOnClickListener(this);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onClick(View v) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                return; // the row is being removed or rebound
            // The comment is looked up at click time, so it matches whatever item the row is bound
            // to now, not when the holder was made.
            final CommentsItem comment = mCommentsItem.get(getAdapterPosition());
            // A new service is built on every click with the token and base URL, even for clicks
            // that make no request.
            final PostsAPI mCommentsAPI = APIService.createService(PostsAPI.class,
                    M.getToken(mActivity), "https://backend.example/Backend/");
            switch (v.getId()) {
                case R.id.CommentBtn:
                    // Example: original "hi" and typed " hi " trim to equal strings, so the else
                    // branch closes the editor without a request.
                    CommentWrapperFinal = CommentWrapper.getText().toString().trim();
                    if (!CommentWrapperFinal.equals(Comment)) {
                        // Text that is empty after trimming sends nothing and leaves the editor
                        // open.
                        if (!TextUtils.isEmpty(CommentWrapperFinal)) {
                            // The animation is loaded and reset before the request so it can be
                            // started on the confirm button once the server agrees.
                            final Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.scale_for_comments_animtion);
                            animation.reset();
                            // The spinner replaces the send button while the request is in flight,
                            // which blocks a second send.
                            loadingPanelSend.setVisibility(View.VISIBLE);
                            CommentBtn.setVisibility(View.GONE);
                            mCommentsAPI.editComment(comment.getId(), CommentWrapperFinal, new Callback<ResponseModel>() {
                                @Override
                                public void success(ResponseModel responseModel, Response response) {
                                    // On success the row returns to display mode,
                                    // CommentsActivity.getCommentsList is called with the
                                    // activity, and every row is rebound.
                                    if (responseModel.isDone()) {
                                        AnimCommentBtn.setVisibility(View.VISIBLE);
                                        AnimCommentBtn.startAnimation(animation);
                                        loadingPanelSend.setVisibility(View.GONE);
                                        EditLayout.setVisibility(View.GONE);
                                        ItemsLayout.setVisibility(View.VISIBLE);
                                        CommentsActivity.getCommentsList(mActivity);
                                        notifyDataSetChanged();
                                    } else {
                                        loadingPanelSend.setVisibility(View.GONE);
                                        EditLayout.setVisibility(View.GONE);
                                        CommentBtn.setVisibility(View.VISIBLE);
                                        ItemsLayout.setVisibility(View.VISIBLE);
                                        M.Toast(mActivity, responseModel.getMessage());
                                    }
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    // On a network failure the editor stays open with the typed
                                    // text, so the user can press send again.
                                    loadingPanelSend.setVisibility(View.GONE);
                                    AnimCommentBtn.setVisibility(View.GONE);
                                    CommentBtn.setVisibility(View.VISIBLE);
                                    M.Toast(mActivity, mActivity.getString(R.string.ServerError));


                                }
                            });
                        }
                    } else {
                        // Unchanged text: the editor closes without a request and the edit box is
                        // set to a single space.
                        CommentWrapper.setText(" ");
                        CommentWrapperFinal = null;
                        EditLayout.setVisibility(View.GONE);
                        ItemsLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.CancelBtn:
                    // Cancel resets the editor the same way as sending unchanged text, then shows
                    // the normal row.
                    CommentWrapper.setText(" ");
                    CommentWrapperFinal = null;
                    EditLayout.setVisibility(View.GONE);
                    ItemsLayout.setVisibility(View.VISIBLE);
                    break;
                case R.id.UserName:
                    // The name and avatar branches are identical; when the check passes, the
                    // clicked view is paired with the picture_profile transition name for a
                    // shared-element animation.
                    if (M.isAndroid5()) {
                        Intent mIntent = new Intent(mActivity, ProfilePreviewActivity.class);
                        // The profile screen receives the comment holder's ID under the "userID"
                        // key.
                        mIntent.putExtra("userID", comment.getHolderID());
                        String transitionName = mActivity.getString(R.string.picture_profile);
                        ActivityOptions options = ActivityOptions
                                .makeSceneTransitionAnimation(mActivity, v, transitionName);
                        mActivity.startActivity(mIntent, options.toBundle());
                    } else {
                        Intent mIntent = new Intent(mActivity, ProfilePreviewActivity.class);
                        mIntent.putExtra("userID", comment.getHolderID());
                        mActivity.startActivity(mIntent);
                    }
                    break;
                case R.id.UserImage:
                    if (M.isAndroid5()) {
                        Intent mIntent = new Intent(mActivity, ProfilePreviewActivity.class);
                        mIntent.putExtra("userID", comment.getHolderID());
                        String transitionName = mActivity.getString(R.string.picture_profile);
                        ActivityOptions options = ActivityOptions
                                .makeSceneTransitionAnimation(mActivity, v, transitionName);
                        mActivity.startActivity(mIntent, options.toBundle());
                    } else {
                        Intent mIntent = new Intent(mActivity, ProfilePreviewActivity.class);
                        mIntent.putExtra("userID", comment.getHolderID());
                        mActivity.startActivity(mIntent);
                    }
                    break;
                case R.id.OptionsBtn:
                    PopupMenu popup = new PopupMenu(mActivity, v);
                    // Compares the holder ID and M.getID(mActivity) as strings, so values of
                    // different types still match when their text is equal; a match gets the
                    // holder menu, otherwise the general menu.
                    if (("" + comment.getHolderID()).equals("" + M.getID(mActivity)))
                        popup.getMenuInflater().inflate(R.menu.holder_comment_options, popup.getMenu());
                    else
                        popup.getMenuInflater().inflate(R.menu.comment_options, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {

                            switch (item.getItemId()) {
                                case R.id.Edit:
                                    // Saves the current text before opening the editor so the send
                                    // handler can detect an unchanged edit.
                                    Comment = comment.getComment();
                                    ItemsLayout.setVisibility(View.GONE);
                                    EditLayout.setVisibility(View.VISIBLE);
                                    CommentWrapper.setText(Comment);
                                    break;
                                case R.id.Delete:
                                    // One listener serves both dialog buttons; only the positive
                                    // button sends the delete request.
                                    DialogInterface.OnClickListener dialogClickListener =
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    switch (which) {
                                                        case DialogInterface.BUTTON_POSITIVE:
                                                            // The delete request carries both the comment ID and
                                                            // the holder's ID.
                                                            mCommentsAPI.deleteComment(comment.getId(), comment.getHolderID(), new Callback<ResponseModel>() {
                                                                @Override
                                                                public void success(ResponseModel updateResponseModel, Response response) {
                                                                    if (updateResponseModel.isDone()) {
                                                                        // The row is found by object rather than by the
                                                                        // clicked position, because the list may have
                                                                        // changed while the request was in flight; -1 means
                                                                        // the comment is gone, so nothing is removed.
                                                                        int index = mCommentsItem.indexOf(comment);
                                                                        if (index != -1)
                                                                            remove(index);
                                                                    } else
                                                                        M.Toast(mActivity, updateResponseModel.getMessage());

                                                                }

                                                                @Override
                                                                public void failure(RetrofitError error) {
                                                                    // Network failure leaves the row in place and shows
                                                                    // the generic server error.
                                                                    M.Toast(mActivity, mActivity.getString(R.string.ServerError));
                                                                }
                                                            });
                                                            break;
                                                        case DialogInterface.BUTTON_NEGATIVE:
                                                            break;
                                                    }
                                                }
                                            };
                                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                    builder.setMessage(mActivity.getString(R.string.Make_sure_delete_comment)).setPositiveButton(mActivity.getString(R.string.Yes), dialogClickListener)
                                            .setNegativeButton(mActivity.getString(R.string.No), dialogClickListener).show();
                                    break;
                                case R.id.Report:
                                    Intent mIntent = new Intent(mActivity, ReportActivity.class);
                                    // The report screen receives the comment's ID under the
                                    // "CommentID" key.
                                    mIntent.putExtra("CommentID", comment.getId());
                                    mActivity.startActivity(mIntent);
                                    break;

                            }
                            // Returns true for every item, including ids with no case, marking the
                            // click as handled.
                            return true;
                        }
                    });
                    popup.show();
                    break;


            }

        }
    }

}


// these are an adapter to bind items from list to views
