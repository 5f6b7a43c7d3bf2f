/*
 * Feedback form where the user gives the app a star rating and writes a comment. On creation it
 * asks the server for the profile of the stored user id and puts the returned user name into the
 * name field, hiding the submit button while that request runs. Submitting reads the name, comment
 * and rating, rejects short comments locally, and otherwise sends all three, then clears the
 * comment on success. Around each request the progress spinner and the submit button swap
 * visibility, so one is shown while the other is hidden.
 */
package com.garderio.socialapp.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RatingBar;

import com.garderio.socialapp.api.APIService;
import com.garderio.socialapp.api.UsersAPI;
import com.garderio.socialapp.app.R;
import com.garderio.socialapp.data.LoginModel;
import com.garderio.socialapp.data.UsersItem;
import com.garderio.socialapp.helpers.M;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FeedBackFragment extends Fragment implements View.OnClickListener{
    private  ProgressBar mProgress;
    private TextInputLayout UserNameWrapper,CommentWrapper;
    private Button submitBtn;
    private RatingBar ratingBar;
    public View mView;
    /**
     * Filled from the form each time submit is pressed, right before they are sent.
     */
    private String UserName,Message,RatingValue;
    public FeedBackFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_feed_back, container, false);
        // Views are looked up before getUser, which toggles both submitBtn and mProgress.
        initializeView();
        setupProgressBar();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_feed_back);
        getUser();
        return mView;
    }

    public void setupProgressBar() {
        mProgress = mView.findViewById(R.id.progress_bar);
        mProgress.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FF5252"), android.graphics.PorterDuff.Mode.SRC_IN);
    }

    public void initializeView(){
        ratingBar = mView.findViewById(R.id.ratingBar);
        submitBtn = mView.findViewById(R.id.submitBtn);
        // Visible by default; getUser hides it again until the profile request finishes.
        submitBtn.setVisibility(View.VISIBLE);
        UserNameWrapper = mView.findViewById(R.id.UserNameWrapper);
        CommentWrapper = mView.findViewById(R.id.CommentWrapper);
        submitBtn.setOnClickListener(this);
    }

    private void getUser(){
        mProgress.setVisibility(View.VISIBLE);
        // Hidden so the form cannot be submitted before the name field has been filled from the
        // profile.
        submitBtn.setVisibility(View.GONE);
        UsersAPI mUsersAPI = APIService.createService(UsersAPI.class,M.getToken(getActivity()),"https://api-host.example/Backend/");
        // Looks up the profile by the locally stored id; on success the returned user name is
        // written into the name field.
        mUsersAPI.getUserInfo(M.getID(getActivity()),new Callback<UsersItem>() {
            @Override
            public void success(UsersItem usersItem, Response response) {
                mProgress.setVisibility(View.GONE);
                submitBtn.setVisibility(View.VISIBLE);
                UserNameWrapper.getEditText().setText(usersItem.getUserName());
            }

            @Override
            public void failure(RetrofitError error) {
                // Once the fragment is detached there is no host for getActivity or getString, so
                // the callback returns before touching them.
                if (!isAdded())
                    return;
                mProgress.setVisibility(View.GONE);
                submitBtn.setVisibility(View.VISIBLE);
                M.Toast(getActivity(),getString(R.string.ServerError));
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.submitBtn:
                UserName = UserNameWrapper.getEditText().getText().toString().trim();
                Message = CommentWrapper.getEditText().getText().toString().trim();
                // getRating returns a float, so the rating is sent as text such as "3.5".
                RatingValue = String.valueOf(ratingBar.getRating());
                // The trimmed comment must be longer than five characters: "hello" (5) shows the
                // error and "hello!" (6) is sent.
                if (Message.length() <= 5){
                    CommentWrapper.setError(getActivity().getString(R.string.message_is_short));
                }else {
                    mProgress.setVisibility(View.VISIBLE);
                    submitBtn.setVisibility(View.GONE);
                    UsersAPI mUsersAPI = APIService.createService(UsersAPI.class,M.getToken(getActivity()),"https://api-host.example/Backend/");
                    mUsersAPI.setRating(UserName,RatingValue,Message,new Callback<LoginModel>() {
                        @Override
                        public void success(LoginModel loginModel, Response response) {
                            // The toast shows the message text that the server returned in the
                            // response body.
                            M.Toast(getActivity(),loginModel.getMessage());
                            mProgress.setVisibility(View.GONE);
                            submitBtn.setVisibility(View.VISIBLE);
                            // Only the comment is cleared; the name and rating stay for another
                            // submission.
                            CommentWrapper.getEditText().setText("");
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            if (!isAdded())
                                return;
                            mProgress.setVisibility(View.GONE);
                            submitBtn.setVisibility(View.VISIBLE);
                            M.Toast(getActivity(),getString(R.string.ServerError));
                        }
                    });
                }
                break;
        }
    }
}
