/*
 * Runs one screen that holds both a paged list of chat conversations and the message thread with
 * one recipient, talking to a chat backend through Retrofit callbacks. onCreate either sends a
 * user without a token to login or builds the views, reads the conversation and recipient ids from
 * the intent, and starts requests for the user's own profile, the recipient's profile, the
 * messages and the first page of conversations. The ids, the message list shared with its adapter
 * and the picked-image fields are shared state that sending, incoming pushes and the image picker
 * all read and reset. Incoming messages arrive through MainService only between onResume and
 * onPause, and a long press on a conversation starts an action mode for deleting the selected
 * ones.
 */
package com.garderio.socialapp.activities;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garderio.socialapp.adapters.ConversationsAdapter;
import com.garderio.socialapp.adapters.MessagesAdapter;
import com.garderio.socialapp.animation.HidingScrollLinearListener;
import com.garderio.socialapp.api.APIService;
import com.garderio.socialapp.api.ChatAPI;
import com.garderio.socialapp.api.UsersAPI;
import com.garderio.socialapp.app.AppConst;
import com.garderio.socialapp.app.R;
import com.garderio.socialapp.data.ConversationsItem;
import com.garderio.socialapp.data.MessagesItem;
import com.garderio.socialapp.data.ResponseModel;
import com.garderio.socialapp.data.UsersItem;
import com.garderio.socialapp.helpers.CropSquareTransformation;
import com.garderio.socialapp.helpers.FilePath;
import com.garderio.socialapp.helpers.M;
import com.garderio.socialapp.preferences.UserPreference;
import com.garderio.socialapp.receiver.ReceiverCallback;
import com.garderio.socialapp.services.MainService;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * Acts as its own click listener, push receiver callback, conversation-list touch listener and
 * action mode callback, so each of these paths is routed through methods of this one activity.
 */
