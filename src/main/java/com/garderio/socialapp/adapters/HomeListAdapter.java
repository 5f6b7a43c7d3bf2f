/*
 * Shows a feed of posts in a RecyclerView and handles every tap on a post row. Adapter position 0
 * holds a header row for a banner ad, and post i sits at adapter position i+1, so each list lookup
 * subtracts one and remove adds one back; an empty list instead yields one placeholder row.
 * onBindViewHolder fills a recycled row from its PostsItem, loading avatars and images from a
 * local cache when one exists, or else from the server while queuing a download for next time.
 * ViewHolderPosts sends taps to PostsAPI for liking, editing and deleting, opens other activities,
 * or builds share intents. After a successful server call it changes the PostsItem in place and
 * rebinds.
 */
package com.garderio.socialapp.adapters;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.garderio.socialapp.activities.CommentsActivity;
import com.garderio.socialapp.activities.FullScreenImageViewActivity;
import com.garderio.socialapp.activities.MapPreveiw;
import com.garderio.socialapp.activities.ProfilePreviewActivity;
import com.garderio.socialapp.activities.ReportActivity;
import com.garderio.socialapp.activities.YoutubeVideoPlayer;
import com.garderio.socialapp.animation.AnimationView;
import com.garderio.socialapp.api.APIService;
import com.garderio.socialapp.api.PostsAPI;
import com.garderio.socialapp.app.AppConst;
import com.garderio.socialapp.app.R;
import com.garderio.socialapp.data.PostsItem;
import com.garderio.socialapp.data.ResponseModel;
import com.garderio.socialapp.helpers.CropSquareTransformation;
import com.garderio.socialapp.helpers.HashTag;
import com.garderio.socialapp.helpers.M;
import com.garderio.socialapp.helpers.Mention;
import com.garderio.socialapp.preferences.UserPreference;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Keeps the Activity, the live post list and a download queue; click handlers in the holders read
 * and change items of that same list.
 */
