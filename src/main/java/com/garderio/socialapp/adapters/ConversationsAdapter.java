/*
 * Feeds a RecyclerView of conversation rows from a list with an ad header at adapter position 0,
 * so list index i is shown at adapter position i + 1, and a single placeholder row when the list
 * is empty. animateTo reconciles the current list against a new one through removeItem, addItem
 * and moveItem, each of which changes the list and then notifies with that +1 offset. Binding
 * styles each row from UserPreference values and the item's status fields. Tapping the avatar
 * opens a profile, and tapping the name or the row opens a messaging screen chosen by screen
 * width. A SparseBooleanArray marks activated rows by adapter position.
 */
package com.garderio.socialapp.adapters;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garderio.socialapp.activities.ConversationsMessagesActivity;
import com.garderio.socialapp.activities.MessagingActivity;
import com.garderio.socialapp.activities.ProfilePreviewActivity;
import com.garderio.socialapp.animation.AnimationView;
import com.garderio.socialapp.app.R;
import com.garderio.socialapp.data.ConversationsItem;
import com.garderio.socialapp.helpers.CropSquareTransformation;
import com.garderio.socialapp.helpers.M;
import com.garderio.socialapp.preferences.UserPreference;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ConversationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder; only their
     * being distinct matters.
     */
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_HEADER = 2;
    private static final int EMPTY_VIEW = 3;
    /**
     * The constructor and setConversations store the caller's list object itself, so removeItem,
     * addItem and moveItem change that same list.
     */
    private List<ConversationsItem> mConversationsItem;
    private LayoutInflater mInflater;
    /**
     * Adapter position of the last bound row, compared with the next bound position to pick the
     * slide direction.
     */
    private int mPreviousPosition = 0;
    private Activity mActivity;
    /**
     * Adapter positions (header included) mapped to true when selected; a missing key means
     * unselected.
     */
    private SparseBooleanArray selectedItems;

    public ConversationsAdapter(Activity context, List<ConversationsItem> item) {
        mActivity = context;
        mInflater = LayoutInflater.from(mActivity);
        selectedItems = new SparseBooleanArray();
        mConversationsItem = item;
    }

    public List<ConversationsItem> getConversations() {
        return mConversationsItem;
    }

    public void setConversations(List<ConversationsItem> items) {
        mConversationsItem = items;
        notifyDataSetChanged();
    }

    /**
     * The order of passes matters. Example: current [A,B,C], new [C,A]. Removals drop B, giving
     * [A,C]. No additions are needed. The move pass starts at toPosition 1, finds A at index 0 and
     * moves it, giving [C,A]. Items are matched with contains and indexOf, so equals decides
     * identity.
     */
    public void animateTo(List<ConversationsItem> models) {
        applyAndAnimateRemovals(models);
        applyAndAnimateAdditions(models);
        applyAndAnimateMovedItems(models);
    }

    private void applyAndAnimateRemovals(List<ConversationsItem> newModels) {
        // Walks backwards so removing index i does not shift items that have not been checked yet.
        for (int i = mConversationsItem.size() - 1; i >= 0; i--) {
            final ConversationsItem model = mConversationsItem.get(i);
            if (!newModels.contains(model)) {
                removeItem(i);
            }
        }
    }

    private void applyAndAnimateAdditions(List<ConversationsItem> newModels) {
        // Inserts each new item at its index in newModels, so its position is already correct
        // unless earlier items are still out of place.
        for (int i = 0, count = newModels.size(); i < count; i++) {
            final ConversationsItem model = newModels.get(i);
            if (!mConversationsItem.contains(model)) {
                addItem(i, model);
            }
        }
    }

    private void applyAndAnimateMovedItems(List<ConversationsItem> newModels) {
        // Each moveItem is a remove followed by an add on the same list, so fromPosition is looked
        // up again for every target position.
        for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
            final ConversationsItem model = newModels.get(toPosition);
            final int fromPosition = mConversationsItem.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

    /**
     * Takes a list index, not an adapter position, and returns the removed item.
     */
    public ConversationsItem removeItem(int position) {
        final ConversationsItem model = mConversationsItem.remove(position);
        notifyItemRemoved(position + 1); // row 0 is the header
        return model;
    }

    public void addItem(int position, ConversationsItem model) {
        mConversationsItem.add(position, model);
        notifyItemInserted(position + 1);
    }

    public void moveItem(int fromPosition, int toPosition) {
        final ConversationsItem model = mConversationsItem.remove(fromPosition);
        mConversationsItem.add(toPosition, model);
        // Both positions are shifted past the header; moving list index 0 to 2 notifies adapter
        // positions 1 to 3.
        notifyItemMoved(fromPosition + 1, toPosition + 1);
    }

    @Override
    public int getItemViewType(int position) {
        // An empty list makes every position EMPTY_VIEW, and getItemCount then reports 1, so only
        // the placeholder is shown. Otherwise position 0 is the header and all later positions are
        // items.
        return (mConversationsItem.size() == 0) ? EMPTY_VIEW : position == 0 ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if (viewType == TYPE_HEADER) {
            View view = mInflater.inflate(R.layout.ads_header, parent, false);
            holder = new HeaderViewHolder(view);
        } else if (viewType == TYPE_ITEM) {
            View view = mInflater.inflate(R.layout.conversations_item, parent, false);
            holder = new ConversationsViewHolder(view);
        } else {
            View view = mInflater.inflate(R.layout.empty_view_layout, parent, false);
            holder = new EmptyViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof ConversationsViewHolder) {
            // Converts the adapter position to a list index by skipping the header.
            final ConversationsItem conversationsItem = mConversationsItem.get(position - 1);
            ConversationsViewHolder conversationsViewHolder = (ConversationsViewHolder) viewHolder;
            conversationsViewHolder.name.setText(conversationsItem.getRecipientUserName());
            conversationsViewHolder.name.setTextSize(UserPreference.getTextSizeConversationName(mActivity));
            // Color.parseColor throws IllegalArgumentException if the stored preference string is
            // not a parsable color.
            conversationsViewHolder.name.setTextColor(Color.parseColor(UserPreference.getTextColorConversationName(mActivity)));
            conversationsViewHolder.message.setText(conversationsItem.getLastMessage());
            conversationsViewHolder.message.setTextSize(UserPreference.getTextSizeConversationBody(mActivity));
            conversationsViewHolder.message.setTextColor(Color.parseColor(UserPreference.getTextColorConversationBody(mActivity)));
            conversationsViewHolder.date.setText(conversationsItem.getMessageDate());
            conversationsViewHolder.date.setTextSize(UserPreference.getTextSizeConversationBody(mActivity));
            conversationsViewHolder.date.setTextColor(Color.parseColor(UserPreference.getTextColorConversationBody(mActivity)));
            // Status "0" makes all three texts bold and black, overriding the preference colors,
            // and shows the counter. Any other non-null status resets the text to normal and hides
            // the counter. A null status changes neither, so a recycled holder keeps its previous
            // styling.
            if (conversationsItem.getStatus() != null) {
                if (conversationsItem.getStatus().equals("0")) {
                    conversationsViewHolder.name.setTypeface(null, Typeface.BOLD);
                    conversationsViewHolder.message.setTypeface(null, Typeface.BOLD);
                    conversationsViewHolder.date.setTypeface(null, Typeface.BOLD);
                    conversationsViewHolder.date.setTextColor(Color.BLACK);
                    conversationsViewHolder.name.setTextColor(Color.BLACK);
                    conversationsViewHolder.message.setTextColor(Color.BLACK);
                    conversationsViewHolder.UnreadMessageCounter.setVisibility(View.VISIBLE);
                    conversationsViewHolder.UnreadMessageCounter.setText(conversationsItem.getUnreadMessageCounter());
                } else {
                    conversationsViewHolder.name.setTypeface(null, Typeface.NORMAL);
                    conversationsViewHolder.message.setTypeface(null, Typeface.NORMAL);
                    conversationsViewHolder.date.setTypeface(null, Typeface.NORMAL);
                    conversationsViewHolder.UnreadMessageCounter.setVisibility(View.GONE);
                }
            }
            // The online indicator is updated only when a user status exists and the network is
            // available. Otherwise a connection toast is shown on every such bind, and the
            // indicator is left as it was.
            if (conversationsItem.getUserStatus() != null && M.isNetworkAvailable(mActivity)) {
                if (conversationsItem.getUserStatus().equals("online")) {
                    conversationsViewHolder.statusInd.setVisibility(View.VISIBLE);
                } else {
                    conversationsViewHolder.statusInd.setVisibility(View.GONE);
                }
            } else {
                M.Toast(mActivity, mActivity.getString(R.string.InternertConnection));
            }
            // With avatars enabled, the image is loaded square-cropped, and the placeholder is
            // shown while loading and on error. With a null image, any pending load into this
            // recycled view is cancelled first, so a request started for an earlier row cannot
            // overwrite the placeholder.
            if (UserPreference.AvatarConversation(mActivity)) {
                conversationsViewHolder.avatar.setVisibility(View.VISIBLE);
                if (conversationsItem.getRecipientImage() != null) {
                    Picasso.with(mActivity.getApplicationContext())
                            .load("http://app-server.example/Backend/image/profile/" + conversationsItem.getRecipientImage())
                            .transform(new CropSquareTransformation())
                            .placeholder(R.drawable.image_holder)
                            .error(R.drawable.image_holder)
                            .into(conversationsViewHolder.avatar);
                } else {
                    Picasso.with(mActivity.getApplicationContext()).cancelRequest(conversationsViewHolder.avatar);
                    conversationsViewHolder.avatar.setImageResource(R.drawable.image_holder);
                }
            } else {
                // When avatars are disabled, only the layout margins are adjusted; the avatar's
                // visibility is not changed here.
                M.MarginsLayout(conversationsViewHolder.ConversationsLayout);
            }
        } else if (viewHolder instanceof HeaderViewHolder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) viewHolder;
            // An ad is requested only when the preference allows it, and it is requested again on
            // each bind of the header. Otherwise the AdView's visibility is not touched.
            if (UserPreference.adsVisibility(mActivity)) {
                headerViewHolder.mAdView.setVisibility(View.VISIBLE);
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                headerViewHolder.mAdView.loadAd(adRequest);
            }

        } else if (viewHolder instanceof EmptyViewHolder) {
            EmptyViewHolder emptyViewHolder = (EmptyViewHolder) viewHolder;
            emptyViewHolder.emptyView.setText(R.string.NoConversations);
        }
        // Looked up by adapter position, so the activated state follows the row position rather
        // than the conversation.
        viewHolder.itemView.setActivated(selectedItems.get(position, false));
        // A position larger than the last bound one slides with the flag true, and a smaller or
        // equal one with false. mPreviousPosition advances only while this preference is on.
        if (UserPreference.setAnimationY(mActivity)) {
            if (position > mPreviousPosition) {
                AnimationView.animateY(viewHolder, true);
            } else {
                AnimationView.animateY(viewHolder, false);
            }
            mPreviousPosition = position;
        }
    }

    @Override
    public long getItemId(int position) {
        // IDs are adapter positions, so they change whenever rows are inserted, removed or moved.
        return position;
    }

    @Override
    public int getItemCount() {
        // Three conversations give four rows (header plus three); an empty list gives one
        // placeholder row.
        return (mConversationsItem.size() > 0) ? mConversationsItem.size() + 1 : 1;
    }

    /**
     * Flips the selection for one adapter position and rebinds just that row, so its activated
     * state refreshes.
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
     * Rebinds every row, because any position may have been activated.
     */
    public void clearSelections() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * SparseBooleanArray keeps its keys sorted, so positions come out in ascending order. They are
     * adapter positions and can be passed to getItem.
     */
    public List<Integer> getSelectedItems() {
        List<Integer> items = new ArrayList<Integer>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }

    /**
     * Expects an adapter position of 1 or more; position 1 returns list index 0.
     */
    public ConversationsItem getItem(int position) {
        return mConversationsItem.get(position - 1);
    }

    public class EmptyViewHolder extends RecyclerView.ViewHolder  {
        /**
         * Text view in the placeholder layout; onBindViewHolder sets it to the no-conversations
         * message.
         */
        TextView emptyView;

        public EmptyViewHolder(View view) {
            super(view);
            emptyView = (TextView) view.findViewById(R.id.empty);
        }
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        /**
         * Banner view in the header layout; ads are loaded into it only when the preference
         * allows.
         */
        public AdView mAdView;

        public HeaderViewHolder(View view) {
            super(view);
            mAdView = (AdView) view.findViewById(R.id.adView);
        }
    }

    /**
     * Holds one conversation row's views; the avatar, the name and the whole row share one click
     * handler that branches on the clicked view's id.
     */
    private class ConversationsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView name;
        TextView UnreadMessageCounter;
        TextView message;
        Button statusInd;
        TextView date;
        ImageView avatar;
        LinearLayout ConversationsLayout;

        public ConversationsViewHolder(View itemView) {
            super(itemView);
            ConversationsLayout = (LinearLayout) itemView.findViewById(R.id.home_item);
            statusInd = (Button) itemView.findViewById(R.id.statusInd);
            avatar = (ImageView) itemView.findViewById(R.id.UserImage);
            name = (TextView) itemView.findViewById(R.id.UserName);
            UnreadMessageCounter = (TextView) itemView.findViewById(R.id.UnreadMessageCounter);
            message = (TextView) itemView.findViewById(R.id.LastMessage);
            date = (TextView) itemView.findViewById(R.id.Date);
            avatar.setOnClickListener(this);
            name.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void onClick(View v) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                return; // the row is being removed or rebound
            // Reads the position at click time rather than at bind time, so the row that is
            // currently shown is used, minus one for the header.
            final ConversationsItem conversationsItem = mConversationsItem.get(getAdapterPosition() - 1);
            // The avatar opens the recipient's profile. On Android 5 and later the tapped view is
            // passed as a shared-element transition; earlier versions start the activity plainly.
            if (v.getId() == R.id.UserImage) {
                if (M.isAndroid5()) {
                    Intent mIntent = new Intent(mActivity, ProfilePreviewActivity.class);
                    mIntent.putExtra("userID", conversationsItem.getRecipientID());
                    String transitionName = mActivity.getString(R.string.picture_profile);
                    ActivityOptions options =
                            ActivityOptions.makeSceneTransitionAnimation(mActivity, v, transitionName);
                    mActivity.startActivity(mIntent, options.toBundle());
                } else {
                    Intent mIntent = new Intent(mActivity, ProfilePreviewActivity.class);
                    mIntent.putExtra("userID", conversationsItem.getRecipientID());
                    mActivity.startActivity(mIntent);
                }
            } else {
                // Any other click, on the name or the row, opens the conversation. A smallest
                // width of 600dp or more picks ConversationsMessagesActivity, and anything smaller
                // picks MessagingActivity. Both receive the conversation and recipient IDs.
                Configuration config = mActivity.getResources().getConfiguration();
                if (config.smallestScreenWidthDp >= 600) {
                    Intent i = new Intent(mActivity, ConversationsMessagesActivity.class);
                    i.putExtra("conversationID", conversationsItem.getConversationID());
                    i.putExtra("recipientID", conversationsItem.getRecipientID());
                    mActivity.startActivity(i);
                } else {
                    Intent i = new Intent(mActivity, MessagingActivity.class);
                    i.putExtra("conversationID", conversationsItem.getConversationID());
                    i.putExtra("recipientID", conversationsItem.getRecipientID());
                    mActivity.startActivity(i);
                }
            }
        }
    }
}
