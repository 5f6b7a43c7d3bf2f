/*
 * Feeds a RecyclerView of chat messages, putting the current user's messages in right-hand bubbles
 * and everyone else's in left-hand bubbles, and tracks a multi-row selection. getItemViewType
 * compares each message's holder ID with M.getID for the activity to choose the layout, and
 * onCreateViewHolder inflates it. onBindViewHolder then fills in text, image, date, delivery icons
 * and avatar. Selection lives in selectedItems, keyed by adapter position: toggleSelection and
 * clearSelections change it and notify, onBindViewHolder turns it into each row's activated state,
 * and getSelectedItems reads it back. Tapping a message's image opens FullScreenImageViewActivity.
 */
package com.garderio.socialapp.adapters;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garderio.socialapp.activities.FullScreenImageViewActivity;
import com.garderio.socialapp.app.AppConst;
import com.garderio.socialapp.app.R;
import com.garderio.socialapp.data.MessagesItem;
import com.garderio.socialapp.helpers.CropSquareTransformation;
import com.garderio.socialapp.helpers.M;
import com.garderio.socialapp.preferences.UserPreference;
import com.squareup.picasso.Picasso;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.ThinDownloadManager;

import java.util.ArrayList;
import java.util.List;

public class MessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /* Message Direction */
    public static final int DIRECTION_OUTGOING = 0;
    /**
     * Also used as view types. OUTGOING (0) is chosen when the message's holder ID equals this
     * device's user ID, and it inflates the right-hand bubble.
     */
    public static final int DIRECTION_INCOMING = 1;

    /* Recycle View Type */
    private static final int EMPTY_VIEW = 3;

    /**
     * Message list held by reference from the caller; adapter positions index it directly, with no
     * header offset.
     */
    private List<MessagesItem> mMessages;
    /**
     * Holds selected positions only. Unselected positions are deleted rather than stored as false,
     * so its size equals the number of selected rows.
     */
    private SparseBooleanArray selectedItems;
    private LayoutInflater mInflater;
    private Activity mActivity;
    private ThinDownloadManager downloadManager;

    public MessagesAdapter(Activity activity, List<MessagesItem> messagesItems) {
        this.mMessages = messagesItems;
        this.mActivity = activity;
        selectedItems = new SparseBooleanArray();
        mInflater = LayoutInflater.from(activity);
        downloadManager = new ThinDownloadManager(AppConst.DOWNLOAD_THREAD_POOL_SIZE);
    }

    public List<MessagesItem> getMessages() {
        return mMessages;
    }

    public void setMessages(List<MessagesItem> messages) {
        this.mMessages = messages;
        notifyDataSetChanged();
    }

    private void downloadFile(String url, String name) {
        if (getFilePath(name) == null) {
            Uri downloadUri = Uri.parse(url);
            Uri destinationUri = Uri.parse(M.getFilePath(mActivity.getApplicationContext(), name));
            DownloadRequest downloadRequest = new DownloadRequest(downloadUri).setDestinationURI(destinationUri);
            downloadManager.add(downloadRequest);
        }
    }

    private String getFilePath(String file) {
        return M.filePath(mActivity.getApplicationContext(), file);
    }


    @Override
    public int getItemViewType(int position) {
        int mGetItemViewType;
        // An empty list yields EMPTY_VIEW. Otherwise the same holder-ID comparison used in
        // onBindViewHolder picks OUTGOING or INCOMING.
        if (mMessages.size() == 0) {
            mGetItemViewType = EMPTY_VIEW;
        } else {
            MessagesItem messagesItem = mMessages.get(position);
            if (messagesItem.getHolderID() == M.getID(this.mActivity)) {
                mGetItemViewType = DIRECTION_OUTGOING;
            } else {
                mGetItemViewType = DIRECTION_INCOMING;
            }
        }
        return mGetItemViewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Both bubble layouts share MessagesViewHolder, so each needs every view ID its
        // constructor looks up; the constructor calls setOnClickListener on imageFile, and binding
        // calls setVisibility on the other views.
        if (viewType == DIRECTION_OUTGOING) {
            View view = mInflater.inflate(R.layout.messages_bubble_right, parent, false);
            holder = new MessagesViewHolder(view);
        } else if (viewType == DIRECTION_INCOMING) {
            View view = mInflater.inflate(R.layout.messages_bubble_left, parent, false);
            holder = new MessagesViewHolder(view);
        } else {
            View view = mInflater.inflate(R.layout.empty_view_layout, parent, false);
            holder = new EmptyViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holderView, int position) {
        if (holderView instanceof MessagesViewHolder) {
            MessagesItem messagesItem = mMessages.get(position);
            MessagesViewHolder mMessagesViewHolder = (MessagesViewHolder) holderView;
            // Body text is hidden for messages without a reply. When it is shown, its size is
            // re-read from the user's text-size preference on every bind.
            if (messagesItem.getReply() != null) {
                mMessagesViewHolder.body.setVisibility(View.VISIBLE);
                mMessagesViewHolder.body.setText(messagesItem.getReply());
                mMessagesViewHolder.body.setTextSize(UserPreference.getTextSizeMessage(mActivity));
            } else {
                mMessagesViewHolder.body.setVisibility(View.GONE);
            }
            // A server image name takes precedence over getImageTmp, which Picasso loads exactly
            // as given. With neither value, the image view is hidden so a recycled bubble shows no
            // old picture.
            if (messagesItem.getImage() != null) {
                mMessagesViewHolder.imageFile.setVisibility(View.VISIBLE);
                Picasso.with(mActivity.getApplicationContext())
                        .load("http://media.example/Backend/image/home/" + messagesItem.getImage())
                        .placeholder(R.drawable.image_holder)
                        .error(R.drawable.image_holder)
                        .into(mMessagesViewHolder.imageFile);
            } else if (messagesItem.getImageTmp() != null) {
                mMessagesViewHolder.imageFile.setVisibility(View.VISIBLE);
                Picasso.with(mActivity.getApplicationContext())
                        .load(messagesItem.getImageTmp())
                        .placeholder(R.drawable.image_holder)
                        .error(R.drawable.image_holder)
                        .into(mMessagesViewHolder.imageFile);
            } else {
                mMessagesViewHolder.imageFile.setVisibility(View.GONE);
            }
            mMessagesViewHolder.date.setText(messagesItem.getDate());
            mMessagesViewHolder.date.setTextSize(UserPreference.getTextSizeMessage(mActivity));
            // Delivery icons appear only on the user's own messages: status 0 shows the sent icon
            // and any other status shows the seen icon. Incoming messages hide both.
            if (messagesItem.getHolderID() == M.getID(this.mActivity)) {
                if (messagesItem.getStatus() != 0) {
                    mMessagesViewHolder.sent.setVisibility(View.GONE);
                    mMessagesViewHolder.seen.setVisibility(View.VISIBLE);
                } else {
                    mMessagesViewHolder.sent.setVisibility(View.VISIBLE);
                    mMessagesViewHolder.seen.setVisibility(View.GONE);
                }
            } else {
                mMessagesViewHolder.sent.setVisibility(View.GONE);
                mMessagesViewHolder.seen.setVisibility(View.GONE);
            }
            // The sender avatar is loaded only when the avatar preference is on; when it is off,
            // this bind leaves the picture view untouched.
            if (UserPreference.AvatarMessages(mActivity)) {
                Picasso.with(mActivity)
                        .load("http://media.example/Backend/image/profile/" + messagesItem.getHolderImage())
                        .transform(new CropSquareTransformation())
                        .into(mMessagesViewHolder.picture);
            }
        } else if (holderView instanceof EmptyViewHolder) {
            EmptyViewHolder emptyViewHolder = (EmptyViewHolder) holderView;
            emptyViewHolder.emptyView.setText(R.string.NoMessages);
        }
        // Runs for every holder type, so a recycled row always takes the selection state of its
        // new position; positions never toggled read as false.
        holderView.itemView.setActivated(selectedItems.get(position, false));
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return (null != mMessages ? mMessages.size() : 0);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Flips selection for one position and rebinds just that row: toggling 2, then 5, then 2 again
     * leaves only 5 selected.
     */
    public void toggleSelection(int pos) {
        if (selectedItems.get(pos, false)) {
            selectedItems.delete(pos);
        } else {
            selectedItems.put(pos, true);
        }
        notifyItemChanged(pos);
    }

    /**
     * Rebinds all rows because any of them may have been activated.
     */
    public void clearSelections() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * SparseBooleanArray keeps its keys in ascending order, so selected positions come back
     * sorted; for example, toggling 7 and then 3 returns [3, 7].
     */
    public List<Integer> getSelectedItems() {
        List<Integer> items =
                new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); ++i) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }

    /**
     * The row itself and its image both report to onClick, but only clicks whose view ID is the
     * image's trigger any action.
     */
    private class MessagesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageButton sent, seen;
        TextView date, body;
        ImageView imageFile;
        ImageView picture;

        MessagesViewHolder(View v) {
            super(v);
            imageFile = (ImageView) v.findViewById(R.id.imageFile);
            body = (TextView) v.findViewById(R.id.message_text);
            seen = (ImageButton) v.findViewById(R.id.seen);
            sent = (ImageButton) v.findViewById(R.id.sent);
            date = (TextView) v.findViewById(R.id.date_message);
            picture = (ImageView) v.findViewById(R.id.senderPicture);
            v.setOnClickListener(this);
            imageFile.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.imageFile) {
                if (getAdapterPosition() == RecyclerView.NO_POSITION)
                    return; // the row is being removed or rebound
                MessagesItem messagesItem = mMessages.get(getAdapterPosition());
                // Only a server image name opens the full-screen view; a bubble showing the
                // getImageTmp image does nothing when tapped.
                if (messagesItem.getImage() != null) {
                    Intent mIntent = new Intent(mActivity, FullScreenImageViewActivity.class);
                    mIntent.putExtra("image", messagesItem.getImage());
                    mActivity.startActivity(mIntent);
                }
            }
        }
    }

    /**
     * Holder for the no-messages row; onBindViewHolder sets its text.
     */
    public class EmptyViewHolder extends RecyclerView.ViewHolder {
        TextView emptyView;

        public EmptyViewHolder(View itemView) {
            super(itemView);
            emptyView = (TextView) itemView.findViewById(R.id.empty);
        }
    }

}
