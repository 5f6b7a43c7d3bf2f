/*
 * Shows the user's conversations in a RecyclerView, loaded page by page from the chat API. The
 * list is reloaded by a pull to refresh, by scrolling to the end, and by new-message events from
 * MainService. currentPage drives every fetch: page 1 replaces the adapter's list and any later
 * page is appended, so setCurrentPage must be called before getConversationsList. A long press
 * opens a contextual action mode; while it is open, taps toggle row selection through the gesture
 * detector, and the remove action deletes each selected conversation on the server. Each change in
 * the toolbar search view sends the query to the server and swaps the adapter contents for the
 * reply.
 */
package com.garderio.socialapp.fragments;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garderio.socialapp.activities.FriendsChatActivity;
import com.garderio.socialapp.adapters.ConversationsAdapter;
import com.garderio.socialapp.animation.HidingScrollLinearListener;
import com.garderio.socialapp.api.APIService;
import com.garderio.socialapp.api.ChatAPI;
import com.garderio.socialapp.app.R;
import com.garderio.socialapp.data.ConversationsItem;
import com.garderio.socialapp.data.MessagesItem;
import com.garderio.socialapp.data.ResponseModel;
import com.garderio.socialapp.helpers.M;
import com.garderio.socialapp.preferences.UserPreference;
import com.garderio.socialapp.receiver.ReceiverCallback;
import com.garderio.socialapp.services.MainService;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Acts as its own click, item-touch, action-mode and MainService callback, so all these events
 * work on the same list, page counter and selection state.
 */
