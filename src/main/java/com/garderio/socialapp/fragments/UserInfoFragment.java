/*
 * Shows a user's profile screen: on creation it checks for a stored login value, inflates the
 * layout, binds its views and asynchronously fetches the user named by the host activity's
 * "userID" extra. When that fetch succeeds, updateView uses the relationship flags of the returned
 * UsersItem to choose which action buttons are visible, then fills the text fields. All clicks go
 * through one onClick: the options button builds a popup menu that matches the same flags, and
 * each menu action sends one UsersAPI request whose success restarts the host activity so the
 * profile is fetched again. The other buttons open messaging or profile editing, or send a friend
 * request. Each network callback checks isAdded before it uses getActivity().
 */
package com.garderio.socialapp.fragments;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garderio.socialapp.activities.ConversationsMessagesActivity;
import com.garderio.socialapp.activities.EditProfileActivity;
import com.garderio.socialapp.activities.EditProfileActivityForApiUnder19;
import com.garderio.socialapp.activities.LoginRegisterActivity;
import com.garderio.socialapp.activities.MessagingActivity;
import com.garderio.socialapp.api.APIService;
import com.garderio.socialapp.api.UsersAPI;
import com.garderio.socialapp.app.R;
import com.garderio.socialapp.data.ResponseModel;
import com.garderio.socialapp.data.UsersItem;
import com.garderio.socialapp.helpers.M;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The fragment is its own click listener for the four views wired in initializeView, so onClick
 * dispatches on the clicked view's id.
 */
public class UserInfoFragment extends Fragment implements View.OnClickListener {

    /**
     * Profile id taken from the activity's "userID" extra; it stays 0 when the extra is absent,
     * and it is the id passed to every UsersAPI call below.
     */
    private int userID;

    /**
     * Bound in initializeView; the counters and profile fields are filled by updateView, and the
     * button-like views are shown or hidden from the user's relationship flags.
     */
    public TextView FullName, UserName, UserAddress, UserJob,
            Date, FriendsCounter, PostsCounter,
            AddFriendProfileBtn, FriendProfile, MsgProfileBtn, EditProfileBtn;

    /**
     * Root of the inflated layout; every findViewById goes through it, so it must be set before
     * setupProgressBar and initializeView run.
     */
    public View mView;

    /**
     * Stays null until the first getUserInfo success; updateView and the click handlers read its
     * flags.
     */
    public UsersItem mUserModel;
    /**
     * Reused for whichever activity a click or the deactivate success launches next.
     */
    public Intent mIntent;
    private ProgressBar mProgress;
    private RelativeLayout loadingPanel;
    private LinearLayout Buttons, PanelLayout;
    private ImageButton optionBtn;