public class ConversationsMessagesActivity extends AppCompatActivity
        implements View.OnClickListener, ReceiverCallback, RecyclerView.OnItemTouchListener, ActionMode.Callback {
    /**
     * Reused by every navigation branch in onClick; it holds only the most recently built intent.
     */
    public Intent mIntent = null;
    public Context mContext;

    // toolbar
    private ImageView toolbarImage;
    private TextView toolbarTitle;
    private TextView UsersStatus;
    private Toolbar toolbar;
    private Toolbar toolbarConversations;
    private LinearLayout toolbarLinear;

    // Messages
    public MessagesAdapter messagesAdapter;
    public LinearLayoutManager layoutManager;
    private ImageButton send_button;
    private EditText MessageWrapper;
    private ProgressBar mProgressSend;
    private String messageBody;
    private RecyclerView messagesList;
    /**
     * Stays 0 when the intent has no such extra; onReceivedNewMessage may later replace it with
     * the id that arrives with a push.
     */
    public int ConversationID;
    /**
     * Also 0 when absent; it is sent with every message, status and profile request, so a zero
     * here goes to the server as is.
     */
    public int RecipientID;
    /**
     * The adapter is built on this same list, so adding to it and calling setMessages keeps both
     * in step; getConversation swaps in the server's list.
     */
    private List<MessagesItem> mMessages = new ArrayList<>();
    private FrameLayout containerView;
    private ImageView imagePreview;
    private TextView removeBtn;
    private ImageButton pictureButton;
    private LinearLayout MessagesLayout;

    // SimpleGestureDetector | ActionMode | SwipeLayout | Conversations
    private ActionMode actionMode;
    private GestureDetectorCompat gestureDetector;
    public LinearLayoutManager layoutManagerConversations;
    private RecyclerView ConversationsList;
    private ConversationsAdapter mConversationsAdapter;
    private SwipeRefreshLayout RefreshLayout;
    /**
     * One-based page of conversations to fetch next; a swipe refresh resets it to 1, and
     * updateView decides from it whether to replace or append.
     */
    int currentPage = 1;
    private List<ConversationsItem> mConversationsItem = new ArrayList<ConversationsItem>();
    private FloatingActionButton floatNewConversationButton;
    private LinearLayout ConversationsLayout;
    private Snackbar snackbar;
    private ProgressBar mProgress;
    private RelativeLayout loadingPanel;

    // to hold user info
    private UsersItem mUsersItem;
    /**
     * The signed-in user's own profile, used to fill in name and image on outgoing messages; it
     * stays null until getUserInfo's request succeeds, which sendMessage checks.
     */
    private UsersItem getUsersItem;

    public Context context;
    /**
     * Set only through setImageUriValue; the gallery picker in onActivityResult fills Path and
     * ImagePath instead.
     */
    private Uri imageUriValue = null;
    /**
     * Content URI of the picked image, stored on the local copy of a sent message so the thread
     * can show it before the server copy exists.
     */
    private Uri ImagePath = null;
    /**
     * File path resolved from the picked URI; a non-null value alone lets sendMessage go ahead
     * with an empty text.
     */
    private String Path = null;

    private SearchView.OnQueryTextListener mQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            // Returning false leaves submit handling to the SearchView's default behaviour, since
            // results already follow every keystroke.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            // Each change of the query starts a new server search through search and Filter.
            search(s);
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // check user token
        if (M.getToken(this) == null) {
            Intent mIntent = new Intent(this, LoginRegisterActivity.class);
            startActivity(mIntent);
            finish();
        } else {

            // The views exist only after this call; initView and every setup method that follows
            // look them up by id.
            setContentView(R.layout.activity_conversations_messages);


            // initialize view
            initView();

            // setup toolbar
            setupToolbar();

            // setup toolbar conversations
            setupToolbarConversations();

            // getting conversation id & recipient id
            if (getIntent().hasExtra("conversationID")) {
                ConversationID = getIntent().getExtras().getInt("conversationID");
            }
            if (getIntent().hasExtra("recipientID")) {
                RecipientID = getIntent().getExtras().getInt("recipientID");
            }

            // check conversation ID (0 with a recipient: the conversation is found or started by recipient)
            if (ConversationID != 0 || RecipientID != 0) {
                MessagesLayout.setVisibility(View.VISIBLE);
            } else {
                MessagesLayout.setVisibility(View.GONE);
                M.ParameterLayout(ConversationsLayout);
            }

            // get user info
            getUserInfo();

            // get Recipient info
            getUserRecipientInfo();

            // getting conversation
            getConversation();

            // setup progress bar
            setupProgressBar();

            // setup progress bar messaging
            setupProgressBarMessaging();

            // setup SnackBar
            setupSnackBar();

            // get conversations
            getConversationsList();

            // initializer message body
            initializerMessageBody();

        }
    }

    /**
     * setup progress bar
     */
    public void setupProgressBar() {
        // Tints the spinner by applying a fixed color filter to its indeterminate drawable in
        // SRC_IN mode.
        mProgress = (ProgressBar) findViewById(R.id.progress_bar);
        loadingPanel = (RelativeLayout) findViewById(R.id.loadingPanel);
        mProgress.getIndeterminateDrawable()
                .setColorFilter(Color.parseColor("#FF5252"),
                        PorterDuff.Mode.SRC_IN);

    }

    /**
     * setup progress bar messaging
     */
    public void setupProgressBarMessaging() {
        mProgressSend = (ProgressBar) findViewById(R.id.progress_bar_Send);
        mProgressSend.getIndeterminateDrawable()
                .setColorFilter(Color.parseColor("#FF5252"),
                        PorterDuff.Mode.SRC_IN);

    }

    /**
     * setup snackBar
     */
    public void setupSnackBar() {
        // Builds a single Snackbar that is reused on every failed conversation load; its RETRY
        // action reloads whatever page currentPage holds.
        snackbar = Snackbar.make(findViewById(R.id.ParentLayoutConversationsMessages), getString(R.string.ServerError), Snackbar.LENGTH_LONG)
                .setAction("RETRY", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getConversationsList();
                    }
                });
        // Changing message text action color
        snackbar.setActionTextColor(Color.BLUE);

        // Changing message text color
        View sbView = snackbar.getView();
        // Looks up the Snackbar's own text view by the design library's id to recolor the message
        // text.
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.parseColor("#FF5252"));
    }

    /**
     * Looks up every view and wires the two lists, their adapters and the listeners; it calls no
     * server, so the data arrives later through the adapters.
     */
    public void initView() {
        messagesList = (RecyclerView) findViewById(R.id.listMessages);
        ConversationsList = (RecyclerView) findViewById(R.id.conversationsList);
        MessagesLayout = (LinearLayout) findViewById(R.id.MessagesLayout);
        ConversationsLayout = (LinearLayout) findViewById(R.id.ConversationsLayout);
        send_button = (ImageButton) findViewById(R.id.send_button);
        imagePreview = (ImageView) findViewById(R.id.imagePreview);

        removeBtn = (TextView) findViewById(R.id.removeBtn);
        removeBtn.setOnClickListener(this);

        containerView = (FrameLayout) findViewById(R.id.containerView);
        pictureButton = (ImageButton) findViewById(R.id.pictureBtn);

        toolbarLinear = (LinearLayout) findViewById(R.id.toolbarLinear);

        floatNewConversationButton = (FloatingActionButton) findViewById(R.id.floatNewConversationButton);

        MessageWrapper = (EditText) findViewById(R.id.MessageWrapper);

        // initialization Messages List
        messagesAdapter = new MessagesAdapter(this, mMessages);
        messagesList.setAdapter(messagesAdapter);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        messagesList.setLayoutManager(layoutManager);
        // Stacking from the end keeps the newest messages, at the bottom, in view when the list is
        // shorter than the screen.
        messagesList.setHasFixedSize(true);
        messagesList.setBackgroundColor(Color.parseColor(UserPreference.getBackgroundMessages(this)));
        layoutManager.setStackFromEnd(true);

        // initialization send_buttonClick
        send_button.setOnClickListener(this);

        pictureButton.setOnClickListener(this);

        toolbarLinear.setOnClickListener(this);


        layoutManagerConversations = new LinearLayoutManager(this);
        ConversationsList.setLayoutManager(layoutManagerConversations);
        // Every touch on the conversation list passes through onInterceptTouchEvent, which feeds
        // the gesture detector created just below.
        ConversationsList.addOnItemTouchListener(this);

        gestureDetector = new GestureDetectorCompat(this, new RecyclerViewConversationsListOnGestureListener());

        // initializer Conversations List
        mConversationsAdapter = new ConversationsAdapter(this, mConversationsItem);
        ConversationsList.setAdapter(mConversationsAdapter);

        floatNewConversationButton.setOnClickListener(this);

        // Swipe layout
        RefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeConversations);
        RefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent, R.color.colorGreenLight);
        // Pull-to-refresh goes back to page 1, so updateView replaces the list instead of
        // appending to it.
        RefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                setCurrentPage(1);
                getConversationsList();
            }
        });

        ConversationsList.addOnScrollListener(new HidingScrollLinearListener(layoutManager) {
            @Override
            public void onHide() {
                // Slides the button down by its own height plus its bottom margin, moving it fully
                // below its resting place.
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) floatNewConversationButton.getLayoutParams();
                int fabBottomMargin = lp.bottomMargin;
                floatNewConversationButton.animate().translationY(floatNewConversationButton.getHeight() + fabBottomMargin).setInterpolator(new AccelerateInterpolator(2)).start();
            }

            @Override
            public void onShow() {
                floatNewConversationButton.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
            }

            @Override
            public void onLoadMore(int current_page) {
                setCurrentPage(current_page);
                getConversationsList();
            }


        });


    }

    /**
     * Fetches the page stored in currentPage and hands it to updateView; on failure it stops the
     * refresh spinner and offers the RETRY snackbar.
     */
    public void getConversationsList() {
        loadingPanel.setVisibility(View.VISIBLE);
        ChatAPI chatAPI = APIService.createService(
                ChatAPI.class,
                M.getToken(this), "https://chat-backend.example/Backend/");
        chatAPI.getConversationsList(getCurrentPage(), new Callback<List<ConversationsItem>>() {
            @Override
            public void success(List<ConversationsItem> conversationsItems, Response response) {
                loadingPanel.setVisibility(View.GONE);
                updateView(conversationsItems);
            }

            @Override
            public void failure(RetrofitError error) {
                loadingPanel.setVisibility(View.GONE);
                RefreshLayout.setRefreshing(false);
                snackbar.show();
            }
        });
    }

    /**
     * For page 1 it replaces the adapter's list; for later pages it appends to the list the
     * adapter already holds, so pages 1 and 2 of 20 items each give 40 rows.
     */
    private void updateView(List<ConversationsItem> conversationsItems) {
        if (getCurrentPage() != 1) {
            List<ConversationsItem> oldItems = mConversationsAdapter.getConversations();
            oldItems.addAll(conversationsItems);
            mConversationsAdapter.setConversations(oldItems);
        } else {
            mConversationsAdapter.setConversations(conversationsItems);
        }
        // Ends the pull-to-refresh spinner once the data is shown, whether a swipe or a scroll
        // started the load.
        if (RefreshLayout.isRefreshing())
            RefreshLayout.setRefreshing(false);
    }


    public int getCurrentPage() {
        return currentPage;
    }


    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    /**
     * Binds the thread toolbar; the title view takes this activity as click listener.
     */
    private void setupToolbar() {

        // Retrieve the toolbar to be used as the activity ActionBar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        UsersStatus = (TextView) findViewById(R.id.toolbar_status);
        toolbarImage = (ImageView) findViewById(R.id.toolbar_image);
        toolbarTitle.setOnClickListener(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

    }

    private void setupToolbarConversations() {
        toolbarConversations = (Toolbar) findViewById(R.id.toolbarConversations);
        // This second setSupportActionBar call makes the conversations toolbar the action bar,
        // replacing the thread toolbar set just before in setupToolbar.
        setSupportActionBar(toolbarConversations);
        getSupportActionBar().setTitle(R.string.title_conversations);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    // to handle retrofit result
    private void getUserInfo() {
        UsersAPI mUsersAPI = APIService.createService(
                UsersAPI.class, M.getToken(this), "https://chat-backend.example/Backend/");
        mUsersAPI.getUserInfo(M.getID(this), new Callback<UsersItem>() {
            @Override
            public void success(UsersItem usersItem, Response response) {
                getUsersItem = usersItem;
            }

            @Override
            public void failure(RetrofitError error) {
                M.hideDialog();
            }
        });
    }

    // to handle retrofit result
    private void getUserRecipientInfo() {
        // Shows a blocking dialog that both callbacks below dismiss.
        M.showDialog(this);
        UsersAPI mUsersAPI = APIService.createService(
                UsersAPI.class, M.getToken(this), "https://chat-backend.example/Backend/");
        mUsersAPI.getUserInfo(RecipientID, new Callback<UsersItem>() {
            @Override
            public void success(final UsersItem usersItem, Response response) {
                mUsersItem = usersItem;
                M.hideDialog();

                // verify settings
                if (UserPreference.AvatarToolbar(ConversationsMessagesActivity.this)) {
                    Picasso.with(ConversationsMessagesActivity.this) //
                            .load("http://chat-backend.example/Backend/image/profile/" + usersItem.getUserImage()) //
                            .transform(new CropSquareTransformation()) //
                            .into(toolbarImage);
                }

                // Prefers the full name and falls back to the username when the full name is null.
                if (usersItem.getFullName() != null)
                    toolbarTitle.setText(usersItem.getFullName());
                else toolbarTitle.setText(usersItem.getUserName());

                // The status line is shown only while the device reports a network; otherwise it
                // is hidden and a toast explains why.
                if (M.isNetworkAvailable(ConversationsMessagesActivity.this)) {
                    UsersStatus.setVisibility(View.VISIBLE);
                    UsersStatus.setText(usersItem.getUserStatus());
                } else {
                    UsersStatus.setVisibility(View.GONE);
                    M.Toast(ConversationsMessagesActivity.this, getString(R.string.InternertConnection));
                }


            }

            @Override
            public void failure(RetrofitError error) {
                M.hideDialog();
            }
        });
    }

    // to handle retrofit result
    // getting all messages
    public void getConversation() {
        // Same call onReceivedNewMessage makes with the conversation id before showing a pushed
        // message.
        M.cancel(this, ConversationID);
        ChatAPI mChatAPI = APIService.createService(
                ChatAPI.class, M.getToken(this), "https://chat-backend.example/Backend/");
        mChatAPI.getMessages(RecipientID, ConversationID, new Callback<List<MessagesItem>>() {
            @Override
            public void success(List<MessagesItem> messagesItems, Response response) {
                mMessages = messagesItems;
                messagesAdapter.setMessages(mMessages);
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }


    /**
     * Configures the message box: keyboard hiding on blur, send-button background switching while
     * typing, and capitalization taken from the user's settings.
     */
    public void initializerMessageBody() {
        final Context activity = this;

        // hide keyboard
        MessageWrapper.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (UserPreference.hideKeyboardIsEnabled(ConversationsMessagesActivity.this)) {
                        InputMethodManager inputManager = (InputMethodManager)
                                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    }
                }
            }
        });

        // switch the send button background while typing
        MessageWrapper.addTextChangedListener(new TextWatcher() {
            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Before each edit the send background is restored; onTextChanged then switches it
                // to the avatar background, so any edit ends on that background until
                // afterTextChanged sees an empty field.
                send_button.setBackground(getResources().getDrawable(R.drawable.bg_send));
            }

            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                send_button.setBackground(getResources().getDrawable(R.drawable.bg_avatar));
            }

            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void afterTextChanged(Editable s) {
                // Typing "h" leaves the avatar background; deleting back to zero characters puts
                // the send background back.
                if (s.length() == 0) {
                    send_button.setBackground(getResources().getDrawable(R.drawable.bg_send));
                }
            }
        });

        // capitalize the first letter unless disabled in settings
        MessageWrapper.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
        // When the setting is off, the input type is set again without the sentence-capitalization
        // flag.
        if (!UserPreference.firstUpperLetterIsEnabled(this)) {
            MessageWrapper.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
        }
        // Comes after the input type is set because setSingleLine(false) adds the multi-line flag
        // to the current input type; setting the type afterwards would drop it.
        MessageWrapper.setSingleLine(false);
    }

    /**
     * Sends the typed text and any attached image, and adds a locally built copy of the message to
     * the thread only after the server accepts it.
     */
    public void sendMessage() {
        // The send button is swapped for a spinner for the whole request, which also blocks a
        // second tap until a callback restores it.
        mProgressSend.setVisibility(View.VISIBLE);
        send_button.setVisibility(View.GONE);
        messageBody = MessageWrapper.getText().toString().trim();
        // Refuses only when both the trimmed text is empty and no image path is set; "   " with an
        // attached image is sent as an empty reply with the image.
        if (messageBody.length() <= 0 && Path == null) {
            mProgressSend.setVisibility(View.GONE);
            send_button.setVisibility(View.VISIBLE);
            M.Toast(this, getString(R.string.empty_message));
        } else {
            TypedFile image = null;
            // getImageUriValue is non-null whenever Path is set, so an attached picked image is
            // sent as a JPEG-typed file built from that path.
            if (getImageUriValue() != null) {
                image = new TypedFile("image/jpg", new File(Path));
            }

            // build the local copy of the message
            final MessagesItem new_message = new MessagesItem();
            new_message.setReply(messageBody);
            if (getUsersItem != null) {
                new_message.setHolderUsername(getUsersItem.getUserName());
                new_message.setHolderImage(getUsersItem.getUserImage());
            }
            new_message.setHolderID(M.getID(this));
            // The local copy gets status 0 and the sender's fields, with name and image only when
            // the user's own profile has already loaded.
            new_message.setStatus(0);
            new_message.setImageTmp(ImagePath);
            Date now = new Date();
            long Now = now.getTime();
            // Only hour and minute are kept, so a message sent at 14:05:37 shows "14:05".
            SimpleDateFormat format = new SimpleDateFormat("HH:mm");
            String time = format.format(Now);
            new_message.setDate(time);

            ChatAPI mChatAPI = APIService.createService(
                    ChatAPI.class, M.getToken(this), "https://chat-backend.example/Backend/");
            mChatAPI.addMessage(messageBody, image, ConversationID, RecipientID, new Callback<ResponseModel>() {
                @Override
                public void success(ResponseModel responseModel, Response response) {
                    mProgressSend.setVisibility(View.GONE);
                    containerView.setVisibility(View.GONE);
                    imagePreview.setVisibility(View.GONE);
                    send_button.setVisibility(View.VISIBLE);

                    // the attached image has been sent
                    Path = null;
                    ImagePath = null;
                    imageUriValue = null;

                    // Adds to the list the adapter shares, then reloads and scrolls it so the sent
                    // message appears at the bottom.
                    mMessages.add(new_message);
                    messagesAdapter.setMessages(mMessages);
                    messagesList.smoothScrollToPosition(mMessages.size());
                    MessageWrapper.getText().clear();
                    MessageWrapper.clearFocus();
                    messagesAdapter.notifyDataSetChanged();
                }

                @Override
                public void failure(RetrofitError error) {
                    // On failure the typed text and the attachment stay in place, so the user can
                    // tap send again.
                    mProgressSend.setVisibility(View.GONE);
                    send_button.setVisibility(View.VISIBLE);
                    M.Toast(ConversationsMessagesActivity.this, getString(R.string.ServerError));
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and removing in onPause means pushed messages reach
        // onReceivedNewMessage only while the screen is in the foreground.
        MainService.addCallback(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MainService.removeCallback(this);
    }

    /**
     * Appends a message to the shared list, refreshes the adapter and scrolls toward the end.
     */
    public void addMessage(MessagesItem newMsg) {
        mMessages.add(newMsg);
        messagesAdapter.setMessages(mMessages);
        messagesList.smoothScrollToPosition(mMessages.size());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.send_button) {
            sendMessage();
        } else if (v.getId() == R.id.floatNewConversationButton) {
            mIntent = new Intent(this, FriendsChatActivity.class);
            startActivity(mIntent);
        } else if (v.getId() == R.id.toolbarLinear) {
            // Opens the recipient's profile: with a shared-element transition when M.isAndroid5
            // holds, a plain start on KitKat and above, and a separate profile activity below
            // KitKat, passing RecipientID as "userID" each time.
            if (M.isAndroid5()) {
                mIntent = new Intent(this, ProfileActivity.class);
                mIntent.putExtra("userID", RecipientID);
                startActivity(mIntent, ActivityOptions.makeSceneTransitionAnimation(this).toBundle());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mIntent = new Intent(this, ProfileActivity.class);
                mIntent.putExtra("userID", RecipientID);
                startActivity(mIntent);
            } else {
                mIntent = new Intent(this, ProfileActivityForApiUnder19.class);
                mIntent.putExtra("userID", RecipientID);
                startActivity(mIntent);
            }
        } else if (v.getId() == R.id.home_item) {
            // Row clicks toggle selection only while the delete action mode is active; outside it
            // this branch does nothing.
            int idx = ConversationsList.getChildPosition(v);
            if (actionMode != null) {
                ConversationsListToggleSelection(idx);
            }
        } else if (v.getId() == R.id.pictureBtn) {
            launchImageChooser();
        } else if (v.getId() == R.id.removeBtn) {
            // Drops the attachment by clearing all three image fields and hiding the preview, so
            // sendMessage sends text only.
            Path = null;
            ImagePath = null;
            imageUriValue = null;
            containerView.setVisibility(View.GONE);
            imagePreview.setVisibility(View.GONE);
        }
    }

    /**
     * Opens a system chooser for any image; the pick comes back in onActivityResult under
     * AppConst.SELECT_PICTURE.
     */
    private void launchImageChooser() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Choose An Image"), AppConst.SELECT_PICTURE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Other request codes and cancelled picks are ignored, leaving any earlier attachment in
        // place.
        if (resultCode == RESULT_OK && requestCode == AppConst.SELECT_PICTURE) {

            // initialization Path
            Path = FilePath.getPath(this, data.getData());

            // initialization ImagePath itent
            ImagePath = data.getData();

            // fill Image View
            containerView.setVisibility(View.VISIBLE);
            imagePreview.setVisibility(View.VISIBLE);

            // loading Image in Background
            Picasso
                    .with(this) //
                    .load(data.getData()) //
                    .placeholder(com.garderio.socialapp.app.R.drawable.image_holder) //
                    .error(com.garderio.socialapp.app.R.drawable.image_holder) //
                    .into(imagePreview);
        }
    }

    /**
     * A set Path takes precedence and is parsed into a URI; otherwise the value from
     * setImageUriValue is returned, or null when no image is attached.
     */
    public Uri getImageUriValue() {

        if (Path != null)
            return Uri.parse(Path);


        return imageUriValue;
    }

    /**
     * Public entry for attaching an image by URI; it resolves the file path and shows the preview
     * as the picker path does.
     */
    public void setImageUriValue(Uri imageUriValue) {

        this.imageUriValue = imageUriValue;

        // initialization Path
        Path = FilePath.getPath(this, imageUriValue);

        // fill Image View
        containerView.setVisibility(View.VISIBLE);
        imagePreview.setVisibility(View.VISIBLE);

        // loading Image in Background
        Picasso
                .with(this) //
                .load(imageUriValue) //
                .placeholder(com.garderio.socialapp.app.R.drawable.image_holder) //
                .error(com.garderio.socialapp.app.R.drawable.image_holder) //
                .into(imagePreview);
    }

    @Override
    public void onReceivedNewMessage(final MessagesItem newMessage, int recipientID, int conversationID) {

        // recipientID is our own id from a push, so only messages of this conversation are shown
        if (newMessage.getConversationID() != ConversationID && newMessage.getHolderID() != RecipientID) {
            return;
        }
        // Adopting the push's conversation id lets a thread opened with only a recipient id learn
        // its real conversation id.
        ConversationID = conversationID;

        // close the notification
        M.cancel(this, ConversationID);

        // appending the new message to the view
        addMessage(newMessage);

        // update the message status
        ChatAPI mChatAPI = APIService.createService(
                ChatAPI.class, M.getToken(this), "https://chat-backend.example/Backend/");
        // Reports the shown messages back to the server by conversation and recipient; only a
        // failure is reported to the user.
        mChatAPI.updateStatusMessage(ConversationID, RecipientID, new Callback<ResponseModel>() {
            @Override
            public void success(ResponseModel responseModel, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
                M.Toast(ConversationsMessagesActivity.this, getString(R.string.ServerError));
            }
        });


    }

    @Override
    public void onStatusMessageChanged(MessagesItem newMessage, String userID) {
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.menu_select_conversations_fragment, menu);
        toolbarConversations.setVisibility(View.GONE);
        toolbar.setVisibility(View.GONE);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

        // Returning false tells the framework the menu needs no update.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean result = false;
        // Only the remove item is handled, and result stays false for any other item.
        switch (item.getItemId()) {
            case R.id.item_remove_conversation:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.alert_dialog_remove_conversation);
                builder.setMessage(R.string.alert_message_remove_conversation);
                builder.setPositiveButton(R.string.Yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // loop selected items
                                for (int x = 0; x <= mConversationsAdapter.getSelectedItems().size() - 1; x++) {

                                    // get selected position
                                    int currentPosition = mConversationsAdapter.getSelectedItems().get(x);

                                    // get selected ConversationsItem
                                    final ConversationsItem action = mConversationsAdapter.getItem(currentPosition);

                                    // remove selected ConversationsItem
                                    ChatAPI mChatAPI = APIService.createService(
                                            ChatAPI.class, M.getToken(ConversationsMessagesActivity.this), "https://chat-backend.example/Backend/");
                                    // Each selected conversation is deleted with its own request,
                                    // identified by its conversation and recipient ids.
                                    mChatAPI.deleteConversation(action.getConversationID(), action.getRecipientID(), new Callback<ResponseModel>() {
                                        @Override
                                        public void success(ResponseModel responseModel, Response response) {
                                            // Toast message
                                            M.Toast(ConversationsMessagesActivity.this, responseModel.getMessage());

                                            // destroy ActionMode
                                            if (actionMode != null) {
                                                mConversationsAdapter.clearSelections();
                                                actionMode.finish();

                                                /// show actionbar
                                                toolbar.setVisibility(View.VISIBLE);
                                                toolbarConversations.setVisibility(View.VISIBLE);
                                            }

                                            // remove object
                                            mConversationsItem.remove(action);

                                            // notifying data set
                                            mConversationsAdapter.notifyDataSetChanged();

                                        }

                                        @Override
                                        public void failure(RetrofitError error) {
                                            M.Toast(ConversationsMessagesActivity.this, getString(R.string.ServerError));
                                        }
                                    });
                                }

                            }
                        });
                builder.setNegativeButton(R.string.No,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Canceled.
                            }
                        });
                builder.show();
                result = true;
                break;
            default:
        }
        return result;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {

        // setting actionMode null
        actionMode = null;

        // clear conversation list
        mConversationsAdapter.clearSelections();

        // show actionbar
        toolbarConversations.setVisibility(View.VISIBLE);
        toolbar.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Feeds every touch to the gesture detector but returns false, so the list keeps handling
        // scrolls and clicks itself.
        this.gestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    /**
     * class RecyclerViewConversationsListOnGestureListener
     */
    private class RecyclerViewConversationsListOnGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            return super.onSingleTapConfirmed(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            View view = ConversationsList.findChildViewUnder(e.getX(), e.getY());
            if (actionMode == null) {
                actionMode = startActionMode(ConversationsMessagesActivity.this);
                int idx = ConversationsList.getChildPosition(view);
                ConversationsListToggleSelection(idx);
                super.onLongPress(e);

            }

        }
    }

    /**
     * Toggles by adapter position, so a second toggle of the same index clears it again.
     */
    private void ConversationsListToggleSelection(int idx) {
        mConversationsAdapter.toggleSelection(idx);
    }

    /**
     * Searches conversations on the server; the results reach the adapter from Filter's success
     * callback, while the list returned here is the one held when the request started.
     */
    public void search(String query) {

        final List<ConversationsItem> filteredModelList = Filter(query);
        // A null list reloads the current page of conversations instead; otherwise the adapter
        // animates to the returned list and scrolls back to the top.
        if (filteredModelList == null) {
            mConversationsItem.clear();
            getConversationsList();
        } else {
            mConversationsAdapter.animateTo(filteredModelList);
            ConversationsList.scrollToPosition(0);
        }
    }

    /**
     * Starts the search request and returns the current mConversationsItem without waiting; the
     * success callback later replaces both the adapter's list and that field.
     */
    private List<ConversationsItem> Filter(String query) {
        loadingPanel.setVisibility(View.VISIBLE);
        ChatAPI chatAPI = APIService.createService(ChatAPI.class, M.getToken(this), "https://chat-backend.example/Backend/");
        chatAPI.SearchConversation(query, new Callback<List<ConversationsItem>>() {
            @Override
            public void success(List<ConversationsItem> conversationsItems, Response response) {
                loadingPanel.setVisibility(View.GONE);
                mConversationsAdapter.setConversations(conversationsItems);
                mConversationsItem = conversationsItems;
            }

            @Override
            public void failure(RetrofitError error) {
                loadingPanel.setVisibility(View.GONE);
                M.Toast(ConversationsMessagesActivity.this, getString(R.string.ServerError));
            }
        });
        return mConversationsItem;
    }


}