public class ConversationsFragment extends Fragment implements
        View.OnClickListener, ReceiverCallback, RecyclerView.OnItemTouchListener, ActionMode.Callback {
    public RecyclerView conversationsList;
    public LinearLayoutManager layoutManager;
    public Context mContext;
    public View mView;
    public Intent mIntent;
    /**
     * 1-based page index sent with the next list request; updateView replaces the list when it is
     * 1 and appends for any larger value.
     */
    int currentPage = 1;
    private FloatingActionButton floatNewConversationButton;
    private ConversationsAdapter mConversationsAdapter;
    /**
     * Given to the adapter at creation and later pointed at whatever list the adapter or a search
     * reply holds, so clears and removals act on the displayed data.
     */
    private List<ConversationsItem> mConversations = new ArrayList<>();
    private ProgressBar mProgress;
    private RelativeLayout loadingPanel;
    private SwipeRefreshLayout RefreshLayout;
    /**
     * Non-null only while the selection mode is open: set in onLongPress and reset in
     * onDestroyActionMode.
     */
    private ActionMode actionMode;
    private Snackbar snackbar;
    private GestureDetectorCompat gestureDetector;
    private SearchView searchView;
    private String mQuery;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_conversations, container, false);
        initView();
        ((AppCompatActivity) (getActivity())).getSupportActionBar().setTitle(R.string.title_conversations);
        ((AppCompatActivity) (getActivity())).getSupportActionBar().setShowHideAnimationEnabled(true);

        setupProgressBar();
        setHasOptionsMenu(true);
        setupSnackBar();
        // Runs last because the request and its callbacks use loadingPanel, RefreshLayout and
        // snackbar, which the calls above assign.
        getConversationsList();
        return mView;
    }

    public void setupProgressBar() {
        mProgress = (ProgressBar) mView.findViewById(R.id.progress_bar);
        loadingPanel = (RelativeLayout) mView.findViewById(R.id.loadingPanel);
        // SRC_IN keeps the spinner's shape and alpha but replaces its colour with the given red.
        mProgress.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FF5252"), PorterDuff.Mode.SRC_IN);
    }

    public void setupSnackBar() {
        // Built once and shown on every failed list load; RETRY repeats getConversationsList with
        // whatever currentPage is set at that moment.
        snackbar = Snackbar
                .make(mView.findViewById(R.id.ParentLayoutConversations), getString(R.string.ServerError), Snackbar.LENGTH_LONG)
                .setAction("RETRY", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getConversationsList();
                    }
                });
        snackbar.setActionTextColor(Color.BLUE);

        View snackbarView = snackbar.getView();
        // Looks up the design library's message view inside the snackbar to colour its text.
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.parseColor("#FF5252"));
    }

    private void initView() {
        conversationsList = (RecyclerView) mView.findViewById(R.id.conversationsList);
        layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        conversationsList.setLayoutManager(layoutManager);
        floatNewConversationButton = (FloatingActionButton) mView.findViewById(R.id.floatNewConversationButton);
        // The adapter starts out holding the same list object as mConversations.
        mConversationsAdapter = new ConversationsAdapter(getActivity(), mConversations);
        conversationsList.setAdapter(mConversationsAdapter);
        floatNewConversationButton.setOnClickListener(this);
        // Registering the fragment as an item-touch listener lets onInterceptTouchEvent feed every
        // touch to gestureDetector before the rows handle it.
        conversationsList.addOnItemTouchListener(this);
        gestureDetector = new GestureDetectorCompat(getActivity(), new RecyclerViewDemoOnGestureListener());
        RefreshLayout = (SwipeRefreshLayout) mView.findViewById(R.id.swipeConversations);
        RefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent, R.color.colorGreenLight);
        RefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull to refresh goes back to page 1, so the reply replaces the list instead of
                // being appended.
                setCurrentPage(1);
                getConversationsList();
            }
        });
        conversationsList.addOnScrollListener(new HidingScrollLinearListener(layoutManager) {
            @Override
            public void onHide() {
                // The button moves only when the user preference allows it; otherwise it stays in
                // place while scrolling.
                if (UserPreference.fabButtonAnimation(getActivity())){
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) floatNewConversationButton.getLayoutParams();
                    int fabBottomMargin = lp.bottomMargin;
                    // Moves the button down by its height plus its bottom margin, e.g. a height of
                    // 56 px and a margin of 16 px give 72 px, which puts it fully below its normal
                    // edge.
                    floatNewConversationButton.animate().translationY(floatNewConversationButton.getHeight() + fabBottomMargin).setInterpolator(new AccelerateInterpolator(2)).start();
                }
            }

            @Override
            public void onShow() {
                if (UserPreference.fabButtonAnimation(getActivity())){
                    floatNewConversationButton.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
                }
            }

            @Override
            public void onLoadMore(int currentPage) {
                // Storing the page number from the listener first makes updateView append the
                // reply to the rows already shown.
                setCurrentPage(currentPage);
                getConversationsList();
            }
        });
    }

    /**
     * Requests page currentPage with the stored token. On success the loading panel is hidden and
     * the items go to updateView; on failure the refresh spinner stops and the retry snackbar
     * appears.
     */
    public void getConversationsList() {
        loadingPanel.setVisibility(View.VISIBLE);
        ChatAPI chatAPI = APIService.createService(ChatAPI.class, M.getToken(getActivity()), "https://chat-backend.example/Backend/");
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
     * On page 1 the reply replaces the list. On later pages it is appended to the adapter's
     * current list, e.g. 20 rows plus a 20-item page 2 give 40. mConversations is then pointed at
     * the adapter's list.
     */
    private void updateView(List<ConversationsItem> conversationsItems) {
        if (getCurrentPage() != 1) {
            List<ConversationsItem> oldItems = mConversationsAdapter.getConversations();
            oldItems.addAll(conversationsItems);
            mConversationsAdapter.setConversations(oldItems);
        } else {
            mConversationsAdapter.setConversations(conversationsItems);
        }
        mConversations = mConversationsAdapter.getConversations();

        // The swipe spinner is stopped here on success; the failure callback stops it separately.
        if (RefreshLayout.isRefreshing()) {
            RefreshLayout.setRefreshing(false);
        }
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    /**
     * Handles taps on the floating button and on rows; row taps arrive through
     * onSingleTapConfirmed and change selection only while the action mode is open.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.floatNewConversationButton) {
            mIntent = new Intent(getActivity(), FriendsChatActivity.class);
            startActivity(mIntent);
        } else if (v.getId() == R.id.home_item) {
            // Maps the tapped row view to its adapter position, which the adapter uses as the
            // selection index.
            int idx = conversationsList.getChildPosition(v);
            if (actionMode != null) {
                myToggleSelection(idx);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribes only between onResume and onPause, so message events are handled only while
        // the fragment is in the foreground.
        MainService.addCallback(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MainService.removeCallback(this);
    }

    @Override
    public void onReceivedNewMessage(MessagesItem newMessage, int RecipientID, int ConversationID) {
        if (mConversations != null && newMessage != null) {
            // Any incoming message reloads from page 1: the list is cleared and the adapter
            // notified straight away, and the fresh first page replaces it when the request
            // returns.
            mConversations.clear();
            setCurrentPage(1);
            getConversationsList();
            mConversationsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Runs because setHasOptionsMenu(true) was called in onCreateView; it connects the search
        // view to the activity's searchable configuration and sends each text change to search.
        inflater.inflate(R.menu.menu_conversations, menu);
        SearchManager searchManager =
                (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setIconified(true);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setOnQueryTextListener(mQueryTextListener);
    }

    private SearchView.OnQueryTextListener mQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            // Returning false leaves submit to the SearchView's default handling, since a search
            // already runs on every text change.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            search(s);
            return true;
        }
    };

    @Override
    public void onStatusMessageChanged(MessagesItem newMessage, String userID) {

    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, android.view.Menu menu) {

        // The support action bar is hidden so the contextual bar takes its place, and
        // onDestroyActionMode shows it again.
        mode.getMenuInflater().inflate(R.menu.menu_select_conversations_fragment, menu);
        ((AppCompatActivity) (getActivity())).getSupportActionBar().hide();
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, android.view.Menu menu) {
        // False tells the framework the menu needs no update.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_remove_conversation:

                // Asks for confirmation first; on Yes, each selected position gets its own delete
                // request.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.alert_dialog_remove_conversation);
                builder.setMessage(R.string.alert_message_remove_conversation);
                builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Walks the adapter's selected positions. Each item is captured before its
                        // async call, so the callback removes that exact object and not whatever
                        // later sits at that position.
                        for (int x = 0; x <= mConversationsAdapter.getSelectedItems().size() - 1; x++) {
                            int currentPosition = mConversationsAdapter.getSelectedItems().get(x);
                            final ConversationsItem action = mConversationsAdapter.getItem(currentPosition);
                            ChatAPI mChatAPI = APIService.createService(ChatAPI.class, M.getToken(getActivity()), "https://chat-backend.example/Backend/");
                            mChatAPI.deleteConversation(action.getConversationID(), action.getRecipientID(), new Callback<ResponseModel>() {
                                @Override
                                public void success(ResponseModel responseModel, Response response) {
                                    M.Toast(getActivity(), responseModel.getMessage());
                                    // The first successful reply clears the selection, finishes
                                    // the mode and shows the action bar again. Once
                                    // onDestroyActionMode has reset actionMode, later replies skip
                                    // this block and only remove their own item.
                                    if (actionMode != null) {
                                        mConversationsAdapter.clearSelections();
                                        actionMode.finish();
                                        ((AppCompatActivity) (getActivity())).getSupportActionBar().show();
                                    }
                                    mConversations.remove(action);
                                    mConversationsAdapter.notifyDataSetChanged();

                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    // Skips the toast if the fragment is no longer attached,
                                    // because getString needs an attached fragment.
                                    if (!isAdded())
                                        return;
                                    M.Toast(getActivity(), getString(R.string.ServerError));
                                }
                            });
                        }
                    }
                });

                builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

                builder.show();
                // The click counts as handled; the mode stays open until a delete succeeds or the
                // user closes it.
                return true;

            default:
                return false;
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Runs however the mode closes, by finish() after a delete or by the user. Resetting
        // actionMode makes taps act normally again and lets a new long press start a mode.
        actionMode = null;
        mConversationsAdapter.clearSelections();
        ((AppCompatActivity) (getActivity())).getSupportActionBar().show();

    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Every touch reaches the detector first, so it can recognise long presses and confirmed
        // single taps.
        gestureDetector.onTouchEvent(e);
        // in the action mode a tap selects the row (onSingleTapConfirmed) instead of opening it
        return actionMode != null && e.getActionMasked() == MotionEvent.ACTION_UP;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    private void myToggleSelection(int idx) {
        mConversationsAdapter.toggleSelection(idx);
    }

    /**
     * Turns gestures on the list into selection actions: a long press opens the action mode and
     * selects the row, and a confirmed tap toggles a row only while the mode is open.
     */
    private class RecyclerViewDemoOnGestureListener extends GestureDetector.SimpleOnGestureListener {
        public boolean onSingleTapConfirmed(MotionEvent e) {
            View view = conversationsList.findChildViewUnder(e.getX(), e.getY());
            if (actionMode != null && view != null) {
                onClick(view);
            }
            return super.onSingleTapConfirmed(e);
        }

        public void onLongPress(MotionEvent e) {
            View view = conversationsList.findChildViewUnder(e.getX(), e.getY());
            // Ignored when a mode is already open or when the press lands on empty space with no
            // row under it.
            if (actionMode != null || view == null) {
                return;
            }
            // startActionMode calls back into onCreateActionMode on this fragment, and the pressed
            // row becomes the first selected item.
            actionMode = getActivity().startActionMode(ConversationsFragment.this);
            int idx = conversationsList.getChildPosition(view);
            myToggleSelection(idx);
            super.onLongPress(e);
        }
    }

    /**
     * A non-null result is animated into the adapter and the list scrolls to the top; a null
     * result clears the list and reloads the current page instead.
     */
    public void search(String string) {
        List<ConversationsItem> filteredModelList = Filter(string);
        if (filteredModelList == null) {
            mConversations.clear();
            getConversationsList();
        } else{
            mConversationsAdapter.animateTo(filteredModelList);
            conversationsList.scrollToPosition(0);
        }
    }

    // Starts an asynchronous search; returns the current list, which the callback replaces later.
    private List<ConversationsItem> Filter(final String query) {
        mQuery = query; // only the reply to the latest query is shown
        loadingPanel.setVisibility(View.VISIBLE);
        ChatAPI chatAPI = APIService.createService(ChatAPI.class, M.getToken(getActivity()), "https://chat-backend.example/Backend/");
        // Each text change sends its own request, so replies for earlier queries can still arrive
        // after newer ones.
        chatAPI.SearchConversation(query, new Callback<List<ConversationsItem>>() {
            @Override
            public void success(List<ConversationsItem> conversationsItems, Response response) {
                if (!query.equals(mQuery))
                    return;
                loadingPanel.setVisibility(View.GONE);
                // The server's matches replace the adapter list and become mConversations, so a
                // later clear or removal acts on these results.
                mConversationsAdapter.setConversations(conversationsItems);
                mConversations = conversationsItems;
            }

            @Override
            public void failure(RetrofitError error) {
                // A reply arriving after the fragment is detached is dropped before it touches
                // views or resources.
                if (!isAdded())
                    return;
                loadingPanel.setVisibility(View.GONE);
                M.Toast(getActivity(), getString(R.string.ServerError));
            }
        });

        return mConversations;
    }
}
