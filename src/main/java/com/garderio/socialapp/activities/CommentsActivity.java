/*
 * Shows the comments of one feed post and lets the user send a new one. The post id arrives as the
 * "FeedID" intent extra and is kept in a static field. The static getCommentsList reads that id
 * and static references to the comment list, adapter, loading panel and empty view. initializeView
 * and setupProgressBar fill those references, so both must run before any load. AddComment shows a
 * send spinner, posts the trimmed text and, on success, reloads the whole list. A text watcher
 * recolors the input's background while typing, and any focus change on the input hides the
 * keyboard.
 */
package com.garderio.socialapp.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.transition.Explode;
import android.transition.Transition;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garderio.socialapp.adapters.CommentsAdapter;
import com.garderio.socialapp.api.APIService;
import com.garderio.socialapp.api.PostsAPI;
import com.garderio.socialapp.app.R;
import com.garderio.socialapp.data.CommentsItem;
import com.garderio.socialapp.data.ResponseModel;
import com.garderio.socialapp.helpers.M;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CommentsActivity extends Activity implements View.OnClickListener {


    /**
     * Static so the static getCommentsList and its callbacks can reach them; each new instance
     * replaces them in initializeView.
     */
    private static List<CommentsItem> mCommentsItem;
    private static CommentsAdapter mCommentsAdapter;
    private TextView CommentBtn, AnimCommentBtn;
    private EditText CommentWrapper;
    /**
     * Static and read by getCommentsList; if an intent has no extras, it keeps whatever value it
     * held before, which starts as 0.
     */
    private static int FeedID;
    private RecyclerView commentsList;
    private ProgressBar mProgressComments, mProgressSend;
    private RelativeLayout loadingPanelSend;
    public LinearLayoutManager layoutManager;
    private static RelativeLayout loadingPanelComments;
    private static LinearLayout EmptyViewLayout;
    private FrameLayout frameLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);
        initializeView();
        setupProgressBar();
        initializerCommentBody();
        if (getIntent().getExtras() != null) {
            FeedID = getIntent().getExtras().getInt("FeedID");
        }
        // Must follow initializeView and setupProgressBar, since the load uses the panel, list and
        // adapter they assign.
        getCommentsList(this);
    }

    public void setupProgressBar() {
        mProgressComments = (ProgressBar) findViewById(R.id.progress_bar);
        loadingPanelComments = (RelativeLayout) findViewById(R.id.loadingPanel);
        mProgressSend = (ProgressBar) findViewById(R.id.progress_bar_Send);
        loadingPanelSend = (RelativeLayout) findViewById(R.id.loadingPanelSend);
        mProgressComments.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FF5252"), PorterDuff.Mode.SRC_IN);
        mProgressSend.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initializeView() {
        EmptyViewLayout = (LinearLayout) findViewById(R.id.empty);
        AnimCommentBtn = (TextView) findViewById(R.id.AnimCommentBtn);
        frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
        commentsList = (RecyclerView) findViewById(R.id.CommentsList);
        mCommentsItem = new ArrayList<>();
        mCommentsAdapter = new CommentsAdapter(this, mCommentsItem);
        commentsList.setAdapter(mCommentsAdapter);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Lays items out from the bottom edge, so a short list sits just above the input and a
        // long one opens on its last item.
        layoutManager.setStackFromEnd(true);
        commentsList.setLayoutManager(layoutManager);
        CommentBtn = (TextView) findViewById(R.id.CommentBtn);
        CommentWrapper = (EditText) findViewById(R.id.CommentWrapper);
        CommentBtn.setOnClickListener(this);
        AnimCommentBtn.setOnClickListener(this);
        // Guards the Explode enter transition, a Lollipop-level API as the TargetApi annotation
        // marks, so older devices skip it.
        if (M.isAndroid5()) {
            Transition enterTrans = new Explode();
            getWindow().setEnterTransition(enterTrans);
            enterTrans.setDuration(300);
        }
    }

    public static void getCommentsList(final Context mContext) {
        // Shown on every load, including the reload after a comment is sent; success and failure
        // both hide it.
        loadingPanelComments.setVisibility(View.VISIBLE);
        PostsAPI mCommentsAPI = APIService.createService(
                PostsAPI.class,
                M.getToken(mContext),
                "https://api.example/Backend/");
        mCommentsAPI.getComments(FeedID, new Callback<List<CommentsItem>>() {
            @Override
            public void success(List<CommentsItem> commentsItems, Response response) {
                // The adapter and this screen (scroll, failure branch) share the server list in
                // full. The spinner is hidden here, but the empty view's visibility is left unchanged.
                mCommentsItem = commentsItems;
                mCommentsAdapter.setComments(commentsItems);
                loadingPanelComments.setVisibility(View.GONE);
            }

            @Override
            public void failure(RetrofitError error) {

                // On a first load mCommentsItem is still the empty list from initializeView, so a
                // failure shows the empty view. After an earlier success, the list stays on screen
                // and a server-error toast is shown instead.
                if (mCommentsItem.size() == 0) {
                    EmptyViewLayout.setVisibility(View.VISIBLE);
                    loadingPanelComments.setVisibility(View.GONE);
                } else {
                    EmptyViewLayout.setVisibility(View.GONE);
                    loadingPanelComments.setVisibility(View.GONE);
                    M.Toast(mContext, mContext.getString(R.string.ServerError));
                }

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.CommentBtn:
                // Trimmed first, so input made only of spaces counts as empty and sends nothing.
                String commentValue = CommentWrapper.getText().toString().trim();
                if (!TextUtils.isEmpty(commentValue)) {
                    AddComment(commentValue);
                }
                break;
            case R.id.AnimCommentBtn:
                // Tapping the animated button swaps it back for the plain send button.
                CommentBtn.setVisibility(View.VISIBLE);
                AnimCommentBtn.setVisibility(View.GONE);
                break;
        }
    }

    private void AddComment(String commentValue) {
        loadingPanelSend.setVisibility(View.VISIBLE);
        // Hidden while the request is pending so the comment cannot be sent twice; both failure
        // branches make it visible again.
        CommentBtn.setVisibility(View.GONE);
        // Loaded before the request so the success callback can start it on AnimCommentBtn; reset
        // rewinds it to its start.
        final Animation animation = AnimationUtils.loadAnimation(CommentsActivity.this, R.anim.scale_for_comments_animtion);
        animation.reset();
        PostsAPI mCommentsAPI = APIService.createService(
                PostsAPI.class,
                M.getToken(this),
                "https://api.example/Backend/");
        mCommentsAPI.addComment(FeedID, commentValue, new Callback<ResponseModel>() {
            @Override
            public void success(ResponseModel responseModel, Response response) {
                // A false isDone means the server answered but refused the comment; its message is
                // shown and the send button returns.
                if (responseModel.isDone()) {
                    AnimCommentBtn.setVisibility(View.VISIBLE);
                    AnimCommentBtn.startAnimation(animation);
                    loadingPanelSend.setVisibility(View.GONE);
                    // Fetches the full list again from the server rather than inserting the new
                    // comment locally.
                    getCommentsList(CommentsActivity.this);
                    commentsList.smoothScrollToPosition(mCommentsItem.size());
                    // Clearing the text fires afterTextChanged with length 0, which turns the
                    // background gray. clearFocus fires the focus listener, which hides the
                    // keyboard.
                    CommentWrapper.getText().clear();
                    CommentWrapper.clearFocus();
                    mCommentsAdapter.notifyDataSetChanged();
                } else {
                    loadingPanelSend.setVisibility(View.GONE);
                    CommentBtn.setVisibility(View.VISIBLE);
                    M.Toast(CommentsActivity.this, responseModel.getMessage());
                }
            }

            @Override
            public void failure(RetrofitError error) {
                loadingPanelSend.setVisibility(View.GONE);
                // Also hides the animated button, so only the plain send button remains for a
                // retry.
                AnimCommentBtn.setVisibility(View.GONE);
                CommentBtn.setVisibility(View.VISIBLE);
                M.Toast(CommentsActivity.this, getString(R.string.ServerError));
            }
        });
    }

    public void initializerCommentBody() {
        final Activity activity = this;

        CommentWrapper.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void onFocusChange(View v, boolean hasFocus) {
                InputMethodManager inputManager = (InputMethodManager)
                        activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Runs on both gaining and losing focus, so the keyboard is hidden in both cases.
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        // The three callbacks run in order on each edit: gray before the change, green during it,
        // and gray again afterwards only if the box is now empty. As a result the background is
        // green while there is text and gray once it is cleared.
        CommentWrapper.addTextChangedListener(new TextWatcher() {

            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                frameLayout.setBackground(getResources().getDrawable(R.color.colorGray));
            }

            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                frameLayout.setBackground(getResources().getDrawable(R.color.colorGreenLight));
            }

            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    frameLayout.setBackground(getResources().getDrawable(R.color.colorGray));
                }
            }
        });

        CommentWrapper.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
        CommentWrapper.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);

        // Lets the comment text wrap across several lines instead of being kept on one.
        CommentWrapper.setSingleLine(false);

    }


}
