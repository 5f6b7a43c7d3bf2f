/*
 * Loads one post from the backend, using the FeedID and userID passed in the intent, and lets the
 * user like, comment, share, edit, delete, report or open its media. onCreate sends a user with no
 * saved token to the login screen and finishes. Otherwise it binds the views, tints the spinners,
 * starts the asynchronous getFeed request and sets up the toolbar. When getFeed succeeds it stores
 * the result in mPostsItem and calls updateView, which fills in the text, avatar, image or video,
 * place and link previews. onClick handles every tap by view ID and ignores taps until mPostsItem
 * is set; a successful like, unlike or edit finishes the activity and starts it again with the
 * same intent, so the new instance fetches the post again.
 */
package com.garderio.socialapp.activities;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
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

import com.garderio.socialapp.api.APIService;
import com.garderio.socialapp.api.PostsAPI;
import com.garderio.socialapp.app.R;
import com.garderio.socialapp.data.PostsItem;
import com.garderio.socialapp.data.ResponseModel;
import com.garderio.socialapp.helpers.CropSquareTransformation;
import com.garderio.socialapp.helpers.HashTag;
import com.garderio.socialapp.helpers.M;
import com.garderio.socialapp.helpers.Mention;
import com.squareup.picasso.Picasso;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SinglePostActivity extends AppCompatActivity implements View.OnClickListener{
    /**
     * Time in milliseconds of the last single tap on the image preview, used to detect a double
     * tap within 2000 ms. It is static, so every instance of this activity in the process shares
     * it.
     */
    private static long like_twice_pressed;
    /**
     * Stays null until getFeed succeeds. updateView reads it and onClick returns early while it is
     * null. The like and unlike callbacks change its liked flag and count before the restart.
     */
    public PostsItem mPostsItem;
    LinearLayout placePreviewLayout;
    FrameLayout linkPreview;
    FrameLayout youtubePreview;
    /**
     * Read from the intent extras and sent to getSinglePosts. Both stay 0 when the intent has no
     * extras, and getInt also gives 0 for a missing key.
     */
    private int FeedID;
    private int userID;
    private TextView name;
    private ImageView avatar;
    private TextView date;
    private TextView status;

    private ImageView imagePreview;
    private VideoView videoView;

    private TextView LikesCounter;
    private TextView CommentsCounter;

    private TextView commentBtn;
    private ImageButton likeBtn;
    private ImageButton optionsBtn;


    private TextView shareBtn;


    private TextView AnimBtn;

    private TextView AnimFeedBtn;
    private TextView CancelBtn;

    private TextView placeValuePreview;

    private TextView linkTitlePreview;
    private TextView linkUrlPreview;
    private ImageView linkImagePreview;

    private TextView youtubeTitlePreview;
    private TextView youtubeUrlPreview;
    private ImageView youtubeImagePreview;

    /**
     * Saves avatars and post images to local files, so a later updateView can load them from disk
     * through getFilePath.
     */
    private ThinDownloadManager downloadManager;
    private ProgressBar mProgressSend;
    private ProgressBar mProgressBarVideo;
    private LinearLayout EditLayout;
    private TextView FeedBtn;
    private EditText StatusWrapper;
    private RelativeLayout loadingPanelSend;
    /**
     * The stored status captured when Edit is chosen. SaveBtn compares the trimmed editor text
     * with it to skip an unchanged edit.
     */
    private String Status;
    /**
     * The trimmed editor text from the last save. It is reset to null when an edit is cancelled or
     * left unchanged.
     */
    private String StatusWrapperFinal;

    private FrameLayout frameVideo;
    private TextView btnPlay;
    private ImageView videoThumbnail;
    /**
     * Set by updateView for video posts and again when play is pressed. It is cleared when
     * playback completes.
     */
    private Uri videoUri;
    /**
     * Used by the image-preview and place cases. Other cases declare a local mIntent that shadows
     * this field.
     */
    private Intent mIntent;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a token the layout is never inflated and no view is bound. finish() ends the
        // activity, so none of the setup below runs.
        if (M.getToken(this) == null) {
            Intent mIntent = new Intent(this, LoginRegisterActivity.class);
            startActivity(mIntent);
            finish();
        } else {
            // Views are bound before getFeed, so the success callback can call updateView with
            // every view ready.
            setContentView(R.layout.activity_single_feed);
            if (getIntent().getExtras() != null) {
                FeedID = getIntent().getExtras().getInt("FeedID");
                userID = getIntent().getExtras().getInt("userID");
            }
            downloadManager = new ThinDownloadManager();
            initView();
            setupProgressBar();
            getFeed();
            setupToolbar();
        }
    }

    /**
     * Uses the app_bar Toolbar as the action bar, shows the up affordance and sets the app name as
     * the title.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.app_name);
    }

    /**
     * Binds the send and video spinners and tints their indeterminate drawables white. SRC_IN
     * keeps the drawable's shape and alpha and replaces only its color. loadingPanelSend is bound
     * here, not in initView.
     */
    public void setupProgressBar() {
        mProgressSend = (ProgressBar)findViewById(R.id.progress_bar_Send);
        loadingPanelSend = (RelativeLayout) findViewById(R.id.loadingPanelSend);
        mProgressSend.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);

        mProgressBarVideo =(ProgressBar) findViewById (R.id.progress_bar_video);
        mProgressBarVideo.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Binds every view and registers this activity as the click listener of each tappable one, so
     * onClick can dispatch by view ID. AnimBtn, EditLayout and StatusWrapper are bound but get no
     * listener.
     */
    private void initView() {
        avatar = (ImageView) findViewById(R.id.Avatar);
        name = (TextView) findViewById(R.id.UserName);
        status = (TextView) findViewById(R.id.status);
        date = (TextView) findViewById(R.id.Date);

        imagePreview = (ImageView) findViewById(R.id.imagePreview);
        videoView = (VideoView) findViewById(R.id.videoPreview);

        LikesCounter = (TextView) findViewById(R.id.LikesCounter);
        CommentsCounter = (TextView) findViewById(R.id.CommentsCounter);

        shareBtn = (TextView) findViewById(R.id.ShareBtn);
        commentBtn = (TextView) findViewById(R.id.CommentBtn);
        likeBtn = (ImageButton) findViewById(R.id.LikeBtn);

        optionsBtn = (ImageButton) findViewById(R.id.optionBtn);

        AnimBtn = (TextView) findViewById(R.id.AnimBtn);

        AnimFeedBtn = (TextView) findViewById(R.id.AnimFeedBtn);

        CancelBtn = (TextView) findViewById(R.id.CancelBtn);

        EditLayout = (LinearLayout) findViewById(R.id.EditLayout);

        FeedBtn = (TextView) findViewById(R.id.SaveBtn);

        StatusWrapper = (EditText) findViewById(R.id.StatusWrapper);

        placePreviewLayout = (LinearLayout) findViewById(R.id.placePreviewLayout);
        placeValuePreview = (TextView) findViewById(R.id.placeValuePreview);

        linkTitlePreview = (TextView) findViewById(R.id.linkTitlePreview);
        linkUrlPreview = (TextView) findViewById(R.id.linkUrlPreview);
        linkPreview = (FrameLayout) findViewById(R.id.linkPreview);
        linkImagePreview = (ImageView) findViewById(R.id.linkImagePreview);

        youtubeTitlePreview = (TextView) findViewById(R.id.youtubeTitlePreview);
        youtubeUrlPreview = (TextView) findViewById(R.id.youtubeUrlPreview);
        youtubePreview = (FrameLayout) findViewById(R.id.youtubePreview);
        youtubeImagePreview = (ImageView) findViewById(R.id.youtubeImagePreview);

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

        videoThumbnail = (ImageView) findViewById(R.id.videoThumbnail);
        frameVideo = (FrameLayout) findViewById(R.id.frameVideo);
        btnPlay = (TextView) findViewById (R.id.btnPlay);
        btnPlay.setOnClickListener(this);
        linkPreview.setOnClickListener(this);
        youtubePreview.setOnClickListener(this);
        placePreviewLayout.setOnClickListener(this);


    }

    /**
     * Shows the shared dialog while Retrofit fetches the post, and hides it in both callbacks. If
     * the request fails, a toast appears, mPostsItem stays null and later taps are ignored.
     */
    public void getFeed() {
        M.showDialog(this);
        PostsAPI postsAPI = APIService.createService(PostsAPI.class, M.getToken(this), "https://api.example/Backend/");
        postsAPI.getSinglePosts(FeedID, userID, new Callback<PostsItem>() {
            @Override
            public void success(PostsItem feedsModels, Response response) {
                M.hideDialog();
                mPostsItem = feedsModels;
                updateView();
            }

            @Override
            public void failure(RetrofitError error) {
                M.hideDialog();
                M.Toast(SinglePostActivity.this, getString(R.string.ServerError));
            }
        });
    }

    /**
     * Returns a [start, end) offset pair for each run of the prefix followed by one or more word
     * characters. For "hi #cat and #dog_2" with '#', it returns {3,7} and {12,18}. A lone prefix
     * with no word character after it is skipped, and an empty body gives an empty list.
     */
    public ArrayList<int[]> getSpans(String body, char prefix) {
        ArrayList<int[]> spans = new ArrayList<int[]>();

        // The prefix char is placed straight into the regex. '#' and '@' have no special meaning
        // in a Java pattern, so they match literally.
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
     * Looks up the local file for a stored name. Callers treat null as "no local copy yet".
     */
    private String getFilePath(String hash) {
        return M.filePath(getApplicationContext(), hash);
    }

    /**
     * Queues a download only when no local copy exists, and does not wait for it. The destination
     * comes from M.getFilePath, while the existence check uses M.filePath.
     */
    private void downloadFile(String url, String hash) {
        String filePath = getFilePath(hash);
        if (filePath == null) {
            Uri downloadUri = Uri.parse(url);
            Uri destinationUri = Uri.parse(M.getFilePath(getApplicationContext(), hash));

            DownloadRequest downloadRequest = new DownloadRequest(downloadUri)
                    .setDestinationURI(destinationUri);
            downloadManager.add(downloadRequest);
        }

    }

    /**
     * JELLY_BEAN is the API level that View.setBackground, used for the like button below, needs.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void updateView() {
        // Falls back to the user name when the post has no full name.
        if (mPostsItem.getHolderFullName() != null){
            name.setText(mPostsItem.getHolderFullName());
        } else {
            name.setText(mPostsItem.getHolderUserName());
        }

        // Concatenating with "" makes the count a String, so setText treats it as text and not as
        // a resource ID.
        LikesCounter.setText("" + mPostsItem.getLikes());
        CommentsCounter.setText("" + mPostsItem.getComments());

        date.setText(mPostsItem.getDate());
        // When a post has both a file and a link, the link is folded into the shown status text. If
        // a status exists, the link is appended as an anchor. Otherwise the status shown is
        // "title url". mPostsItem keeps the stored status, so edit and share read that text.
        CharSequence feedStatus = mPostsItem.getFeedStatus();
        if ((mPostsItem.getFeedFile() != null) && (mPostsItem.getLink() != null)) {
            if (feedStatus != null) {
                // For a youtube link, getLink holds only the video ID, so the anchor target is
                // built from the watch page address. Other link types use getLink as the full
                // href.
                if (mPostsItem.getLink().getType().equals("youtube"))
                    feedStatus = TextUtils.concat(feedStatus, " ", Html.fromHtml("<a href=\"https://www.youtube.com/watch?v=" + mPostsItem.getLink().getLink() + "\">" + mPostsItem.getLink().getTitle() + "</a>"));
                else
                    feedStatus = TextUtils.concat(feedStatus, " ", Html.fromHtml("<a href=\"" + mPostsItem.getLink().getLink() + "\">" + mPostsItem.getLink().getTitle() + "</a>"));
            } else {
                feedStatus = mPostsItem.getLink().getTitle() + " " + mPostsItem.getLink().getLink();
            }
        }

        // Any status, including the link text folded in above, makes the share button visible.
        if (feedStatus != null) {
            shareBtn.setVisibility(View.VISIBLE);
            SpannableString statusContent = new SpannableString(feedStatus);

            // Find all HashTags
            ArrayList<int[]> hashTagSpans = getSpans(feedStatus.toString(), '#');

            ArrayList<int[]> mentionSpans = getSpans(feedStatus.toString(), '@');

            for (int i = 0; i < hashTagSpans.size(); i++) {
                int[] span = hashTagSpans.get(i);

                int hashTagStart = span[0];
                int hashTagEnd = span[1];

                // A '#' run and an '@' run cannot overlap, because neither prefix is a word
                // character, so the two loops never mark the same text.
                statusContent.setSpan(new HashTag(this), hashTagStart, hashTagEnd, 0);
            }

            for (int i = 0; i < mentionSpans.size(); i++) {
                int[] span = mentionSpans.get(i);

                int mentionStart = span[0];
                int mentionEnd = span[1];

                statusContent.setSpan(new Mention(this), mentionStart, mentionEnd, 0);
            }
            status.setText(statusContent);
            // LinkMovementMethod lets taps reach the spans in the text, including the anchors
            // produced by Html.fromHtml.
            status.setMovementMethod(LinkMovementMethod.getInstance());
            status.setVisibility(View.VISIBLE);
        } else {
            status.setVisibility(View.GONE);
        }

        // A liked post shows the unlike background, so the button offers the opposite action.
        if (mPostsItem.isLiked()) {
            likeBtn.setBackground(getResources().getDrawable(R.drawable.bg_unlike_button));
        } else {
            likeBtn.setBackground(getResources().getDrawable(R.drawable.bg_like_button));
        }

        // The holder image name is both the server file name and the local cache key. A cached
        // avatar loads from disk; otherwise it loads from the server and a download starts for
        // next time.
        if (getFilePath(mPostsItem.getHolderImage()) != null) {
            Picasso.with(getApplicationContext())
                    .load(new File(getFilePath(mPostsItem.getHolderImage())))
                    .transform(new CropSquareTransformation())
                    .placeholder(R.drawable.image_holder)
                    .error(R.drawable.image_holder)
                    .into(avatar);
        } else {
            Picasso.with(getApplicationContext())
                    .load("http://api.example/Backend/image/profile/" + mPostsItem.getHolderImage())
                    .transform(new CropSquareTransformation())
                    .placeholder(R.drawable.image_holder)
                    .error(R.drawable.image_holder)
                    .into(avatar);
            downloadFile("http://api.example/Backend/image/profile/" + mPostsItem.getHolderImage(),mPostsItem.getHolderImage());
        }

        if (mPostsItem.getFeedFile() != null) {
            // The type strings pick the preview: "1" shows an image, "2" shows a video thumbnail,
            // and any other value hides both.
            switch (mPostsItem.getFeedType()) {
                case "1": {
                    shareBtn.setVisibility(View.VISIBLE);
                    frameVideo.setVisibility(View.GONE);
                    imagePreview.setVisibility(View.VISIBLE);

                    // Like the avatar, the image loads from the local copy when one exists.
                    // Otherwise it loads from the server and is queued for download.
                    if (getFilePath(mPostsItem.getFeedFile()) != null) {
                        Picasso.with(getApplicationContext())
                                .load(new File(getFilePath(mPostsItem.getFeedFile())))
                                .placeholder(R.drawable.image_holder)
                                .error(R.drawable.image_holder)
                                .fit()
                                .centerInside()
                                .into(imagePreview);
                    } else {
                        Picasso.with(getApplicationContext())
                                .load("http://api.example/Backend/image/home/" + mPostsItem.getFeedFile())
                                .placeholder(R.drawable.image_holder)
                                .error(R.drawable.image_holder)
                                .fit()
                                .centerInside()
                                .into(imagePreview);
                        downloadFile("http://api.example/Backend/image/home/" + mPostsItem.getFeedFile(),mPostsItem.getFeedFile());
                    }
                    break;
                }
                case "2": {
                    // Video posts hide the share button. The place and link blocks below run later
                    // and can show it again.
                    shareBtn.setVisibility(View.GONE);
                    frameVideo.setVisibility(View.VISIBLE);
                    imagePreview.setVisibility(View.GONE);
                    videoThumbnail.setVisibility(View.VISIBLE);
                    videoView.setVisibility(View.GONE);

                    // The video thumbnail always loads from the server and is never cached
                    // locally.
                    Picasso.with(this)
                            .load("http://api.example/Backend/image/home/" + mPostsItem.getFeedVideoThumbnail())
                            .placeholder(R.drawable.video_image_holder)
                            .error(R.drawable.video_image_holder)
                            .into(videoThumbnail);

                    // The actual VideoView source is set only when btnPlay is pressed, which
                    // parses this same URI again.
                    videoUri = Uri.parse("http://api.example/Backend/video/" + mPostsItem.getFeedFile());
                    break;
                }
                default: {
                    frameVideo.setVisibility(View.GONE);
                    imagePreview.setVisibility(View.GONE);
                    break;
                }
            }
        }

        // A place shows its preview row and makes the post shareable.
        if (mPostsItem.getPlace() != null) {
            shareBtn.setVisibility(View.VISIBLE);
            placePreviewLayout.setVisibility(View.VISIBLE);
            placeValuePreview.setText(mPostsItem.getPlace());
        } else {
            placePreviewLayout.setVisibility(View.GONE);
        }

        if (mPostsItem.getLink() != null) {
            // A youtube link shows the video card with its getDesc value after "Author: ", and
            // hides the plain link card.
            if (mPostsItem.getLink().getType().equals("youtube")) {
                shareBtn.setVisibility(View.VISIBLE);
                linkPreview.setVisibility(View.GONE);
                youtubePreview.setVisibility(View.VISIBLE);
                youtubeTitlePreview.setText(mPostsItem.getLink().getTitle());
                youtubeUrlPreview.setText("Author: " + mPostsItem.getLink().getDesc());

                Picasso.with(this)
                        .load(mPostsItem.getLink().getImage())
                        .placeholder(R.drawable.image_holder)
                        .error(R.drawable.image_holder)
                        .into(youtubeImagePreview);
            } else {
                shareBtn.setVisibility(View.VISIBLE);
                youtubePreview.setVisibility(View.GONE);
                linkPreview.setVisibility(View.VISIBLE);
                linkTitlePreview.setText(mPostsItem.getLink().getTitle());
                linkUrlPreview.setText(mPostsItem.getLink().getLink());

                // Links without an image get the placeholder drawable loaded explicitly, so the
                // card shows the placeholder image.
                if (mPostsItem.getLink().getImage() != null) {
                    Picasso.with(this)
                            .load(mPostsItem.getLink().getImage())
                            .placeholder(R.drawable.image_holder)
                            .error(R.drawable.image_holder)
                            .into(linkImagePreview);
                } else {
                    Picasso.with(this)
                            .load(R.drawable.image_holder)
                            .into(linkImagePreview);
                }
            }

        } else {
            // Without a link both link cards are hidden.
            linkPreview.setVisibility(View.GONE);
            youtubePreview.setVisibility(View.GONE);
        }
    }

    /**
     * LOLLIPOP is the API level for the scene-transition ActivityOptions used below. Those calls
     * are also guarded at run time by M.isAndroid5.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onClick(final View view) {
        if (mPostsItem == null) {
            return; // the post failed to load: there is nothing to act on
        }
        // The animation and API client are created on every tap, even when the case does not use
        // them. They are final so the anonymous callbacks can capture them.
        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.scale_for_like_button_animtion);
        animation.reset();
        final PostsAPI postsAPI = APIService.createService(PostsAPI.class, M.getToken(this), "https://api.example/Backend/");
        switch (view.getId()) {
            // Opens the comments for this post, with a scene transition on Android 5 and later.
            case R.id.CommentBtn: {
                if (M.isAndroid5()) {
                    Intent mIntent = new Intent(this, CommentsActivity.class);
                    mIntent.putExtra("FeedID", mPostsItem.getId());
                    startActivity(mIntent,
                            ActivityOptions.makeSceneTransitionAnimation(this).toBundle());
                } else {
                    Intent postCommentIntent = new Intent(this, CommentsActivity.class);
                    postCommentIntent.putExtra("FeedID", mPostsItem.getId());
                    startActivity(postCommentIntent);
                }
                break;
            }
            // A second tap within 2000 ms of the last recorded tap likes the post. For example,
            // taps at 10000 ms and 11500 ms give 12000 > 11500, so the like branch runs. An
            // already liked post ignores the double tap.
            case R.id.imagePreview:{
                if (like_twice_pressed + 2000 > System.currentTimeMillis()) {
                    if (mPostsItem.isLiked() == false) {
                        AnimBtn.setVisibility(View.VISIBLE);
                        AnimBtn.startAnimation(animation);
                        postsAPI.LikePost(mPostsItem.getId(), new Callback<ResponseModel>() {
                            @Override
                            public void success(ResponseModel responseModel, Response response) {
                                if (responseModel.isDone()) {
                                    mPostsItem.setLiked(true);
                                    int newLikes = mPostsItem.getLikes() + 1;
                                    mPostsItem.setLikes(newLikes);
                                    // On success the local flag and count are updated first, and
                                    // then the activity restarts through finish and startActivity.
                                    finish();
                                    startActivity(getIntent());
                                    AnimBtn.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                M.Toast(SinglePostActivity.this, error.getMessage());
                            }
                        });
                    }
                    // The double-tap path breaks before the timestamp update, so a third quick tap
                    // is compared with the first tap's time.
                    break;
                }
                // A single tap records its time and, for image posts only, opens the image full
                // screen.
                like_twice_pressed = System.currentTimeMillis();
                if (mPostsItem.getFeedFile() != null) {
                    if (mPostsItem.getFeedType().equals("1")) {
                        mIntent = new Intent(this, FullScreenImageViewActivity.class);
                        mIntent.putExtra("image", mPostsItem.getFeedFile());
                        startActivity(mIntent);
                    }
                }
                break;
            }
            // Opens the holder's profile. On Android 5 and later the tapped view is shared under
            // the picture_profile transition name. The Avatar case below does the same.
            case R.id.UserName: {
                if (M.isAndroid5()) {
                    Intent mIntent = new Intent(this, ProfilePreviewActivity.class);
                    mIntent.putExtra("userID", mPostsItem.getHolderID());
                    String transitionName = getString(R.string.picture_profile);
                    ActivityOptions options =
                            ActivityOptions.makeSceneTransitionAnimation(this, view, transitionName);
                    startActivity(mIntent, options.toBundle());
                } else {
                    Intent mIntent = new Intent(this, ProfilePreviewActivity.class);
                    mIntent.putExtra("userID", mPostsItem.getHolderID());
                    startActivity(mIntent);
                }
                break;
            }
            // Passes the place string to the map screen.
            case R.id.placePreviewLayout: {
                mIntent = new Intent(this, MapPreveiw.class);
                mIntent.putExtra("place", mPostsItem.getPlace());
                startActivity(mIntent);
                break;
            }
            case R.id.Avatar: {
                if (M.isAndroid5()) {
                    Intent mIntent = new Intent(this, ProfilePreviewActivity.class);
                    mIntent.putExtra("userID", mPostsItem.getHolderID());
                    String transitionName = getString(R.string.picture_profile);
                    ActivityOptions options =
                            ActivityOptions.makeSceneTransitionAnimation(this, view, transitionName);
                    startActivity(mIntent, options.toBundle());
                } else {
                    Intent mIntent = new Intent(this, ProfilePreviewActivity.class);
                    mIntent.putExtra("userID", mPostsItem.getHolderID());
                    startActivity(mIntent);
                }
                break;
            }
            // For youtube links getLink holds the video ID, which the player receives as
            // "videoID".
            case R.id.youtubePreview: {
                Intent youtubeVideoIntent = new Intent(this, YoutubeVideoPlayer.class);
                youtubeVideoIntent.putExtra("videoID", mPostsItem.getLink().getLink());
                startActivity(youtubeVideoIntent);
                break;
            }
            // ACTION_VIEW hands the link URL to whatever app handles it.
            case R.id.linkPreview: {
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(mPostsItem.getLink().getLink())));
                break;
            }
            // Only video posts react. The thumbnail is swapped for the VideoView and a spinner
            // shows until the player is prepared, and the listeners are attached again on each
            // press.
            case R.id.btnPlay: {
                if (mPostsItem.getFeedType().equals("2")) {
                    btnPlay.setVisibility(View.GONE);
                    mProgressBarVideo.setVisibility(View.VISIBLE);
                    videoThumbnail.setVisibility(View.GONE);
                    videoView.setVisibility(View.VISIBLE);
                    videoUri = Uri.parse("http://api.example/Backend/video/" + mPostsItem.getFeedFile());
                    videoView.setVideoURI(videoUri);
                    videoView.setFocusable(true);
                    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mProgressBarVideo.setVisibility(View.GONE);
                            if (!videoView.isPlaying()) {
                                videoView.requestFocus();
                                videoView.start();
                            } else {
                                videoView.stopPlayback();
                                mp.setVolume(0, 0);
                                btnPlay.setVisibility(View.VISIBLE);
                            }
                        }

                    });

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
            }
            // There are three outcomes. Unchanged text closes the editor. Empty text closes the
            // editor and hides the status. Any other text is sent through editPost. For example,
            // with Status "hello", the editor text "  hello " trims to "hello", so no request is
            // made.
            case R.id.SaveBtn: {
                StatusWrapperFinal = StatusWrapper.getText().toString().trim();
                if (!StatusWrapperFinal.equals(Status)) {
                    if (!TextUtils.isEmpty(StatusWrapperFinal)) {
                        final Animation animation2 = AnimationUtils.loadAnimation(this, R.anim.scale_for_comments_animtion);
                        animation2.reset();
                        // While the request runs, the spinner panel replaces the save button, so
                        // the same edit cannot be sent twice.
                        loadingPanelSend.setVisibility(View.VISIBLE);
                        FeedBtn.setVisibility(View.GONE);
                        postsAPI.editPost(mPostsItem.getId(), StatusWrapperFinal, new Callback<ResponseModel>() {
                            @Override
                            public void success(ResponseModel responseModel, Response response) {
                                if (responseModel.isDone()) {
                                    AnimFeedBtn.setVisibility(View.VISIBLE);
                                    AnimFeedBtn.startAnimation(animation2);
                                    loadingPanelSend.setVisibility(View.GONE);
                                    EditLayout.setVisibility(View.GONE);
                                    status.setVisibility(View.VISIBLE);
                                    // A successful edit restarts the activity so the new instance
                                    // loads the saved text.
                                    finish();
                                    startActivity(getIntent());
                                } else {
                                    // The server refused the edit: the editor closes and the
                                    // server's message is shown.
                                    loadingPanelSend.setVisibility(View.GONE);
                                    FeedBtn.setVisibility(View.VISIBLE);
                                    EditLayout.setVisibility(View.GONE);
                                    status.setVisibility(View.VISIBLE);
                                    M.Toast(SinglePostActivity.this, responseModel.getMessage());
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // On a network failure the editor stays open with its text, so the
                                // user can press save again.
                                loadingPanelSend.setVisibility(View.GONE);
                                AnimFeedBtn.setVisibility(View.GONE);
                                FeedBtn.setVisibility(View.VISIBLE);
                                M.Toast(SinglePostActivity.this, getString(R.string.ServerError));
                            }
                        });
                    } else {
                        EditLayout.setVisibility(View.GONE);
                        status.setVisibility(View.GONE);
                    }
                } else {
                    // The editor is reset to a single space and closed, and the unchanged status
                    // is shown again.
                    StatusWrapper.setText(" ");
                    StatusWrapperFinal = null;
                    EditLayout.setVisibility(View.GONE);
                    status.setVisibility(View.VISIBLE);
                }
                break;
            }
            case R.id.CancelBtn: {
                // Closes the editor, discards the pending text and shows the status view again.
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
            }
            // Toggles the like. Unlike lowers the count but never below 0, so 5 becomes 4 and 0
            // stays 0. In both directions the local state changes only when the server reports
            // done, and a failure toasts the Retrofit error message.
            case R.id.LikeBtn: {
                if (mPostsItem.isLiked()) {
                    postsAPI.unLikePost(mPostsItem.getId(), new Callback<ResponseModel>() {
                        @Override
                        public void success(ResponseModel responseModel, Response response) {
                            if (responseModel.isDone()) {
                                mPostsItem.setLiked(false);
                                int newLikes;
                                if (mPostsItem.getLikes() != 0) {
                                    newLikes = mPostsItem.getLikes() - 1;
                                } else {
                                    newLikes = 0;
                                }
                                mPostsItem.setLikes(newLikes);
                                finish();
                                startActivity(getIntent());
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            M.Toast(SinglePostActivity.this, error.getMessage());
                        }
                    });
                } else {
                    // Only liking plays the scale animation, and AnimBtn is hidden again after a
                    // successful like.
                    AnimBtn.setVisibility(View.VISIBLE);
                    AnimBtn.startAnimation(animation);
                    postsAPI.LikePost(mPostsItem.getId(), new Callback<ResponseModel>() {
                        @Override
                        public void success(ResponseModel responseModel, Response response) {
                            if (responseModel.isDone()) {
                                mPostsItem.setLiked(true);
                                int newLikes = mPostsItem.getLikes() + 1;
                                mPostsItem.setLikes(newLikes);
                                finish();
                                startActivity(getIntent());
                                AnimBtn.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            M.Toast(SinglePostActivity.this, error.getMessage());
                        }
                    });
                }
                break;
            }
            // Only image posts share when the post has a file; for any other file type the tap
            // does nothing. Image posts share the bitmap shown in imagePreview. Posts without a
            // file share text only.
            case R.id.ShareBtn: {
                if (mPostsItem.getFeedFile() != null) {
                    if (mPostsItem.getFeedType().equals("1")) {
                        // M.getLocalBitmapUri builds a URI for the shown bitmap. When it returns
                        // null, a "something went wrong" toast appears.
                        Uri bmpUri = M.getLocalBitmapUri(imagePreview);
                        if (bmpUri != null) {
                            // Construct a ShareIntent with link to image
                            Intent shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            String subject = null;
                            // The text is built from the status, then the link, then the place, in
                            // that order. For example, status "Sunset" and place "Paris" with no
                            // link give "Sunset at:Paris".
                            if (mPostsItem.getFeedStatus() != null) {
                                subject = mPostsItem.getFeedStatus();
                            }
                            if (mPostsItem.getLink() != null) {
                                if (subject != null) {
                                    subject += " " + mPostsItem.getLink().getLink();
                                } else {
                                    subject = mPostsItem.getLink().getLink();
                                }
                            }
                            if (mPostsItem.getPlace() != null) {
                                if (subject != null) {
                                    subject += " at:" + mPostsItem.getPlace();
                                } else {
                                    subject = mPostsItem.getPlace();
                                }
                            }
                            // The text extra is added only when one of the parts exists. The image
                            // stream is always attached.
                            if (subject != null) {
                                shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                            }
                            shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                            shareIntent.setType("image/*");
                            // Launch sharing dialog for image
                            startActivity(Intent.createChooser(shareIntent, getString(R.string.sharePost)));
                        } else {
                            M.Toast(this, getString(R.string.SomethingWentWrong));
                        }
                    }

                } else {
                    // For a youtube link the shared text uses the short YouTube form built from
                    // the video ID. Other links are shared as they are. If there is no status,
                    // link or place, EXTRA_TEXT is null.
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setType("text/*");
                    String text = null;
                    if (mPostsItem.getFeedStatus() != null) {
                        text = mPostsItem.getFeedStatus();
                    }
                    if (mPostsItem.getLink() != null) {
                        if (!mPostsItem.getLink().getType().equals("youtube")) {
                            if (text != null) {
                                text += " " + mPostsItem.getLink().getLink();
                            } else {
                                text = mPostsItem.getLink().getLink();
                            }
                        } else {
                            if (text != null) {
                                text += " https://youtu.be/" + mPostsItem.getLink().getLink();
                            } else {
                                text = "https://youtu.be/" + mPostsItem.getLink().getLink();
                            }
                        }
                    }
                    if (mPostsItem.getPlace() != null) {
                        if (text != null) {
                            text += " at:" + mPostsItem.getPlace();
                        } else {
                            text = mPostsItem.getPlace();
                        }
                    }
                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(Intent.createChooser(shareIntent,  getString(R.string.sharePost)));
                }
                break;
            }
            // The menu depends on the viewer. The holder gets holder_feeds_options; others get
            // feeds_options for video posts and comment_options otherwise.
            case R.id.optionBtn: {
                PopupMenu popup = new PopupMenu(this, view);
                // Both IDs are turned into strings before comparing, so the check works whatever
                // numeric types the two getters return.
                if (("" + mPostsItem.getHolderID()).equals("" + M.getID(this))) {
                    popup.getMenuInflater().inflate(R.menu.holder_feeds_options, popup.getMenu());
                } else if (mPostsItem.getFeedType().equals("2")) {
                    popup.getMenuInflater().inflate(R.menu.feeds_options, popup.getMenu());
                } else {
                    popup.getMenuInflater().inflate(R.menu.comment_options, popup.getMenu());
                }
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        Intent mIntent;
                        switch (item.getItemId()) {
                            case R.id.Edit: {
                                // The status here is the stored one, without the link that
                                // updateView folds into the shown text.
                                Status = mPostsItem.getFeedStatus();
                                status.setVisibility(View.GONE);
                                EditLayout.setVisibility(View.VISIBLE);
                                StatusWrapper.setText(Status);
                                break;
                            }
                            case R.id.Delete: {
                                // One listener serves both dialog buttons, and the which argument
                                // tells them apart. Only the positive button sends the delete
                                // request.
                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // The post is deleted along with the holder ID. On
                                                // success the screen of the deleted post closes.
                                                postsAPI.deletePost(mPostsItem.getId(), mPostsItem.getHolderID(), new Callback<ResponseModel>() {
                                                    @Override
                                                    public void success(ResponseModel updateResponseModel, Response response) {
                                                        if (updateResponseModel.isDone()) {
                                                            finish();
                                                        } else {
                                                            M.Toast(SinglePostActivity.this, updateResponseModel.getMessage());
                                                        }
                                                    }

                                                    @Override
                                                    public void failure(RetrofitError error) {
                                                        M.Toast(SinglePostActivity.this, getString(R.string.ServerError));
                                                    }
                                                });
                                                break;

                                            // The negative button only closes the dialog.
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                //No button clicked
                                                break;
                                        }
                                    }
                                };
                                AlertDialog.Builder builder = new AlertDialog.Builder(SinglePostActivity.this);
                                builder.setMessage(getString(R.string.Make_sure_delete_comment)).setPositiveButton(getString(R.string.Yes), dialogClickListener)
                                        .setNegativeButton(getString(R.string.No), dialogClickListener).show();
                                break;
                            }
                            // Opens the report screen for this post.
                            case R.id.Report: {
                                mIntent = new Intent(SinglePostActivity.this, ReportActivity.class);
                                mIntent.putExtra("FeedID", mPostsItem.getId());
                                startActivity(mIntent);
                                break;
                            }
                            // Passes the whole post to M.copyUrl.
                            case R.id.Share: {
                                M.copyUrl(SinglePostActivity.this, mPostsItem);
                                break;
                            }
                        }
                        // Returning true marks every menu item click as handled.
                        return true;
                    }
                });
                // The popup is anchored to the tapped options button.
                popup.show();
			}
        }
    }
}