    /**
     * Nothing is inflated or fetched unless a login value exists, and the view setup must finish
     * before getUserInfo, because its callback writes into the bound views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // When M.getToken returns null, the login/register screen is opened and the host activity
        // is finished instead of building the profile.
        if (M.getToken(getActivity()) == null) {
            Intent mIntent = new Intent(getActivity(), LoginRegisterActivity.class);
            startActivity(mIntent);
            getActivity().finish();
        } else {
            mView = inflater.inflate(R.layout.fragment_user_info, container, false);
            // Guarding with hasExtra keeps userID at its default 0 rather than reading from a
            // missing extras bundle.
            if (getActivity().getIntent().hasExtra("userID")) {
                userID = getActivity().getIntent().getExtras().getInt("userID");
            }
            setupProgressBar();
            initializeView();
            getUserInfo();
        }

        return mView;
    }

    /**
     * Binds the loading views and tints the indeterminate spinner; SRC_IN keeps the drawable's
     * shape but replaces its colour with the given one.
     */
    public void setupProgressBar() {
        mProgress = (ProgressBar) mView.findViewById(R.id.progress_bar);
        loadingPanel = (RelativeLayout) mView.findViewById(R.id.loadingPanel);
        mProgress.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FF5252"), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Builds a UsersAPI client from the value of M.getToken and the backend base URL, then
     * requests the profile for userID without blocking the UI thread.
     */
    private void getUserInfo() {

        UsersAPI mUsersAPI = APIService.createService(UsersAPI.class,
                M.getToken(getActivity()), "https://api.example/Backend/");

        mUsersAPI.getUserInfo(userID, new Callback<UsersItem>() {

            @Override
            public void success(UsersItem userModel, Response response) {
                // The reply can come after the user has left the screen; without this check
                // getActivity() could be null and updateView would work on a detached fragment.
                if (!isAdded())
                    return;

                // Storing the model before updateView matters: the button handlers later read the
                // same object.
                mUserModel = userModel;
                updateView();
            }

            @Override
            public void failure(RetrofitError error) {
                if (!isAdded())
                    return;

                // On failure mUserModel stays null and the views keep their layout defaults.
                M.Toast(getActivity(), getActivity().getString(R.string.ServerError));
            }
        });
    }

    /**
     * The branches are checked in a fixed order: blocked, blocked-request, pending,
     * pending-request, not-friends and finally friends. The first flag that is true wins, so a
     * model with both isBlocked and isFriends true only gets the blocked layout.
     */
    private void updateView() {
        if (mUserModel.isBlocked()) {
            Buttons.setVisibility(View.VISIBLE);
            optionBtn.setVisibility(View.VISIBLE);
            AddFriendProfileBtn.setVisibility(View.GONE);
            FriendProfile.setVisibility(View.VISIBLE);
        } else if (mUserModel.isBlockedRequest()) {
            // In this case the whole panel and the button row are hidden, leaving only the text
            // fields filled below.
            PanelLayout.setVisibility(View.GONE);
            Buttons.setVisibility(View.GONE);
            optionBtn.setVisibility(View.GONE);
        } else {
            // An outgoing and an incoming pending request get the same layout: add button hidden,
            // friend label shown in the dark orange colour.
            if (mUserModel.isPending()) {
                Buttons.setVisibility(View.VISIBLE);
                optionBtn.setVisibility(View.VISIBLE);
                AddFriendProfileBtn.setVisibility(View.GONE);
                FriendProfile.setVisibility(View.VISIBLE);
                FriendProfile.setTextColor(getResources().getColor(R.color.colorOrangeDark));
            } else if (mUserModel.isPendingRequest()) {
                Buttons.setVisibility(View.VISIBLE);
                optionBtn.setVisibility(View.VISIBLE);
                AddFriendProfileBtn.setVisibility(View.GONE);
                FriendProfile.setVisibility(View.VISIBLE);
                FriendProfile.setTextColor(getResources().getColor(R.color.colorOrangeDark));
            } else if (!mUserModel.isFriends()) {
                // For the viewer's own profile only the options and edit buttons are shown; the
                // Buttons row keeps whatever visibility the layout gave it.
                if (mUserModel.isMine()) {
                    AddFriendProfileBtn.setVisibility(View.GONE);
                    FriendProfile.setVisibility(View.GONE);
                    MsgProfileBtn.setVisibility(View.GONE);
                    optionBtn.setVisibility(View.VISIBLE);
                    EditProfileBtn.setVisibility(View.VISIBLE);
                } else {
                    // A stranger's profile shows the add and message buttons and hides the options
                    // menu, since onClick would inflate no menu for this state.
                    Buttons.setVisibility(View.VISIBLE);
                    Buttons.setVisibility(View.VISIBLE);
                    AddFriendProfileBtn.setVisibility(View.VISIBLE);
                    FriendProfile.setVisibility(View.GONE);
                    MsgProfileBtn.setVisibility(View.VISIBLE);
                    optionBtn.setVisibility(View.GONE);
                }
            } else {
                // Friends see the friend label and a message button tinted light green, and the
                // add button is hidden.
                optionBtn.setVisibility(View.VISIBLE);
                AddFriendProfileBtn.setVisibility(View.GONE);
                FriendProfile.setVisibility(View.VISIBLE);
                MsgProfileBtn.setVisibility(View.VISIBLE);
                MsgProfileBtn.setTextColor(getResources().getColor(R.color.colorGreenLight));
            }

        }

        // Each text field is only overwritten when the model has a value, so a null leaves the
        // layout's text in place.
        if (mUserModel.getFullName() != null)
            FullName.setText(mUserModel.getFullName());
        if (mUserModel.getDate() != null)
            Date.setText(mUserModel.getDate());
        if (mUserModel.getUserName() != null)
            UserName.setText(mUserModel.getUserName());
        if (mUserModel.getUserAddress() != null)
            UserAddress.setText(mUserModel.getUserAddress());
        if (mUserModel.getUserJob() != null)
            UserJob.setText(mUserModel.getUserJob());

        // Concatenating with "" turns the count into its string form, so a count of 12 is shown as
        // "12".
        FriendsCounter.setText(mUserModel.getFriendsCounter() + "");
        PostsCounter.setText(mUserModel.getFeedsCounter() + "");
    }

    /**
     * Must run after mView is inflated; it only binds views and sets listeners, so updateView can
     * run any time after it.
     */
    public void initializeView() {

        Buttons = (LinearLayout) mView.findViewById(R.id.Buttons);
        PanelLayout = (LinearLayout) mView.findViewById(R.id.PanelLayout);

        FriendsCounter = (TextView) mView.findViewById(R.id.FriendsCounter);
        Date = (TextView) mView.findViewById(R.id.Date);
        // The posts counter view is bound to the FeedsCounter id in the layout, matching
        // getFeedsCounter in updateView.
        PostsCounter = (TextView) mView.findViewById(R.id.FeedsCounter);

        AddFriendProfileBtn = (TextView) mView.findViewById(R.id.AddFriendProfileBtn);
        FriendProfile = (TextView) mView.findViewById(R.id.FriendProfile);
        MsgProfileBtn = (TextView) mView.findViewById(R.id.MsgProfileBtn);
        EditProfileBtn = (TextView) mView.findViewById(R.id.EditProfileBtn);
        optionBtn = (ImageButton) mView.findViewById(R.id.optionBtn);

        UserAddress = (TextView) mView.findViewById(R.id.userProfileAddress);

        FullName = (TextView) mView.findViewById(R.id.FullName);
        UserName = (TextView) mView.findViewById(R.id.UserName);
        UserJob = (TextView) mView.findViewById(R.id.userProfileJob);

        // Only these four views send clicks here; every other id falls to the default branch of
        // onClick.
        AddFriendProfileBtn.setOnClickListener(this);
        MsgProfileBtn.setOnClickListener(this);
        EditProfileBtn.setOnClickListener(this);
        optionBtn.setOnClickListener(this);

    }

    /**
     * The annotation covers the scene-transition call in the edit-profile branch, which needs API
     * 21.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            // The menu is picked from the same flags as updateView, but isMine is checked first
            // and friendship before the block and pending states. A user who matches none of them
            // gets no menu inflated, and the blocked-request case hides the buttons instead.
            case R.id.optionBtn:
                PopupMenu popup = new PopupMenu(getActivity(), view);
                if (mUserModel.isMine()) { // user is Mine
                    popup.getMenuInflater().inflate(R.menu.holder_profile_options, popup.getMenu());
                } else {
                    if (mUserModel.isFriends()) { // Friends
                        popup.getMenuInflater().inflate(R.menu.profile_options, popup.getMenu());
                    } else if (mUserModel.isBlocked()) {  // Blocked
                        // The blocked, pending and new-request cases also reset a few button
                        // visibilities before inflating the matching menu.
                        optionBtn.setVisibility(View.VISIBLE);
                        AddFriendProfileBtn.setVisibility(View.GONE);
                        FriendProfile.setVisibility(View.VISIBLE);
                        popup.getMenuInflater().inflate(R.menu.unblock_profile_option, popup.getMenu());
                    } else if (mUserModel.isBlockedRequest()) { // I am Blocked
                        Buttons.setVisibility(View.GONE);
                        optionBtn.setVisibility(View.GONE);
                    } else if (mUserModel.isPending()) { // Pending
                        optionBtn.setVisibility(View.VISIBLE);
                        AddFriendProfileBtn.setVisibility(View.GONE);
                        FriendProfile.setVisibility(View.VISIBLE);
                        popup.getMenuInflater().inflate(R.menu.cancel_profile_option, popup.getMenu());
                    } else if (mUserModel.isPendingRequest()) { // New Request
                        optionBtn.setVisibility(View.VISIBLE);
                        AddFriendProfileBtn.setVisibility(View.GONE);
                        FriendProfile.setVisibility(View.VISIBLE);
                        popup.getMenuInflater().inflate(R.menu.new_request_profile_options, popup.getMenu());
                    }
                }
                // One listener serves every menu variant, because each menu item id maps to
                // exactly one request below.
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        // A fresh client is built on each menu click, using the current value of
                        // M.getToken.
                        UsersAPI mUsersAPI = APIService.createService(UsersAPI.class,
                                M.getToken(getActivity()), "https://api.example/Backend/");
                        switch (item.getItemId()) {
                            // Unfriending is not sent at once; it waits for the Yes button of the
                            // confirmation dialog built below.
                            case R.id.UnFriend:
                                // unfriend click

                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // A single listener handles both dialog buttons; only the
                                        // positive button does anything.
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // Yes button clicked
                                                if (mUserModel.isFriends()) {
                                                    // isFriends is checked again when Yes is pressed, so
                                                    // the request is only sent if the loaded model still
                                                    // marks the user as a friend.
                                                    mUsersAPI.UnFriend(userID,
                                                            new Callback<ResponseModel>() {

                                                                @Override
                                                                public void success(
                                                                        ResponseModel updateResponseModel,
                                                                        Response response) {
                                                                    if (!isAdded())
                                                                        return;

                                                                    M.Toast(getActivity(), updateResponseModel.getMessage());
                                                                    // Finishing the activity and then starting it again
                                                                    // with its own intent rebuilds the screen with the
                                                                    // same extras, so the profile is fetched again with
                                                                    // its new relationship state.
                                                                    getActivity().finish();
                                                                    getActivity().startActivity(getActivity().getIntent());
                                                                }

                                                                @Override
                                                                public void failure(RetrofitError error) {
                                                                    if (!isAdded())
                                                                        return;
                                                                    M.Toast(getActivity(), getActivity().getString(R.string.ServerError));
                                                                }
                                                            });
                                                }
                                                break;

                                            case DialogInterface.BUTTON_NEGATIVE:
                                                //No button clicked
                                                break;
                                        }
                                    }
                                };

                                // The dialog is shown right away; the request only runs from its
                                // positive button.
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(getActivity().getString(R.string.Make_sure)).setPositiveButton(getActivity().getString(R.string.Yes), dialogClickListener)
                                        .setNegativeButton(getActivity().getString(R.string.No), dialogClickListener).show();
                                break;
                            case R.id.block:
                                // Blocking is only sent for a friend; in every other state this
                                // item does nothing.
                                if (mUserModel.isFriends()) {
                                    mUsersAPI.BlockRequestFriend(userID,
                                            new Callback<ResponseModel>() {

                                                @Override
                                                public void success(
                                                        ResponseModel responseModel,
                                                        Response response) {
                                                    if (!isAdded())
                                                        return;

                                                    M.Toast(getActivity(), responseModel.getMessage());
                                                    getActivity().finish();
                                                    getActivity().startActivity(getActivity().getIntent());
                                                }

                                                @Override
                                                public void failure(RetrofitError error) {
                                                    if (!isAdded())
                                                        return;
                                                    M.Toast(getActivity(), getActivity().getString(R.string.ServerError));
                                                }
                                            });
                                }
                                // block click

                                break;
                            // Unblocking and cancelling a request are sent without checking any
                            // flag, since each appears only in the menu for its own state.
                            case R.id.UnBlock:
                                // Un Block click
                                mUsersAPI.UnBlockRequestFriend(userID,
                                        new Callback<ResponseModel>() {

                                            @Override
                                            public void success(
                                                    ResponseModel responseModel,
                                                    Response response) {
                                                if (!isAdded())
                                                    return;

                                                M.Toast(getActivity(), responseModel.getMessage());
                                                getActivity().finish();
                                                getActivity().startActivity(getActivity().getIntent());
                                            }

                                            @Override
                                            public void failure(RetrofitError error) {
                                                if (!isAdded())
                                                    return;
                                                M.Toast(getActivity(), getActivity().getString(R.string.ServerError));
                                            }
                                        });
                                break;
                            case R.id.cancel:
                                // Cancel Request Friend click
                                mUsersAPI.cancelRequestFriend(userID,
                                        new Callback<ResponseModel>() {

                                            @Override
                                            public void success(
                                                    ResponseModel responseModel,
                                                    Response response) {
                                                if (!isAdded())
                                                    return;

                                                M.Toast(getActivity(), responseModel.getMessage());
                                                getActivity().finish();
                                                getActivity().startActivity(getActivity().getIntent());
                                            }

                                            @Override
                                            public void failure(RetrofitError error) {
                                                if (!isAdded())
                                                    return;
                                                M.Toast(getActivity(), getActivity().getString(R.string.ServerError));
                                            }
                                        });
                                break;
                            // Accepting and declining are both skipped when the model already
                            // marks the user as a friend.
                            case R.id.AcceptFriend:
                                // Accept Friend click
                                if (!mUserModel.isFriends()) {
                                    mUsersAPI.acceptRequestFriend(userID,
                                            new Callback<ResponseModel>() {

                                                @Override
                                                public void success(
                                                        ResponseModel responseModel,
                                                        Response response) {
                                                    if (!isAdded())
                                                        return;

                                                    M.Toast(getActivity(), responseModel.getMessage());
                                                    getActivity().finish();
                                                    getActivity().startActivity(getActivity().getIntent());
                                                }

                                                @Override
                                                public void failure(RetrofitError error) {
                                                    if (!isAdded())
                                                        return;
                                                    M.Toast(getActivity(), getActivity().getString(R.string.ServerError));
                                                }
                                            });
                                }

                                break;
                            case R.id.DeclineFriend:
                                // Decline Friend click
                                if (!mUserModel.isFriends()) {
                                    mUsersAPI.DeclineRequestFriend(userID,
                                            new Callback<ResponseModel>() {

                                                @Override
                                                public void success(
                                                        ResponseModel responseModel,
                                                        Response response) {
                                                    if (!isAdded())
                                                        return;

                                                    M.Toast(getActivity(), responseModel.getMessage());
                                                    getActivity().finish();
                                                    getActivity().startActivity(getActivity().getIntent());
                                                }

                                                @Override
                                                public void failure(RetrofitError error) {
                                                    if (!isAdded())
                                                        return;
                                                    M.Toast(getActivity(), getActivity().getString(R.string.ServerError));
                                                }
                                            });
                                }

                                break;
                            // Deactivation also goes through a Yes/No dialog, and only Yes calls
                            // DeactivateAccount.
                            case R.id.deactivate:

                                DialogInterface.OnClickListener deactivateClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // Yes button clicked
                                                DeactivateAccount();
                                                break;

                                            case DialogInterface.BUTTON_NEGATIVE:
                                                //No button clicked
                                                break;
                                        }
                                    }
                                };

                                AlertDialog.Builder deactivateBuilder = new AlertDialog.Builder(getActivity());
                                deactivateBuilder.setMessage(getActivity().getString(R.string.deactivateAccountMakeSure)).setPositiveButton(getActivity().getString(R.string.Yes), deactivateClickListener)
                                        .setNegativeButton(getActivity().getString(R.string.No), deactivateClickListener).show();

                                break;
                        }
                        // Returning true marks the click as handled for every item, including ids
                        // that no case matches.
                        return true;
                    }
                });
                // The popup is anchored to the clicked options button and shown even when no menu
                // was inflated.
                popup.show();
                break;
            // Sending a request is skipped when the user is already a friend.
            case R.id.AddFriendProfileBtn:
                // Add Friend click
                if (!mUserModel.isFriends()) {
                    UsersAPI mUsersAPI = APIService.createService(UsersAPI.class,
                            M.getToken(getActivity()), "https://api.example/Backend/");
                    mUsersAPI.sentRequestFriend(userID,
                            new Callback<ResponseModel>() {

                                @Override
                                public void success(
                                        ResponseModel responseModel,
                                        Response response) {
                                    if (!isAdded())
                                        return;

                                    M.Toast(getActivity(), responseModel.getMessage());
                                    // These visibility changes are applied just before the
                                    // activity restarts, and the restarted screen rebuilds the
                                    // buttons from the new fetch.
                                    AddFriendProfileBtn.setVisibility(View.GONE);
                                    FriendProfile.setVisibility(View.VISIBLE);
                                    getActivity().finish();
                                    getActivity().startActivity(getActivity().getIntent());
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    if (!isAdded())
                                        return;

                                    M.Toast(getActivity(), getString(R.string.ServerError));
                                }
                            }
                    );
                }
                break;
            // The screen size picks the messaging screen: a smallest width of 600dp or more, such
            // as 720, opens ConversationsMessagesActivity, while 360 opens MessagingActivity. Both
            // get conversationID 0 and this profile's id as recipientID.
            case R.id.MsgProfileBtn:
                // Msg click
                Configuration config = getResources().getConfiguration();
                if (config.smallestScreenWidthDp >= 600) {
                    mIntent = new Intent(getActivity(), ConversationsMessagesActivity.class);
                    mIntent.putExtra("conversationID", 0);
                    mIntent.putExtra("recipientID", userID);
                    getActivity().startActivity(mIntent);
                } else {
                    mIntent = new Intent(getActivity(), MessagingActivity.class);
                    mIntent.putExtra("conversationID", 0);
                    mIntent.putExtra("recipientID", userID);
                    getActivity().startActivity(mIntent);
                }
                break;

            // When M.isAndroid5() is true the edit screen opens with a scene transition and this
            // activity is finished. Otherwise KitKat (API 19) or newer opens EditProfileActivity,
            // older versions open EditProfileActivityForApiUnder19, and this activity stays on the
            // back stack.
            case R.id.EditProfileBtn:
                // EditProfile click
                if (M.isAndroid5()) {
                    mIntent = new Intent(getActivity(), EditProfileActivity.class);
                    // makeSceneTransitionAnimation needs an Activity, which is why this call goes
                    // through getActivity() and not the fragment's own startActivity.
                    getActivity().startActivity(mIntent, ActivityOptions.makeSceneTransitionAnimation(getActivity()).toBundle());
                    getActivity().finish();
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        mIntent = new Intent(getActivity(), EditProfileActivity.class);
                        startActivity(mIntent);
                    } else {
                        mIntent = new Intent(getActivity(), EditProfileActivityForApiUnder19.class);
                        startActivity(mIntent);
                    }
                }
                break;

            // Clicks from any view other than the four wired in initializeView are ignored.
            default:
                break;
        }
    }

    /**
     * Sends the deactivate request with 0 as its argument. Only on success is the session signed
     * out and, if this screen is still shown, the login screen opened.
     */
    public void DeactivateAccount() {
        // Built like the other clients, from the current value of M.getToken and the same backend
        // base URL.
        UsersAPI mUsersAPI = APIService.createService(UsersAPI.class, M.getToken(getActivity()), "https://api.example/Backend/");
        mUsersAPI.deactivateAccount(0, new Callback<ResponseModel>() {

            @Override
            public void success(ResponseModel responseModel, Response response) {

                // M.SignOut is given the context of mView, so it still runs after the fragment has
                // been detached, before the isAdded check.
                M.SignOut(mView.getContext());
                if (!isAdded())
                    return; // the screen was left meanwhile
                // The current activity is finished before the login screen is started, which
                // leaves no profile screen to return to.
                getActivity().finish();
                mIntent = new Intent(getActivity(), LoginRegisterActivity.class);
                getActivity().startActivity(mIntent);

            }

            @Override
            public void failure(RetrofitError error) {
                if (!isAdded())
                    return;
                // On failure the session is left untouched and only the server-error message is
                // shown.
                M.Toast(getActivity(), getActivity().getString(R.string.ServerError));
            }
        });
    }
}
