/*
 * Drives a RecyclerView list of posts with an ad header at position 0 and post rows after it, or
 * one placeholder row when the list is empty. onBindViewHolder fills each post row from a
 * PostsItem. Avatars and feed images come from a local file when M.filePath finds one; otherwise
 * they load from the server and a background download is queued for the next bind. Each post row's
 * ViewHolderPosts handles its clicks in one onClick, which opens other screens, plays video
 * inline, edits, shares, deletes or unlikes the post through PostsAPI callbacks. Because of the
 * header, list indexes are adapter positions minus one throughout.
 */
package com.garderio.socialapp.adapters;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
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

public class FavoritesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder; EMPTY_VIEW is
     * used only while the list has no posts.
     */
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_HEADER = 2;
    private static final int EMPTY_VIEW = 3;
    /**
     * Time in milliseconds of the last single tap on an image preview. Being static, it is shared
     * by every row and every adapter instance, so the double-tap check in onClick compares against
     * taps on any post.
     */
    private static long like_twice_pressed = 0;
    private LayoutInflater mInflater;
    private Activity mActivity;
    private List<PostsItem> mPostsItems;
    /**
     * Intent field reused by the image preview and place clicks; the other branches declare local
     * intents of the same name that shadow it.
     */
    private Intent mIntent;
    /**
     * Written on bind for each video row and again on a play click, and set to null when playback
     * completes; a later bind overwrites the value from an earlier one.
     */
    private Uri videoUri;
    /**
     * Position bound last; onBindViewHolder compares the next position with it to choose the
     * scroll animation direction.
     */
    private int mPreviousPosition = 0;
    /**
     * Background downloader sized by AppConst.DOWNLOAD_THREAD_POOL_SIZE; only downloadFile adds
     * requests to it.
     */
    private ThinDownloadManager downloadManager;

    /**
     * The adapter keeps the list passed in, not a copy, so remove(), likes and edits change the
     * caller's list directly.
     */
    public FavoritesAdapter(Activity mActivity, List<PostsItem> mPostsItems) {
        this.mActivity = mActivity;
        mInflater = LayoutInflater.from(mActivity);
        downloadManager = new ThinDownloadManager(AppConst.DOWNLOAD_THREAD_POOL_SIZE);
        this.mPostsItems = mPostsItems;
    }

    @Override
    public int getItemViewType(int position) {
        // Example with 3 posts: position 0 is the header and positions 1 to 3 are items. With 0
        // posts, getItemCount is 1 and that single row is the empty view.
        return (mPostsItems.size() == 0) ? EMPTY_VIEW : (position == 0) ? TYPE_HEADER : TYPE_ITEM;
    }

    /**
     * Returns the live list held by the adapter, including any removals made by unlike or delete.
     */
    public List<PostsItem> getPosts() {
        return mPostsItems;
    }

    /**
     * Replaces the list reference and rebinds every row; no per-item change animation is
     * requested.
     */
    public void setPosts(List<PostsItem> PostsItems) {
        mPostsItems = PostsItems;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Any view type other than header and item falls through to the empty-view layout.
        if (viewType == TYPE_HEADER) {
            View view = mInflater.inflate(R.layout.ads_header, parent, false);
            holder = new HeaderViewHolder(view);
        } else if (viewType == TYPE_ITEM) {
            View view = mInflater.inflate(R.layout.posts_item, parent, false);
            holder = new ViewHolderPosts(view);
        } else {
            View view = mInflater.inflate(R.layout.empty_view_layout, parent, false);
            holder = new EmptyViewHolder(view);

        }
        return holder;
    }


    /**
     * Returns the local path M.filePath gives for a file hash; the callers treat null as not yet
     * stored on the device.
     */
    private String getFilePath(String hash) {
        return M.filePath(mActivity.getApplicationContext(), hash);
    }

    /**
     * Queues a download only when no local path exists yet. The destination comes from
     * M.getFilePath for the same hash, so a later bind can find the file and load it from disk.
     */
    private void downloadFile(String url, String hash) {
        if (getFilePath(hash) == null) {
            Uri downloadUri = Uri.parse(url);
            Uri destinationUri = Uri.parse(M.getFilePath(mActivity.getApplicationContext(), hash));
            DownloadRequest downloadRequest = new DownloadRequest(downloadUri).setDestinationURI(destinationUri);
            downloadManager.add(downloadRequest);
        }
    }
    /**
     * Branches on the holder type: post rows are filled from the item, the header loads an ad, and
     * the empty row gets its message. Every holder type then gets the up or down row animation.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolderPosts) {
            // Minus one for the header row: adapter position 1 maps to list index 0.
            PostsItem item = mPostsItems.get(position - 1);
            ViewHolderPosts postsHolder = (ViewHolderPosts) holder;

            // Holder Name
            if (item.getHolderFullName() != null) {
                // Full name is preferred; the else branch falls back to the user name when the
                // full name is null.
                postsHolder.name.setText(item.getHolderFullName());
            } else {
                postsHolder.name.setText(item.getHolderUserName());
            }
            // Counts are turned into strings by concatenation because TextView.setText(int) would
            // read a number as a resource id.
            postsHolder.LikesCounter.setText(item.getLikes() + "");
            postsHolder.CommentsCounter.setText(item.getComments() + "");
            postsHolder.date.setText(item.getDate());
            // The link is folded into the shown status text only; the item keeps its stored status,
            // so a rebind, edit or share reads the text the server has. A status gets the link
            // appended as an anchor; a post without status shows "title url".
            CharSequence feedStatus = item.getFeedStatus();
            // Folding happens only when the post has both a feed file and a link; a post with a
            // link but no feed file shows its stored status unchanged.
            if ((item.getFeedFile() != null) && (item.getLink() != null)) {
                M.L("not null link1"+item.getLink());
                if (item.getFeedStatus() != null) {
                    // For YouTube links the stored link value is a video id, so the anchor is
                    // built around the watch address with that id and the link title as its text.
                    if (item.getLink().getType().equals("youtube"))
                        feedStatus = TextUtils.concat(item.getFeedStatus(), " ", Html.fromHtml("<a href=\"https://www.youtube.com/watch?v=" + item.getLink().getLink() + "\">" + item.getLink().getTitle() + "</a>"));
                    else
                        feedStatus = TextUtils.concat(item.getFeedStatus(), " ", Html.fromHtml("<a href=\"" + item.getLink().getLink() + "\">" + item.getLink().getTitle() + "</a>"));
                } else {
                    feedStatus = item.getLink().getTitle() + " " + item.getLink().getLink();

                }
            }
            // Feed Status
            if (feedStatus != null) {
                // Any status text makes the share button visible here; the media, place and link
                // steps below can change it again.
                postsHolder.shareBtn.setVisibility(View.VISIBLE);
                // Hashtag and mention spans are both applied to the same SpannableString. Their
                // ranges come from the shown text, after any link was added above.
                SpannableString statusContent = new SpannableString(feedStatus);
                int[] span;
                // Spans are searched in the plain string of the shown text, so their offsets index
                // straight into statusContent.
                ArrayList<int[]> hashTagSpans = getSpans(feedStatus.toString(), '#');
                ArrayList<int[]> mentionSpans = getSpans(feedStatus.toString(), '@');
                for (int i = 0; i < hashTagSpans.size(); i++) {
                    span = hashTagSpans.get(i);
                    int hashTagStart = span[0];
                    int hashTagEnd = span[1];

                    // A fresh HashTag span per match with flags 0; the mention loop below does the
                    // same with Mention spans.
                    statusContent.setSpan(new HashTag(mActivity), hashTagStart, hashTagEnd, 0);
                }
                for (int i = 0; i < mentionSpans.size(); i++) {
                    span = mentionSpans.get(i);
                    int mentionStart = span[0];
                    int mentionEnd = span[1];

                    statusContent.setSpan(new Mention(mActivity), mentionStart, mentionEnd, 0);
                }
                postsHolder.status.setText(statusContent);
                // LinkMovementMethod is needed for the hashtag, mention and anchor spans to
                // receive taps.
                postsHolder.status.setMovementMethod(LinkMovementMethod.getInstance());
                postsHolder.status.setVisibility(View.VISIBLE);
            } else {

                // Rows without status text hide the view so a reused holder does not keep the
                // previous post's text.
                postsHolder.status.setVisibility(View.GONE);
            }
            // Like Button Check
            if (item.isLiked()) {
                // The background is set on every bind from the liked flag because holders are
                // reused across posts.
                postsHolder.likeBtn.setBackground(mActivity.getResources().getDrawable(R.drawable.bg_unlike_button));
            } else {
                postsHolder.likeBtn.setBackground(mActivity.getResources().getDrawable(R.drawable.bg_like_button));
            }
            // Holder Image
            if (getFilePath(item.getHolderImage()) != null) {
                Picasso.with(mActivity.getApplicationContext()).load(new File(getFilePath(item.getHolderImage()))).transform(new CropSquareTransformation()).placeholder(R.drawable.image_holder).error(R.drawable.image_holder).into(postsHolder.avatar);
            } else {
                Picasso.with(mActivity.getApplicationContext()).load("http://feedhost.example/Backend/image/profile/" + item.getHolderImage()).transform(new CropSquareTransformation()).placeholder(R.drawable.image_holder).error(R.drawable.image_holder).into(postsHolder.avatar);
                downloadFile("http://feedhost.example/Backend/image/profile/" + item.getHolderImage(), item.getHolderImage());
            }
            if (item.getFeedFile() != null) {
                // Feed type "1" shows an image preview, "2" shows a video thumbnail with a play
                // button, and any other type hides both media views.
                switch (item.getFeedType()) {
                    case "1":
                        postsHolder.shareBtn.setVisibility(View.VISIBLE);
                        postsHolder.frameVideo.setVisibility(View.GONE);
                        postsHolder.imagePreview.setVisibility(View.VISIBLE);
                        // Same cache-or-server pattern as the avatar, with the image fitted and
                        // centred inside the preview.
                        if (getFilePath(item.getFeedFile()) != null) {
                            Picasso.with(mActivity.getApplicationContext()).load(new File(getFilePath(item.getFeedFile()))).placeholder(R.drawable.image_holder).error(R.drawable.image_holder).fit().centerInside().into(postsHolder.imagePreview);
                        } else {
                            Picasso.with(mActivity.getApplicationContext()).load("http://feedhost.example/Backend/image/home/" + item.getFeedFile()).placeholder(R.drawable.image_holder).error(R.drawable.image_holder).fit().centerInside().into(postsHolder.imagePreview);
                            downloadFile("http://feedhost.example/Backend/image/home/" + item.getFeedFile(), item.getFeedFile());
                        }

                        break;
                    case "2":
                        // Video rows hide share and reset to thumbnail-and-play state.
                        // stopPlayback ends any playback a reused holder still had from another
                        // post.
                        postsHolder.shareBtn.setVisibility(View.GONE);
                        postsHolder.frameVideo.setVisibility(View.VISIBLE);
                        postsHolder.imagePreview.setVisibility(View.GONE);
                        postsHolder.videoThumbnail.setVisibility(View.VISIBLE);
                        postsHolder.videoView.setVisibility(View.GONE);
                        postsHolder.videoView.stopPlayback();
                        postsHolder.mProgressBarVideo.setVisibility(View.GONE);
                        postsHolder.btnPlay.setVisibility(View.VISIBLE);
                        Picasso.with(mActivity).load("http://feedhost.example/Backend/image/home/" + item.getFeedVideoThumbnail()).placeholder(R.drawable.video_image_holder).error(R.drawable.video_image_holder).into(postsHolder.videoThumbnail);
                        // The play click builds its own URI from the clicked post, so this value
                        // only lasts until the next video row is bound.
                        videoUri = Uri.parse("http://feedhost.example/Backend/video/" + item.getFeedFile());
                        break;
                    default:
                        postsHolder.frameVideo.setVisibility(View.GONE);
                        postsHolder.imagePreview.setVisibility(View.GONE);
                        break;
                }
            } else {
                postsHolder.frameVideo.setVisibility(View.GONE);
                postsHolder.imagePreview.setVisibility(View.GONE);
            }
            // Place Preview
            if (item.getPlace() != null) {
                // A place makes share visible even for a video post, since this step runs after
                // the feed-type switch.
                postsHolder.shareBtn.setVisibility(View.VISIBLE);
                postsHolder.placePreviewLayout.setVisibility(View.VISIBLE);
                postsHolder.placeValuePreview.setText(item.getPlace());
            } else {
                postsHolder.placePreviewLayout.setVisibility(View.GONE);
            }
            M.L("not  link"+item.getLink());
            // YouTube links show the YouTube card with the title and "Author:" plus the
            // description. Other links show the link card with the title, the address, and the
            // link image or a placeholder. Each branch hides the other card.
            if (item.getLink() != null) {
                if (item.getLink().getType().equals("youtube")) {
                    postsHolder.shareBtn.setVisibility(View.VISIBLE);
                    postsHolder.linkPreview.setVisibility(View.GONE);
                    postsHolder.youtubePreview.setVisibility(View.VISIBLE);
                    postsHolder.youtubeTitlePreview.setText(item.getLink().getTitle());
                    postsHolder.youtubeUrlPreview.setText("Author: " + item.getLink().getDesc());
                    Picasso.with(mActivity).load(item.getLink().getImage()).placeholder(R.drawable.image_holder).error(R.drawable.image_holder).into(postsHolder.youtubeImagePreview);
                } else {
                    postsHolder.shareBtn.setVisibility(View.VISIBLE);
                    postsHolder.youtubePreview.setVisibility(View.GONE);
                    postsHolder.linkPreview.setVisibility(View.VISIBLE);
                    postsHolder.linkTitlePreview.setText(item.getLink().getTitle());
                    postsHolder.linkUrlPreview.setText(item.getLink().getLink());
                    // Even with no image a Picasso load into the view is issued, so a request
                    // still pending on a reused view from an earlier post is replaced.
                    if (item.getLink().getImage() != null) {
                        Picasso.with(mActivity).load(item.getLink().getImage()).placeholder(R.drawable.image_holder).error(R.drawable.image_holder).into(postsHolder.linkImagePreview);
                    } else {
                        Picasso.with(mActivity).load(R.drawable.image_holder).into(postsHolder.linkImagePreview);
                    }

                }
            } else {
                postsHolder.linkPreview.setVisibility(View.GONE);
                postsHolder.youtubePreview.setVisibility(View.GONE);
            }
        } else if (holder instanceof HeaderViewHolder) {

            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            // The ad loads only when the user preference allows; otherwise the visibility is left
            // as the layout sets it.
            if (UserPreference.adsVisibility(mActivity)) {
                headerHolder.mAdView.setVisibility(View.VISIBLE);
                // A new AdRequest is built on each bind of the header, so rebinding the header
                // loads the ad again.
                AdRequest adRequest = new AdRequest.Builder().build();


                // Start loading the ad in the background.
                headerHolder.mAdView.loadAd(adRequest);
            }

        } else if (holder instanceof EmptyViewHolder) {
            EmptyViewHolder emptyViewHolder = (EmptyViewHolder) holder;
            // The empty row always shows the NoPosts string resource.
            emptyViewHolder.emptyView.setText(R.string.NoPosts);
        }

        // Example: binding 5 then 6 animates downward; binding 6 then 4 animates upward. An equal
        // position also counts as upward.
        if (position > mPreviousPosition) {
            // Scroll Down
            AnimationView.animateY(holder, true);
        } else {
            // Scroll Up
            AnimationView.animateY(holder, false);
        }
        mPreviousPosition = position;
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position, so it follows the row slot rather than the post and shifts
        // when a post is removed.
        return position;
    }


    @Override
    public int getItemCount() {
        // One extra row for the header; a null list still yields the single row.
        return mPostsItems != null ? mPostsItems.size() + 1 : 1;
    }

    public ArrayList<int[]> getSpans(String body, char prefix) {
        ArrayList<int[]> spans = new ArrayList<>();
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
     * Takes a list index, not an adapter position (list index = position minus one), then redraws
     * the whole list.
     */
    public void remove(int position) {
        mPostsItems.remove(position);
        notifyDataSetChanged();
    }


    /**
     * Holds the header's AdView, found once per inflated header.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public AdView mAdView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            mAdView = (AdView) itemView.findViewById(R.id.adView);
        }
    }

    /**
     * Holds the text view that shows the no-posts message.
     */
    public class EmptyViewHolder extends RecyclerView.ViewHolder {
        TextView emptyView;

        public EmptyViewHolder(View itemView) {
            super(itemView);

            // intialize the View Holder
            emptyView = (TextView) itemView.findViewById(R.id.empty);

        }

    }

    /**
     * Caches every view of a post row once and registers itself as the click listener for all
     * tappable parts. Status and StatusWrapperFinal carry edit state between the Edit menu, Save
     * and Cancel for whichever post the holder shows at that time.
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
        TextView AnimBtn;
        TextView AnimFeedBtn;
        TextView CancelBtn;
        LinearLayout EditLayout;
        TextView FeedBtn;
        EditText StatusWrapper;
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
        ProgressBar mProgressSend;
        RelativeLayout loadingPanelSend;
        ProgressBar mProgressBarVideo;
        /**
         * Status text captured when the Edit menu item is chosen; Save compares the typed text
         * against it.
         */
        String Status;
        /**
         * Trimmed edit-box text from the last Save. Cancel and an unchanged Save set it back to
         * null; the edit callback reads it.
         */
        String StatusWrapperFinal;


        public ViewHolderPosts(View itemView) {
            super(itemView);

            // intialize the View Holder
            avatar = (ImageView) itemView.findViewById(R.id.Avatar);
            name = (TextView) itemView.findViewById(R.id.UserName);
            status = (TextView) itemView.findViewById(R.id.status);
            date = (TextView) itemView.findViewById(R.id.Date);
            imagePreview = (ImageView) itemView.findViewById(R.id.imagePreview);
            videoView = (VideoView) itemView.findViewById(R.id.videoPreview);
            LikesCounter = (TextView) itemView.findViewById(R.id.LikesCounter);
            CommentsCounter = (TextView) itemView.findViewById(R.id.CommentsCounter);
            shareBtn = (TextView) itemView.findViewById(R.id.ShareBtn);
            commentBtn = (TextView) itemView.findViewById(R.id.CommentBtn);
            likeBtn = (ImageButton) itemView.findViewById(R.id.LikeBtn);
            optionsBtn = (ImageButton) itemView.findViewById(R.id.optionBtn);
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
            linkPreview = (FrameLayout) itemView.findViewById(R.id.linkPreview);
            linkImagePreview = (ImageView) itemView.findViewById(R.id.linkImagePreview);
            youtubeTitlePreview = (TextView) itemView.findViewById(R.id.youtubeTitlePreview);
            youtubeUrlPreview = (TextView) itemView.findViewById(R.id.youtubeUrlPreview);
            youtubePreview = (FrameLayout) itemView.findViewById(R.id.youtubePreview);
            youtubeImagePreview = (ImageView) itemView.findViewById(R.id.youtubeImagePreview);
            videoThumbnail = (ImageView) itemView.findViewById(R.id.videoThumbnail);
            frameVideo = (FrameLayout) itemView.findViewById(R.id.frameVideo);
            btnPlay = (TextView) itemView.findViewById(R.id.btnPlay);
            mProgressSend = (ProgressBar) itemView.findViewById(R.id.progress_bar_Send);
            loadingPanelSend = (RelativeLayout) itemView.findViewById(R.id.loadingPanelSend);
            // Both spinners are tinted white by an SRC_IN colour filter on their indeterminate
            // drawables.
            mProgressSend.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
            mProgressBarVideo = (ProgressBar) itemView.findViewById(R.id.progress_bar_video);
            mProgressBarVideo.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);

            // Attach a click listener to the View Holder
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
            // The row itself and AnimFeedBtn are registered too; ids with no matching case in
            // onClick fall through the switch and do nothing.
            itemView.setOnClickListener(this);


        }


        @Override
        public void onClick(View view) {

            // Loaded on every click but used only by the double-tap like.
            final Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.scale_for_like_button_animtion);
            animation.reset();
            // Adapter position minus one for the header; the post is captured as final so
            // callbacks change this post even if the holder is rebound later.
            final PostsItem postsItem = mPostsItems.get(getAdapterPosition() - 1);
            // A new service is built on each click with the current token from M.getToken.
            final PostsAPI postsAPI = APIService.createService(PostsAPI.class, M.getToken(mActivity), "https://feedhost.example/Backend/");
            switch (view.getId()) {
                // Comments BTN
                case R.id.CommentBtn: {

                    // We first check for cool new lollipop transitions
                    if (M.isAndroid5()) {
                        // CommentsActivity gets the post id under "FeedID"; this branch adds a
                        // scene transition without shared elements.
                        Intent mIntent = new Intent(mActivity, CommentsActivity.class);
                        // speific data to be transferred.
                        mIntent.putExtra("FeedID", postsItem.getId());
                        // Now we check and pass the options to the activity itself.
                        mActivity.startActivity(mIntent, ActivityOptions.makeSceneTransitionAnimation(mActivity).toBundle());
                    }
                    // Else handle the normal nex activity calls.
                    else {
                        Intent postCommentIntent = new Intent(mActivity, CommentsActivity.class);
                        // specific data to be transfeered.
                        postCommentIntent.putExtra("FeedID", postsItem.getId());
                        // start the actiivyt
                        mActivity.startActivity(postCommentIntent);
                    }

                }

                break;
                // Image Preview
                case R.id.imagePreview: {

                    // we check double click on the image to like or to get the image to another screen on fullscreen.
                    if (like_twice_pressed + 2000 > System.currentTimeMillis()) {
                        // handle the double clicking
                        if (!postsItem.isLiked()) {
                            // AnimBtn is shown and animated before the request and hidden only on
                            // a done response. Example: a single tap at 10000 ms stores that time;
                            // a tap at 11500 ms passes 10000 + 2000 > 11500 and likes. The stored
                            // time does not change on a double tap, so a third tap at 11900 ms
                            // also counts. Posts already liked ignore the double tap.
                            AnimBtn.setVisibility(View.VISIBLE);
                            AnimBtn.startAnimation(animation);
                            postsAPI.LikePost(postsItem.getId(), new Callback<ResponseModel>() {
                                @Override
                                public void success(ResponseModel responseModel, Response response) {
                                    // A not-done response changes nothing; on success the like
                                    // count is raised by one locally, not reloaded from the
                                    // server.
                                    if (responseModel.isDone()) {
                                        postsItem.setLiked(true);
                                        postsItem.setLikes(postsItem.getLikes() + 1);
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
                    } else {
                        // if the image clicked and not double click, we gonna check if the post has image type, we gonna preview it url in useful manner.
                        like_twice_pressed = System.currentTimeMillis();
                        // The time is stored before this check, so the first tap of a double tap
                        // on an image post already opens the full-screen view, passing the file
                        // name under "image".
                        if (postsItem.getFeedFile() != null)
                            if (postsItem.getFeedType().equals("1")) {
                                mIntent = new Intent(mActivity, FullScreenImageViewActivity.class);
                                mIntent.putExtra("image", postsItem.getFeedFile());
                                mActivity.startActivity(mIntent);
                            }
                    }

                }
                break;
                // User Name
                case R.id.UserName:

                    // We first check for cool new lollipop transitions
                    if (M.isAndroid5()) {
                        // Opens the holder's profile with a shared-element transition from the
                        // tapped name view, named by the picture_profile string.
                        Intent mIntent = new Intent(mActivity, ProfilePreviewActivity.class);
                        // speific data to be transferred.
                        mIntent.putExtra("userID", postsItem.getHolderID());
                        String transitionName = mActivity.getString(R.string.picture_profile);
                        ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(mActivity, view, transitionName);
                        mActivity.startActivity(mIntent, options.toBundle());
                    }
                    // Else handle the normal nex activity calls.
                    else {
                        Intent mIntent = new Intent(mActivity, ProfilePreviewActivity.class);
                        // specific data to be transfeered.
                        mIntent.putExtra("userID", postsItem.getHolderID());
                        // start the actiivyt
                        mActivity.startActivity(mIntent);

                    }

                    break;

                // Place Preview
                case R.id.placePreviewLayout:

                    // The place text goes to MapPreveiw under "place"; this branch reuses the
                    // mIntent field.
                    mIntent = new Intent(mActivity, MapPreveiw.class);
                    mIntent.putExtra("place", postsItem.getPlace());
                    mActivity.startActivity(mIntent);
                    break;

                // Avatar
                case R.id.Avatar:

                    // We first check for cool new lollipop transitions
                    if (M.isAndroid5()) {
                        // Same as the name click, but the avatar view is the shared element.
                        Intent mIntent = new Intent(mActivity, ProfilePreviewActivity.class);
                        // speific data to be transferred.
                        mIntent.putExtra("userID", postsItem.getHolderID());
                        String transitionName = mActivity.getString(R.string.picture_profile);
                        ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(mActivity, view, transitionName);
                        mActivity.startActivity(mIntent, options.toBundle());
                    }
                    // Else handle the normal nex activity calls.
                    else {
                        Intent mIntent = new Intent(mActivity, ProfilePreviewActivity.class);
                        // specific data to be transfeered.
                        mIntent.putExtra("userID", postsItem.getHolderID());
                        // start the actiivyt
                        mActivity.startActivity(mIntent);

                    }

                    break;

                // youtube Preview
                case R.id.youtubePreview:
                    // The link value of a YouTube link is passed as the video id under "videoID".
                    Intent youtubeVideoIntent = new Intent(mActivity, YoutubeVideoPlayer.class);
                    youtubeVideoIntent.putExtra("videoID", postsItem.getLink().getLink());
                    mActivity.startActivity(youtubeVideoIntent);

                    break;

                // link Preview
                case R.id.linkPreview:
                    // Other links open through ACTION_VIEW with the link as the URI; startActivity
                    // throws ActivityNotFoundException when no app handles it.
                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(postsItem.getLink().getLink())));

                    break;


                // Video preview
                case R.id.btnPlay:
                    // Only type "2" posts play. The play button and thumbnail are swapped for the
                    // spinner and the video view, and the server file is set as the source. The
                    // three listeners below are attached again on each click.
                    if (postsItem.getFeedType().equals("2")) {
                        btnPlay.setVisibility(View.GONE);
                        mProgressBarVideo.setVisibility(View.VISIBLE);
                        videoThumbnail.setVisibility(View.GONE);
                        videoView.setVisibility(View.VISIBLE);
                        videoUri = Uri.parse("http://feedhost.example/Backend/video/" + postsItem.getFeedFile());
                        videoView.setVideoURI(videoUri);
                        videoView.setFocusable(true);
                        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mediaPlayer) {
                                mProgressBarVideo.setVisibility(View.GONE);
                                // Once prepared the spinner goes away. A view not yet playing
                                // starts; one already playing is stopped, muted and gets its play
                                // button back.
                                if (!videoView.isPlaying()) {
                                    videoView.requestFocus();
                                    videoView.start();
                                } else {
                                    videoView.stopPlayback();
                                    mediaPlayer.setVolume(0, 0);
                                    btnPlay.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                        videoView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View view, boolean hasFocus) {
                                // Losing focus stops playback and shows the play button again.
                                if (hasFocus) {
                                    view.requestFocus();
                                    btnPlay.setVisibility(View.GONE);
                                } else {
                                    videoView.stopPlayback();
                                    btnPlay.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mediaPlayer) {
                                // Completion stops the view, clears the shared videoUri and shows
                                // the play button; the thumbnail stays hidden.
                                videoView.stopPlayback();
                                videoUri = null;
                                btnPlay.setVisibility(View.VISIBLE);
                            }
                        });

                    }
                    break;


                // save button on edit layout clicked
                case R.id.SaveBtn:
                    // Compared with Status from the Edit menu. If Edit was not used since the
                    // holder was created, Status is null and the texts never match.
                    StatusWrapperFinal = StatusWrapper.getText().toString().trim();
                    // check if the new status = the old status --> cancel edit layout and actions
                    if (StatusWrapperFinal.equals(Status)) {
                        // An unchanged status closes the edit box, which is reset to a single
                        // space, and shows the status view again.
                        StatusWrapper.setText(" ");
                        StatusWrapperFinal = null;
                        EditLayout.setVisibility(View.GONE);
                        status.setVisibility(View.VISIBLE);

                    } else {
                        // A non-empty new status is sent to the server; after success the item
                        // takes the new status and the list is redrawn.
                        if (!TextUtils.isEmpty(StatusWrapperFinal)) {

                            // Separate animation that confirms a saved edit on AnimFeedBtn.
                            final Animation animation2 = AnimationUtils.loadAnimation(mActivity, R.anim.scale_for_comments_animtion);
                            animation2.reset();

                            // The loading panel replaces the save button during the request; the
                            // success, not-done and failure paths each bring the button back.
                            loadingPanelSend.setVisibility(View.VISIBLE);
                            FeedBtn.setVisibility(View.GONE);

                            postsAPI.editPost(postsItem.getId(), StatusWrapperFinal, new Callback<ResponseModel>() {
                                @Override
                                public void success(ResponseModel responseModel, Response response) {
                                    if (responseModel.isDone()) {


                                        AnimFeedBtn.setVisibility(View.VISIBLE);
                                        AnimFeedBtn.startAnimation(animation2);
                                        loadingPanelSend.setVisibility(View.GONE);
                                        FeedBtn.setVisibility(View.VISIBLE);
                                        EditLayout.setVisibility(View.GONE);
                                        status.setVisibility(View.VISIBLE);
                                        // The item keeps the new status, so the redraw shows it
                                        // and later edits start from it.
                                        postsItem.setFeedStatus(StatusWrapperFinal);
                                        notifyDataSetChanged();

                                    } else {
                                        // A not-done reply closes the edit box, leaves the item
                                        // unchanged and shows the server message.
                                        loadingPanelSend.setVisibility(View.GONE);
                                        FeedBtn.setVisibility(View.VISIBLE);
                                        EditLayout.setVisibility(View.GONE);
                                        status.setVisibility(View.VISIBLE);
                                        M.Toast(mActivity, responseModel.getMessage());

                                    }
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    // Unlike the not-done path, a failure leaves the edit box open
                                    // with the typed text.
                                    loadingPanelSend.setVisibility(View.GONE);
                                    AnimFeedBtn.setVisibility(View.GONE);
                                    FeedBtn.setVisibility(View.VISIBLE);
                                    M.Toast(mActivity, mActivity.getString(R.string.ServerError));
                                }
                            });

                        } else {
                            // An empty edit closes the edit box and hides the status view as well.
                            EditLayout.setVisibility(View.GONE);
                            status.setVisibility(View.GONE);
                        }
                    }

                    break;


                // Cancel Button clicked
                case R.id.CancelBtn:
                    // status is the TextView found in the constructor; this branch clears the edit
                    // state, closes the box and shows the status again.
                    if (status != null) {
                        StatusWrapper.setText(" ");
                        StatusWrapperFinal = null;
                        EditLayout.setVisibility(View.GONE);
                        status.setVisibility(View.VISIBLE);
                    } else {
                        EditLayout.setVisibility(View.GONE);
                        status.setVisibility(View.GONE);
                    }
                    break;
                // Like Button
                case R.id.LikeBtn:
                    // Only a liked post reacts. A done unlike removes the post from this list; a
                    // not-done reply changes nothing.
                    if (postsItem.isLiked()) {
                        postsAPI.unLikePost(postsItem.getId(), new Callback<ResponseModel>() {
                            @Override
                            public void success(ResponseModel responseModel, Response response) {
                                if (responseModel.isDone()) {
                                    // The holder may show another post by now, so the unliked
                                    // post is looked up in the list.
                                    int index = mPostsItems.indexOf(postsItem);
                                    // indexOf returns -1 when the post is no longer in the list,
                                    // and then nothing is removed.
                                    if (index != -1)
                                        remove(index);
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                M.Toast(mActivity, error.getMessage());
                            }
                        });
                    }

                    break;

                // Share BTN
                case R.id.ShareBtn:
                    // Image posts share the bitmap shown in the preview, through
                    // M.getLocalBitmapUri. Posts with another feed type and a file share nothing.
                    // Posts without a file share text.
                    if (postsItem.getFeedFile() != null) {
                        if (postsItem.getFeedType().equals("1")) {

                            Uri bmpUri = M.getLocalBitmapUri(imagePreview);
                            if (bmpUri != null) {
                                // Construct a ShareIntent with link to image
                                Intent shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                // Subject is built in order from status, then link, then place
                                // after " at:". Example: status "Hi", link "x", place "Paris"
                                // gives "Hi x at:Paris".
                                String subject = null;
                                if (postsItem.getFeedStatus() != null) {

                                    subject = postsItem.getFeedStatus();
                                }
                                if (postsItem.getLink() != null) {
                                    if (subject != null) {
                                        subject = (subject + " " + postsItem.getLink().getLink());
                                    } else {
                                        subject = postsItem.getLink().getLink();
                                    }
                                }
                                if (postsItem.getPlace() != null) {
                                    if (subject != null) {
                                        subject = (subject + " at:" + postsItem.getPlace());
                                    } else {

                                        subject = postsItem.getPlace();
                                    }
                                }
                                if (subject != null) {
                                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, subject);
                                }
                                shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                // Image type plus an optional text extra, offered through a
                                // chooser titled by the sharePost string.
                                shareIntent.setType("image/*");
                                mActivity.startActivity(Intent.createChooser(shareIntent, mActivity.getString(R.string.sharePost)));
                            } else M.Toast(mActivity, mActivity.getString(R.string.SomethingWentWrong));
                        }
                    } else {

                        // Construct a text ShareIntent
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        // Text share. Non-YouTube links are appended as stored. A YouTube link id
                        // is turned into a short YouTube link. The place follows " at:", as in the
                        // image share.
                        shareIntent.setType("text/*");
                        String text = null;
                        if (postsItem.getFeedStatus() != null) {

                            text = (postsItem.getFeedStatus());
                        }
                        if (postsItem.getLink() != null) {
                            if (!postsItem.getLink().getType().equals("youtube")) {
                                if (text != null) {
                                    text = (text + " " + postsItem.getLink().getLink());
                                } else {
                                    text = postsItem.getLink().getLink();
                                }
                            } else {
                                if (text != null) {
                                    text = (text + " https://youtu.be/" + postsItem.getLink().getLink());
                                } else {
                                    text = ("https://youtu.be/" + postsItem.getLink().getLink());
                                }
                            }
                        }
                        if (postsItem.getPlace() != null) {
                            if (text != null) {
                                text = (text + " at:" + postsItem.getPlace());
                            } else {

                                text = (postsItem.getPlace());
                            }
                        }

                        // text stays null when the post has no status, link or place, and the
                        // extra is then null.
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        mActivity.startActivity(Intent.createChooser(shareIntent, mActivity.getString(R.string.sharePost)));
                    }

                    break;

                // Option Button clicked
                case R.id.optionBtn:

                    //Creating the instance of PopupMenu
                    PopupMenu popup = new PopupMenu(mActivity, view);
                    //Inflating the Popup using xml file
                    if (("" + postsItem.getHolderID()).equals("" + M.getID(mActivity)))
                        popup.getMenuInflater().inflate(R.menu.holder_feeds_options, popup.getMenu());
                    else {
                        // video posts get their own options menu
                        if (postsItem.getFeedType().equals("2"))
                            popup.getMenuInflater().inflate(R.menu.feeds_options, popup.getMenu());
                        else
                            popup.getMenuInflater().inflate(R.menu.comment_options, popup.getMenu());
                    }

                    //registering popup with OnMenuItemClickListener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        // The menu shown depends on the post. If the holder ID matches M.getID
                        // (both compared as strings), the owner menu is used. Otherwise video
                        // posts (type "2") get feeds_options and all others get comment_options.
                        // This listener then handles the items of all three menus.
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Returns true for every item, so the click is always treated as
                            // handled.
                            switch (item.getItemId()) {

                                case R.id.Edit:
                                    // Captures the current status for Save to compare with, swaps
                                    // the status view for the edit box and fills the box with that
                                    // text.
                                    Status = postsItem.getFeedStatus();
                                    status.setVisibility(View.GONE);
                                    EditLayout.setVisibility(View.VISIBLE);
                                    StatusWrapper.setText(Status);
                                    break;

                                case R.id.Delete:

                                    // Ask for confirmation before deleting the post
                                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                        // Only the positive button acts; the negative button just
                                        // closes the dialog.
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {

                                                case DialogInterface.BUTTON_POSITIVE:
                                                    // sending delete post request
                                                    postsAPI.deletePost(postsItem.getId(), postsItem.getHolderID(), new Callback<ResponseModel>() {
                                                        // On done the post is removed by looking it up in
                                                        // the list, since the holder may show another post
                                                        // by now; otherwise the server message is shown.
                                                        @Override
                                                        public void success(ResponseModel updateResponseModel, Response response) {
                                                            if (updateResponseModel.isDone()) {
                                                                int index = mPostsItems.indexOf(postsItem);
                                                                if (index != -1)
                                                                    remove(index);
                                                            } else
                                                                M.Toast(mActivity, updateResponseModel.getMessage());
                                                        }

                                                        @Override
                                                        public void failure(RetrofitError error) {
                                                            M.Toast(mActivity, mActivity.getString(R.string.ServerError));
                                                        }
                                                    });
                                                    break;
                                            }
                                        }
                                    };
                                    // Both buttons share the one listener, which checks which
                                    // button was pressed.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                    //Setting message manually and performing action on button click
                                    builder.setMessage(mActivity.getString(R.string.Make_sure_delete_comment))
                                            .setPositiveButton(mActivity.getString(R.string.Yes), dialogClickListener)
                                            .setNegativeButton(mActivity.getString(R.string.No), dialogClickListener).show();
                                    break;

                                case R.id.Report:
                                    // Report post
                                    Intent mIntent = new Intent(mActivity, ReportActivity.class);
                                    // A local intent shadows the field; ReportActivity gets the
                                    // post id under "FeedID".
                                    mIntent.putExtra("FeedID", postsItem.getId());
                                    mActivity.startActivity(mIntent);
                                    break;

                                case R.id.Share:
                                    // M.copyUrl receives the whole post item.
                                    M.copyUrl(mActivity, postsItem);
                                    break;
                            }
                            return true;
                        }
                    });

                    // Shown only after the click listener is set.
                    popup.show(); //showing popup menu
                    break;
            }
        }
    }
}