public class HomeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used as the context for inflating, image loading, API tokens, dialogs, toasts and starting
     * every activity this adapter opens.
     */
    private Activity mActivity;
    /**
     * Reused by the image-preview and place cases in onClick; the other cases build local intents
     * instead.
     */
    private Intent mIntent;
    /**
     * Post list indexed from 0, while adapter positions start at 1 because of the header row.
     */
    private List<PostsItem> mPostsItems;
    private LayoutInflater mInflater;
    /**
     * Written on each video bind and on each play tap, and cleared when a video completes.
     */
    private Uri videoUri;
    /**
     * Static, so one timestamp is shared by every row and every adapter instance; holds the time
     * in milliseconds of the last single tap on an image preview, used to detect a double tap.
     */
    private static long like_twice_pressed;
    /**
     * Position bound last, of any view type; onBindViewHolder compares the new position with it to
     * choose the slide direction.
     */
    private int mPreviousPosition = 0;
    /**
     * View type codes returned by getItemViewType and checked in onCreateViewHolder; only their
     * distinctness matters.
     */
    private static final int TYPE_HEADER = 2;
    private static final int TYPE_ITEM = 1;
    private static final int EMPTY_VIEW = 3;

    /**
     * Queue with AppConst.DOWNLOAD_THREAD_POOL_SIZE threads that saves avatars and feed images to
     * local files, so later binds can load them from disk.
     */
    private ThinDownloadManager downloadManager;

    /**
     * The list is stored by reference, so later changes the caller makes to it show up here only
     * after a notify call.
     */
    public HomeListAdapter(Activity mActivity, List<PostsItem> mPostsItems) {
        this.mActivity = mActivity;
        mInflater = LayoutInflater.from(mActivity);
        this.downloadManager = new ThinDownloadManager(AppConst.DOWNLOAD_THREAD_POOL_SIZE);
        this.mPostsItems = mPostsItems;

    }

    @Override
    public int getItemViewType(int position) {
        // With a non-empty list, row 0 is the header and every other row is a post; with an empty
        // list getItemCount gives 1 and that single row is the empty view. Example: 3 posts give 4
        // rows, the header at 0 and the posts at 1 to 3.
        return (mPostsItems.size() != 0) ? (position == 0) ? TYPE_HEADER : TYPE_ITEM: EMPTY_VIEW;
    }

    /**
     * Returns the same list object the adapter reads, not a copy; callers that change it must
     * notify the adapter themselves.
     */
    public List<PostsItem> getPosts() {
        return mPostsItems;
    }

    /**
     * Swaps in a new list and rebinds everything, because both the row count and the contents may
     * differ.
     */
    public void setPosts(List<PostsItem> mPostsItems) {
        this.mPostsItems = mPostsItems;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == TYPE_HEADER) {
            View view = mInflater.inflate(R.layout.ads_header, parent, false);
            holder  = new HeaderViewHolder(view);
        }
        else if(viewType == TYPE_ITEM) {
            View view = mInflater.inflate(R.layout.posts_item, parent, false);
            holder = new ViewHolderPosts(view);
        }
        else
        {
            View view = mInflater.inflate(R.layout.empty_view_layout, parent, false);
            holder  = new EmptyViewHolder(view);
        }

        return holder;

    }

    private String getFilePath(String hash) {
        // Callers treat a null result as meaning the file for this hash is not yet cached locally.
        return M.filePath(mActivity.getApplicationContext(), hash);
    }

    private void downloadFile(String url, String hash) {
        // Downloads only when no local file is found; the destination comes from M.getFilePath
        // with the same hash, so a later getFilePath call can find the saved file and binds switch
        // to loading from disk.
        if (getFilePath(hash) == null) {
            Uri downloadUri = Uri.parse(url);
            Uri destinationUri = Uri.parse(M.getFilePath(mActivity.getApplicationContext(), hash));
            DownloadRequest downloadRequest = new DownloadRequest(downloadUri)
                    .setDestinationURI(destinationUri);
            downloadManager.add(downloadRequest);
        }
    }


    /**
     * View.setBackground, used for the like button below, needs API 16.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Only post rows read the list; header and empty rows go to their own branches further
        // down.
        if(holder instanceof ViewHolderPosts) {

        // Subtracts one for the header row: adapter position 1 maps to list index 0.
        final PostsItem item = mPostsItems.get(position-1);
        final ViewHolderPosts postsHolder = (ViewHolderPosts) holder;

        // Shows the full name when the server sent one, or else falls back to the user name.
        if(item.getHolderFullName() != null)
            postsHolder.name.setText(item.getHolderFullName());
        else
            postsHolder.name.setText(item.getHolderUserName());


            // Concatenating with an empty string passes a String, because TextView.setText(int)
            // would read the count as a string resource id.
            postsHolder.LikesCounter.setText("" + item.getLikes());
            postsHolder.CommentsCounter.setText("" + item.getComments());
            postsHolder.date.setText(item.getDate());

            // Rows are recycled, so every branch below sets the visibility of both preview cards
            // to stop an earlier post's card from staying visible.
            if(item.getLink() != null)
            {
                // A link post with no text gets a status made of the link title and URL, stored on
                // the item itself; it therefore shows in the status view below, is used when
                // sharing, and stays in place on later binds.
                if(item.getFeedStatus() == null)
                    item.setFeedStatus(item.getLink().getTitle() + " " + item.getLink().getLink());

                // Links of type "youtube" get the video card, and the link description is shown
                // after an author label.
                if(item.getLink().getType().equals("youtube"))
                {
                    postsHolder.shareBtn.setVisibility(View.VISIBLE);
                    postsHolder.linkPreview.setVisibility(View.GONE);
                    postsHolder.youtubePreview.setVisibility(View.VISIBLE);
                    postsHolder.youtubeTitlePreview.setText(item.getLink().getTitle());
                    postsHolder.youtubeUrlPreview.setText("Author: " + item.getLink().getDesc());
                        Picasso.with(mActivity)
                                .load(item.getLink().getImage())
                                .placeholder(R.drawable.image_holder)
                                .error(R.drawable.image_holder)
                                .into(postsHolder.youtubeImagePreview);
                }
                else
                {
                    postsHolder.shareBtn.setVisibility(View.VISIBLE);
                    postsHolder.youtubePreview.setVisibility(View.GONE);
                    postsHolder.linkPreview.setVisibility(View.VISIBLE);
                    postsHolder.linkTitlePreview.setText(item.getLink().getTitle());
                    postsHolder.linkUrlPreview.setText(item.getLink().getLink());
                    // When the link has no image, the placeholder is loaded explicitly so that a
                    // recycled ImageView does not keep the previous post's picture.
                    if(item.getLink().getImage() != null) {
                            Picasso.with(mActivity)
                                    .load(item.getLink().getImage())
                                    .placeholder(R.drawable.image_holder)
                                    .error(R.drawable.image_holder)
                                    .into(postsHolder.linkImagePreview);
                    }
                    else
                    {
                            Picasso.with(mActivity)
                                    .load(R.drawable.image_holder)
                                    .into(postsHolder.linkImagePreview);
                    }
                }
            }
            else
            {
                // No link: both preview cards are hidden.
                postsHolder.linkPreview.setVisibility(View.GONE);
                postsHolder.youtubePreview.setVisibility(View.GONE);
            }

        // Status text is shown with clickable hashtag and mention spans and also makes the share
        // button visible.
        if(item.getFeedStatus() != null) {
            postsHolder.shareBtn.setVisibility(View.VISIBLE);
            SpannableString content = new SpannableString(item.getFeedStatus());
            // getSpans returns start and end offsets for each token that starts with the given
            // prefix; each pair gets a HashTag or Mention span.
            ArrayList<int[]> hashtagSpans = getSpans(item.getFeedStatus(), '#');
            ArrayList<int[]> mentionSpans = getSpans(item.getFeedStatus(), '@');
            for (int i = 0; i < hashtagSpans.size(); i++) {
                int[] cureentHashTag = hashtagSpans.get(i);
                int hashtagStart = cureentHashTag[0];
                int hashtagEnd = cureentHashTag[1];
                content.setSpan(new HashTag(mActivity), hashtagStart, hashtagEnd, 0);
            }
            for (int i = 0; i < mentionSpans.size(); i++) {
                int[] currentMention = mentionSpans.get(i);
                int mentionStart = currentMention[0];
                int mentionEnd = currentMention[1];
                content.setSpan(new Mention(mActivity), mentionStart, mentionEnd, 0);
            }
            postsHolder.status.setText(content);
            // LinkMovementMethod is needed for clickable spans in a TextView to receive taps.
            postsHolder.status.setMovementMethod(LinkMovementMethod.getInstance());
            postsHolder.status.setVisibility(View.VISIBLE);
        }
        else
            postsHolder.status.setVisibility(View.GONE);

        // A liked post shows the unlike background, so the button offers the opposite action.
        if(item.isLiked())
                postsHolder.likeBtn.setBackground(mActivity.getResources().getDrawable(R.drawable.bg_unlike_button ));
        else
                postsHolder.likeBtn.setBackground(mActivity.getResources().getDrawable(R.drawable.bg_like_button ));


        // Loading avatar
            if(getFilePath(item.getHolderImage()) != null) {
                    // A cached avatar is loaded from its local file and cropped square.
                    Picasso.with(mActivity.getApplicationContext())
                            .load(new File(getFilePath(item.getHolderImage())))
                            .transform(new CropSquareTransformation())
                            .placeholder(R.drawable.image_holder)
                            .error(R.drawable.image_holder)
                            .into(postsHolder.avatar);
            }
            else
            {
                    // With no cached avatar, the image loads from the server's profile image path
                    // and downloadFile below saves the same file for later binds.
                    Picasso.with(mActivity.getApplicationContext())
                            .load("http://feedserver.example/Backend/image/profile/" + item.getHolderImage())
                            .transform(new CropSquareTransformation())
                            .placeholder(R.drawable.image_holder)
                            .error(R.drawable.image_holder)
                            .into(postsHolder.avatar);
                    this.downloadFile("http://feedserver.example/Backend/image/profile/" + item.getHolderImage(), item.getHolderImage());
            }






            // Determine the type of feed: Image or video
            if(item.getFeedFile() != null)
            {
                // Feed type "1" is an image and "2" is a video; any other value hides both the
                // image and the video frame.
                switch (item.getFeedType()) {
                    case "1":
                        postsHolder.shareBtn.setVisibility(View.VISIBLE);
                        postsHolder.frameVideo.setVisibility(View.GONE);
                        postsHolder.imagePreview.setVisibility(View.VISIBLE);
                        // Same cache-first order as the avatar: local file if present, or else the
                        // server image plus a queued download.
                        if(getFilePath(item.getFeedFile()) != null)
                        {
                                Picasso.with(mActivity.getApplicationContext())
                                        .load(new File(getFilePath(item.getFeedFile())))
                                        .placeholder(R.drawable.image_holder)
                                        .error(R.drawable.image_holder)
                                        .fit()
                                        .centerInside()
                                        .into(postsHolder.imagePreview);
                        }
                        else {
                                Picasso.with(mActivity.getApplicationContext())
                                        .load("http://feedserver.example/Backend/image/home/" + item.getFeedFile())
                                        .placeholder(R.drawable.image_holder)
                                        .error(R.drawable.image_holder)
                                        .fit()
                                        .centerInside()
                                        .into(postsHolder.imagePreview);
                                downloadFile("http://feedserver.example/Backend/image/home/" + item.getFeedFile(), item.getFeedFile());
                        }
                        break;
                    // Resets a possibly recycled row to the thumbnail state: stops playback, hides
                    // the VideoView and spinner, and shows the thumbnail and play button; the
                    // share button is hidden for videos.
                    case "2":
                        postsHolder.shareBtn.setVisibility(View.GONE);
                        postsHolder.frameVideo.setVisibility(View.VISIBLE);
                        postsHolder.imagePreview.setVisibility(View.GONE);
                        postsHolder.videoThumbnail.setVisibility(View.VISIBLE);
                        postsHolder.videoView.setVisibility(View.GONE);
                        postsHolder.videoView.stopPlayback();
                        postsHolder.mProgressBarVideo.setVisibility(View.GONE);
                        postsHolder.btnPlay.setVisibility(View.VISIBLE);
                            Picasso.with(mActivity)
                                    .load("http://feedserver.example/Backend/image/home/" + item.getFeedVideoThumbnail())
                                    .placeholder(R.drawable.video_image_holder)
                                    .error(R.drawable.video_image_holder)
                                    .into(postsHolder.videoThumbnail);
                        videoUri = Uri.parse("http://feedserver.example/Backend/video/" + item.getFeedFile());
                        break;
                    // Unknown feed types show no media.
                    default:
                        postsHolder.frameVideo.setVisibility(View.GONE);
                        postsHolder.imagePreview.setVisibility(View.GONE);
                        break;

                }

            }
            else
            {
                // No feed file: both media views are hidden.
                postsHolder.frameVideo.setVisibility(View.GONE);
                postsHolder.imagePreview.setVisibility(View.GONE);
            }


            // A place shows its preview strip, and a tap on it opens the map screen.
            if(item.getPlace() != null)
            {
                postsHolder.shareBtn.setVisibility(View.VISIBLE);
                postsHolder.placePreviewLayout.setVisibility(View.VISIBLE);
                postsHolder.placeValuePreview.setText(item.getPlace());
            }
            else postsHolder.placePreviewLayout.setVisibility(View.GONE);

        }
        else if(holder instanceof HeaderViewHolder){
                HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
                // The ad is requested only when the user preference allows ads; each bind of the
                // header sends a new AdRequest.
                if(UserPreference.adsVisibility(mActivity))
                {
                    headerHolder.mAdView.setVisibility(View.VISIBLE);
                    AdRequest adRequest = new AdRequest.Builder().build();
                    headerHolder.mAdView.loadAd(adRequest);
                }
        }else if(holder instanceof EmptyViewHolder){
            EmptyViewHolder emptyViewHolder = (EmptyViewHolder) holder;
            // The empty row only sets its message text.
            emptyViewHolder.emptyView.setText(R.string.NoPosts);
        }

        // A position above the last one bound means the list is scrolling down, so the row slides
        // in from that side. Example: binding 5 then 6 passes true, and binding 4 next passes
        // false.
        if(position > mPreviousPosition)
            AnimationView.animateY(holder, true);
        else
            AnimationView.animateY(holder, false);
        mPreviousPosition = position;
    }


    @Override
    public long getItemId(int position) {
        // Item ids are just adapter positions, so a post's id changes when rows shift.
        return position;
    }

    @Override
    public int getItemCount() {
        // Adds one for the header row. Example: 5 posts give 6 rows; an empty list gives 1, which
        // getItemViewType turns into the empty view; a null list also gives 1.
        return (mPostsItems != null) ? mPostsItems.size()+1 : 1;
    }


    /**
     * Holds the views of one post row plus the inline-edit state in Status and StatusWrapperFinal;
     * it is the single click listener for all clickable views in the row.
     */
    public class ViewHolderPosts extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView avatar;
        TextView name;
        TextView status;
        TextView date;
        ImageView imagePreview;
        VideoView videoView;
        TextView LikesCounter;
        TextView CommentsCounter;
        TextView shareBtn;
        TextView commentBtn;
        ImageButton likeBtn;
        ImageButton optionsBtn;
        /**
         * Overlay shown with a scale animation while a like request is running.
         */
        TextView AnimBtn;
        /**
         * Overlay animated after an edit is saved.
         */
        TextView AnimFeedBtn;
        TextView CancelBtn;
        LinearLayout EditLayout;
        TextView FeedBtn;
        EditText StatusWrapper;
        /**
         * Status text taken when Edit is chosen; Save compares the edited text with it to see
         * whether anything changed.
         */
        String Status;
        /**
         * Trimmed text from the edit field; it is sent to the server and written to the item once
         * the server confirms.
         */
        String StatusWrapperFinal;
        LinearLayout placePreviewLayout;
        public TextView placeValuePreview;
        public TextView linkTitlePreview;
        public TextView linkUrlPreview;
        FrameLayout linkPreview;
        ImageView linkImagePreview;
        public TextView youtubeTitlePreview;
        public TextView youtubeUrlPreview;
        FrameLayout youtubePreview;
        ImageView youtubeImagePreview;
        ImageView videoThumbnail;
        FrameLayout frameVideo;
        TextView btnPlay;
        /**
         * Panel shown in place of the save button while an edit request is running.
         */
        RelativeLayout loadingPanelSend;
        ProgressBar mProgressSend;
        ProgressBar mProgressBarVideo;

        public ViewHolderPosts(View itemView) {
            super(itemView);

            avatar = (ImageView) itemView.findViewById(R.id.Avatar);
            name = (TextView) itemView.findViewById(R.id.UserName);
            status = (TextView) itemView.findViewById(R.id.status);
            date = (TextView) itemView.findViewById(R.id.Date);
            imagePreview = (ImageView) itemView.findViewById(R.id.imagePreview);
            videoView = (VideoView)itemView.findViewById(R.id.videoPreview);
            LikesCounter = (TextView) itemView.findViewById(R.id.LikesCounter);
            CommentsCounter = (TextView) itemView.findViewById(R.id.CommentsCounter);
            shareBtn = (TextView) itemView.findViewById(R.id.ShareBtn);
            commentBtn = (TextView) itemView.findViewById(R.id.CommentBtn);
            likeBtn = (ImageButton) itemView.findViewById(R.id.LikeBtn);
            optionsBtn = (ImageButton)itemView.findViewById(R.id.optionBtn);
            AnimBtn = (TextView) itemView.findViewById(R.id.AnimBtn);
            AnimFeedBtn = (TextView) itemView.findViewById(R.id.AnimFeedBtn);
            CancelBtn = (TextView) itemView.findViewById(R.id.CancelBtn);
            EditLayout = (LinearLayout) itemView.findViewById(R.id.EditLayout);
            FeedBtn = (TextView) itemView.findViewById(R.id.SaveBtn);
            StatusWrapper = (EditText) itemView.findViewById(R.id.StatusWrapper);
            placePreviewLayout = (LinearLayout) itemView.findViewById(R.id.placePreviewLayout);
            placeValuePreview = (TextView) itemView.findViewById(R.id.placeValuePreview);
            linkTitlePreview = (TextView) itemView.findViewById(R.id.linkTitlePreview);
            linkUrlPreview = (TextView) itemView.findViewById(R.id.linkUrlPreview);
            linkPreview = (FrameLayout)itemView.findViewById(R.id.linkPreview);
            linkImagePreview = (ImageView) itemView.findViewById(R.id.linkImagePreview);
            youtubeTitlePreview = (TextView) itemView.findViewById(R.id.youtubeTitlePreview);
            youtubeUrlPreview = (TextView) itemView.findViewById(R.id.youtubeUrlPreview);
            youtubePreview = (FrameLayout)itemView.findViewById(R.id.youtubePreview);
            youtubeImagePreview = (ImageView) itemView.findViewById(R.id.youtubeImagePreview);
            videoThumbnail = (ImageView) itemView.findViewById(R.id.videoThumbnail);
            frameVideo = (FrameLayout)itemView.findViewById(R.id.frameVideo);
            btnPlay = (TextView) itemView.findViewById(R.id.btnPlay);
            mProgressSend = (ProgressBar) itemView.findViewById(R.id.progress_bar_Send);
            loadingPanelSend = (RelativeLayout)itemView.findViewById(R.id.loadingPanelSend);
            // SRC_IN tints the indeterminate spinner drawable white while keeping its shape.
            mProgressSend.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FFFFFF"), android.graphics.PorterDuff.Mode.SRC_IN);
            mProgressBarVideo = (ProgressBar) itemView.findViewById(R.id.progress_bar_video);
            mProgressBarVideo.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FFFFFF"), android.graphics.PorterDuff.Mode.SRC_IN);

            FeedBtn.setOnClickListener(this);
            AnimFeedBtn.setOnClickListener(this);
            CancelBtn.setOnClickListener(this);
            avatar.setOnClickListener(this);
            name.setOnClickListener(this);
            commentBtn.setOnClickListener(this);
            shareBtn.setOnClickListener(this);
            likeBtn.setOnClickListener(this);
            optionsBtn.setOnClickListener(this);
            imagePreview.setOnClickListener(this);
            btnPlay.setOnClickListener(this);
            linkPreview.setOnClickListener(this);
            youtubePreview.setOnClickListener(this);
            placePreviewLayout.setOnClickListener(this);
            // The whole row is also registered; a tap there reaches the default case and does
            // nothing.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Loaded and reset on every tap, so each like starts the animation from the beginning.
            final Animation Btn_anim = AnimationUtils.loadAnimation(mActivity, R.anim.scale_for_like_button_animtion);
            Btn_anim.reset();
            // The post is found from the holder's current adapter position minus the header row,
            // so the lookup follows the row even after the list shifts.
            final PostsItem postsItem = mPostsItems.get(getAdapterPosition()-1);
            // A new API service carrying the user's token is built for each tap.
            final PostsAPI postsAPI = APIService.createService(PostsAPI.class, M.getToken(mActivity), "https://feedserver.example/Backend/");
            switch (v.getId()) {

                case R.id.CommentBtn:
                    // On Android 5 and later the comments screen opens with a scene transition;
                    // both paths pass the post id as "FeedID".
                    if (M.isAndroid5()) {
                        Intent mIntent = new Intent(mActivity, CommentsActivity.class);
                        mIntent.putExtra("FeedID", postsItem.getId());
                        mActivity.startActivity(mIntent,
                                ActivityOptions.makeSceneTransitionAnimation(mActivity).toBundle());
                    } else {
                        Intent postCommentIntent = new Intent(mActivity, CommentsActivity.class);
                        postCommentIntent.putExtra("FeedID", postsItem.getId());
                        mActivity.startActivity(postCommentIntent);
                    }
                    break;
                case R.id.LikeBtn:
                    // Unlike path: the item changes only when the server reports success, and the
                    // count never goes below 0. Example: 3 likes become 2, and 0 stays 0.
                    if(postsItem.isLiked())
                    {
                        postsAPI.unLikePost(postsItem.getId(), new Callback<ResponseModel>() {
                            @Override
                            public void success(ResponseModel updateResponseModel, Response response) {
                                if(updateResponseModel.isDone())
                                {
                                    postsItem.setLiked(false);
                                    postsItem.setLikes((postsItem.getLikes() != 0) ? postsItem.getLikes()-1 : 0);
                                    // Rebinding every row refreshes this row's counter and like
                                    // button from the changed item.
                                    notifyDataSetChanged();
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                M.Toast(mActivity, error.getMessage());
                            }
                        });
                    }
                    else{
                        // Like path: the animation starts before the request, and the overlay is
                        // hidden in the success branch.
                        AnimBtn.setVisibility(View.VISIBLE);
                        AnimBtn.startAnimation(Btn_anim);
                    postsAPI.LikePost(postsItem.getId(), new Callback<ResponseModel>() {
                        @Override
                        public void success(ResponseModel updateResponseModel, Response response) {
                            if(updateResponseModel.isDone())
                            {
                                postsItem.setLiked(true);
                                postsItem.setLikes(postsItem.getLikes()+1);
                                notifyDataSetChanged();
                                AnimBtn.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            M.Toast(mActivity, error.getMessage());
                        }
                    });
                    }
                    break;
                case R.id.imagePreview:
                        // A tap within 2000 ms of the last recorded single tap counts as a double
                        // tap and likes the post if it is not liked yet; a double tap does not
                        // update the timestamp. Example: a tap at 10000 ms opens the viewer, and a
                        // tap at 11500 ms likes, because 12000 > 11500.
                        if (like_twice_pressed + 2000 > System.currentTimeMillis()) {
                            if (!postsItem.isLiked()) {
                                AnimBtn.setVisibility(View.VISIBLE);
                                AnimBtn.startAnimation(Btn_anim);
                                postsAPI.LikePost(postsItem.getId(), new Callback<ResponseModel>() {
                                    @Override
                                    public void success(ResponseModel updateResponseModel, Response response) {
                                        if(updateResponseModel.isDone())
                                        {
                                            postsItem.setLiked(true);
                                            postsItem.setLikes(postsItem.getLikes()+1);
                                            notifyDataSetChanged();
                                            AnimBtn.setVisibility(View.GONE);
                                        }
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        M.Toast(mActivity, error.getMessage());
                                    }
                                });
                            }
                        }
                        else {
                            // Single tap: records the time, then opens image posts of type "1"
                            // full screen.
                            like_twice_pressed = System.currentTimeMillis();
                            if(postsItem.getFeedFile() != null) {
                                if(postsItem.getFeedType().equals("1"))
                                {
                                    mIntent = new Intent(mActivity, FullScreenImageViewActivity.class);
                                    mIntent.putExtra("image", postsItem.getFeedFile());
                                    mActivity.startActivity(mIntent);
                                }
                            }
                        }
                    break;
                case R.id.ShareBtn:
                    // Image posts share the bitmap currently shown in imagePreview, along with
                    // text built from status, link and place. Example: status "Hi", link "L" and
                    // place "P" give "Hi L at:P".
                    if(postsItem.getFeedType().equals("1")) {
                        // A null URI from M.getLocalBitmapUri means the shown image could not be
                        // shared, so only an error toast appears.
                        Uri bmpUri = M.getLocalBitmapUri(imagePreview);
                        if (bmpUri != null) {
                            final Intent shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            String content = null;
                            if (postsItem.getFeedStatus() != null)
                                content = postsItem.getFeedStatus();
                            if (postsItem.getLink() != null) {
                                if (content != null)
                                    content = content + " " + postsItem.getLink().getLink();
                                else
                                    content = postsItem.getLink().getLink();
                            }
                            if (postsItem.getPlace() != null) {
                                if (content != null)
                                    content = content + " at:" + postsItem.getPlace();
                                else
                                    content = postsItem.getPlace();
                            }
                            if (content != null)
                                shareIntent.putExtra(Intent.EXTRA_TEXT, content);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                            shareIntent.setType("image/*");
                            mActivity.startActivity(Intent.createChooser(shareIntent, mActivity.getString(R.string.sharePost)));
                        } else
                            M.Toast(mActivity, mActivity.getString(R.string.SomethingWentWrong));
                    }
                    else
                    {
                        // Other posts share plain text; for the "youtube" link type the stored
                        // link value is appended to a short video URL prefix rather than used as
                        // it is.
                        final Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.setType("text/*");
                        String content = null;
                        if (postsItem.getFeedStatus() != null)
                            content = postsItem.getFeedStatus();
                        if (postsItem.getLink() != null) {
                            if(!postsItem.getLink().getType().equals("youtube")) {
                                if (content != null)
                                    content = content + " " + postsItem.getLink().getLink();
                                else
                                    content = postsItem.getLink().getLink();
                            }
                            else {
                                if (content != null)
                                    content = content + " https://youtu.be/" + postsItem.getLink().getLink();
                                else
                                    content = "https://youtu.be/" + postsItem.getLink().getLink();
                            }
                        }
                        if (postsItem.getPlace() != null) {
                            if (content != null)
                                content = content + " at:" + postsItem.getPlace();
                            else
                                content = postsItem.getPlace();
                        }
                        // If status, link and place are all null, the text extra is null.
                        shareIntent.putExtra(Intent.EXTRA_TEXT, content);
                        mActivity.startActivity(Intent.createChooser(shareIntent, mActivity.getString(R.string.sharePost)));
                    }
                    break;

                case R.id.optionBtn:
                    PopupMenu popup = new PopupMenu(mActivity, v);
                    // Both ids are turned into strings before comparing, so ids of different types
                    // still match by their text; the post's owner gets the owner menu.
                    if((postsItem.getHolderID()+"").equals(M.getID(mActivity)+"")) {
                        popup.getMenuInflater()
                                .inflate(R.menu.holder_feeds_options, popup.getMenu());
                    }
                    else
                    {
                            // Other users get feeds_options for video posts and comment_options
                            // for the rest.
                            if (postsItem.getFeedType().equals("2"))
                                popup.getMenuInflater()
                                        .inflate(R.menu.feeds_options, popup.getMenu());
                        else
                            popup.getMenuInflater()
                                    .inflate(R.menu.comment_options, popup.getMenu());
                    }
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.Share:
                                    // The Share menu item hands the post to M.copyUrl instead of
                                    // sending an intent.
                                    M.copyUrl(mActivity,postsItem);
                                    return true;
                                case R.id.Edit:
                                    // Remembers the current text for the Save comparison, then
                                    // swaps the status view for the prefilled edit field.
                                    Status = postsItem.getFeedStatus();
                                    status.setVisibility(View.GONE);
                                    EditLayout.setVisibility(View.VISIBLE);
                                    StatusWrapper.setText(Status);
                                    return true;
                                case R.id.Delete:
                                    // Deletion runs only from the positive dialog button; the
                                    // negative button just closes the dialog.
                                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which){
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    // Sends both the post id and the owner id; a
                                                    // response that is not done shows the server's
                                                    // message.
                                                    postsAPI.deletePost(postsItem.getId(), postsItem.getHolderID(), new Callback<ResponseModel>() {
                                                        @Override
                                                        public void success(ResponseModel updateResponseModel, Response response) {
                                                            if (updateResponseModel.isDone()) {
                                                                // the holder may show another post by now, so the post is looked up
                                                                int index = mPostsItems.indexOf(postsItem);
                                                                // indexOf returns -1 when the list no longer holds
                                                                // this post, for example after setPosts has swapped
                                                                // it, so nothing is removed then.
                                                                if (index != -1)
                                                                    remove(index);
                                                            } else {
                                                                M.Toast(mActivity, updateResponseModel.getMessage());
                                                            }
                                                        }

                                                        @Override
                                                        public void failure(RetrofitError error) {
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
                                    return true;
                                case R.id.Report:
                                    // Opens the report screen with the post id as "FeedID".
                                    Intent mIntent= new Intent(mActivity, ReportActivity.class);
                                    mIntent.putExtra("FeedID",postsItem.getId());
                                    mActivity.startActivity(mIntent);
                                    return true;
                                default:
                                    // Menu items not handled above are still reported as consumed.
                                    return true;
                            }
                        }
                    });
                    popup.show();
                    break;


                case R.id.CancelBtn:
                    // status is the holder's TextView set in the constructor; this branch clears
                    // the edit state and shows the status text again.
                    if(status != null)
                    {
                        StatusWrapper.setText(" ");
                        StatusWrapperFinal = null;
                        EditLayout.setVisibility(View.GONE);
                        status.setVisibility(View.VISIBLE);
                    }
                    else{
                        EditLayout.setVisibility(View.GONE);
                        status.setVisibility(View.GONE);
                    }
                    break;

                case R.id.SaveBtn:
                    // Save has three outcomes: unchanged text closes the editor like Cancel; empty
                    // text hides both the editor and the status without any request; otherwise the
                    // edit is sent. Example: Status "hi" and typed " hi " trim to "hi", so nothing
                    // is sent.
                    StatusWrapperFinal = StatusWrapper.getText().toString().trim();
                    if(!StatusWrapperFinal.equals(Status)) {
                        if (!TextUtils.isEmpty(StatusWrapperFinal)) {
                            final Animation comments_anim = AnimationUtils.loadAnimation(mActivity, R.anim.scale_for_comments_animtion);
                            comments_anim.reset();
                            // The loading panel replaces the save button until the request
                            // finishes, whatever the result.
                            loadingPanelSend.setVisibility(View.VISIBLE);
                            FeedBtn.setVisibility(View.GONE);
                            postsAPI.editPost(postsItem.getId(), StatusWrapperFinal, new Callback<ResponseModel>() {
                                @Override
                                public void success(ResponseModel responseModel, Response response) {
                                    if (responseModel.isDone()) {
                                        AnimFeedBtn.setVisibility(View.VISIBLE);
                                        AnimFeedBtn.startAnimation(comments_anim);
                                        loadingPanelSend.setVisibility(View.GONE);
                                        FeedBtn.setVisibility(View.VISIBLE);
                                        EditLayout.setVisibility(View.GONE);
                                        status.setVisibility(View.VISIBLE);
                                        // The new text is stored on the item and then all rows are
                                        // rebound, so this row redraws from the item with fresh
                                        // spans.
                                        postsItem.setFeedStatus(StatusWrapperFinal);
                                        notifyDataSetChanged();
                                    } else {
                                        loadingPanelSend.setVisibility(View.GONE);
                                        FeedBtn.setVisibility(View.VISIBLE);
                                        EditLayout.setVisibility(View.GONE);
                                        status.setVisibility(View.VISIBLE);
                                        M.Toast(mActivity, responseModel.getMessage());
                                    }
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    // On a network failure the edit layout stays open with the
                                    // typed text, so the user can press Save again.
                                    loadingPanelSend.setVisibility(View.GONE);
                                    AnimFeedBtn.setVisibility(View.GONE);
                                    FeedBtn.setVisibility(View.VISIBLE);
                                    M.Toast(mActivity, mActivity.getString(R.string.ServerError));
                                }
                            });
                        }
                        else
                        {
                            // Clearing the text and saving hides the status locally; no request is
                            // sent and the item keeps its old text.
                            EditLayout.setVisibility(View.GONE);
                            status.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        StatusWrapper.setText(" ");
                        StatusWrapperFinal = null;
                        EditLayout.setVisibility(View.GONE);
                        status.setVisibility(View.VISIBLE);
                    }

                    break;
                case R.id.btnPlay:
                    // Plays only for video posts: hides the thumbnail and play button, shows the
                    // spinner, and streams the server video file into the VideoView.
                    if(postsItem.getFeedType().equals("2")) {
                        btnPlay.setVisibility(View.GONE);
                        mProgressBarVideo.setVisibility(View.VISIBLE);
                        videoThumbnail.setVisibility(View.GONE);
                        videoView.setVisibility(View.VISIBLE);
                        videoUri = Uri.parse("http://feedserver.example/Backend/video/" + postsItem.getFeedFile());
                        videoView.setVideoURI(videoUri);
                        videoView.setFocusable(true);
                        // Once prepared, the spinner is hidden and playback starts if it is not
                        // already running; otherwise it is stopped, muted, and the play button
                        // comes back.
                        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            public void onPrepared(MediaPlayer mp) {
                                mProgressBarVideo.setVisibility(View.GONE);
                                if (!videoView.isPlaying()) {
                                    videoView.requestFocus();
                                    videoView.start();
                                } else {
                                    videoView.stopPlayback();
                                    mp.setVolume(0,0);
                                    btnPlay.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                        // Losing focus stops the video and brings back the play button, and
                        // gaining focus keeps the button hidden.
                        videoView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                if (hasFocus) {
                                    v.requestFocus();
                                    btnPlay.setVisibility(View.GONE);
                                } else {
                                    videoView.stopPlayback();
                                    btnPlay.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                        // At the end the video stops, videoUri is cleared and the play button
                        // shows again; the thumbnail stays hidden until the row is rebound.
                        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                videoView.stopPlayback();
                                videoUri = null;
                                btnPlay.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    break;

                case R.id.Avatar:
                    // On Android 5 and later the profile opens with a shared-element transition
                    // from the tapped view, using the picture_profile transition name.
                    if (M.isAndroid5()) {
                        Intent mIntent = new Intent(mActivity, ProfilePreviewActivity.class);
                        mIntent.putExtra("userID", postsItem.getHolderID());
                        String transitionName = mActivity.getString(R.string.picture_profile);
                        ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(mActivity, v, transitionName);
                        mActivity.startActivity(mIntent, options.toBundle());
                    } else {
                        Intent mIntent = new Intent(mActivity, ProfilePreviewActivity.class);
                        mIntent.putExtra("userID", postsItem.getHolderID());
                        mActivity.startActivity(mIntent);
                    }
                    break;
                case R.id.UserName:
                    // The name uses the same profile opening as the avatar, with the tapped name
                    // as the shared element.
                    if (M.isAndroid5()) {
                        Intent mIntent = new Intent(mActivity, ProfilePreviewActivity.class);
                        mIntent.putExtra("userID", postsItem.getHolderID());
                        String transitionName = mActivity.getString(R.string.picture_profile);
                        ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(mActivity, v, transitionName);
                        mActivity.startActivity(mIntent, options.toBundle());
                    } else {
                        Intent mIntent = new Intent(mActivity, ProfilePreviewActivity.class);
                        mIntent.putExtra("userID", postsItem.getHolderID());
                        mActivity.startActivity(mIntent);
                    }
                    break;
                case R.id.linkPreview:
                    // Opens the stored link with any app that handles ACTION_VIEW for that URI.
                    mActivity.startActivity(
                            new Intent(Intent.ACTION_VIEW).setData(Uri.parse(postsItem.getLink().getLink())));
                    break;
                case R.id.youtubePreview:
                    // The "youtube" link value is passed to the player screen as "videoID".
                    Intent youtubeVideoIntent = new Intent(mActivity, YoutubeVideoPlayer.class);
                    youtubeVideoIntent.putExtra("videoID", postsItem.getLink().getLink());
                    mActivity.startActivity(youtubeVideoIntent);
                    break;
                case R.id.placePreviewLayout:
                    // Passes the place text to the map screen.
                    mIntent = new Intent(mActivity, MapPreveiw.class);
                    mIntent.putExtra("place", postsItem.getPlace());
                    mActivity.startActivity(mIntent);
                    break;
                default:
                    break;
            }

        }

    }
        /**
         * Header row holding the ad view; onBindViewHolder shows and loads it only when ads are
         * enabled.
         */
        public class HeaderViewHolder extends RecyclerView.ViewHolder{
            public AdView mAdView;
            public HeaderViewHolder(View itemView){
                super(itemView);
                 mAdView = (AdView) itemView.findViewById(R.id.adView);
            }
        }


        /**
         * Placeholder row shown in place of posts when the list is empty.
         */
        public class EmptyViewHolder extends RecyclerView.ViewHolder{
        TextView emptyView;
            public EmptyViewHolder(View itemView){
                super(itemView);
                this.emptyView = (TextView) itemView.findViewById(R.id.empty);

            }
        }

    public ArrayList<int[]> getSpans(String body, char prefix) {
        ArrayList<int[]> spans = new ArrayList<int[]>();

        // The char is joined with the string into the pattern; '#' and '@' have no special meaning
        // in a regex.
        Pattern pattern = Pattern.compile(prefix + "\\w+");
        Matcher matcher = pattern.matcher(body);

        // Check all occurrences
        while (matcher.find()) {
            int[] currentSpan = new int[2];
            currentSpan[0] = matcher.start();
            currentSpan[1] = matcher.end();
            spans.add(currentSpan);
        }

        return spans;
    }

    /**
     * Removes the item at list index position and notifies its adapter position, one higher
     * because of the header row; callers pass a list index here.
     */
    public void remove(int position) {
        // The int argument selects List.remove by index, not by object.
        mPostsItems.remove(position);
        // Only the removed row is animated out, and rows below it move up. Example: list index 2
        // is adapter row 3.
        notifyItemRemoved(position + 1);
    }
    }
