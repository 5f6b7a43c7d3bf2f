/*
 * Runs a seven-step sign-up wizard inside one inflated layout, showing one input step at a time
 * and sending the collected values to a registration endpoint. onCreateView inflates the layout,
 * initView looks up every button, step container and input wrapper and routes all their clicks to
 * onClick, and setupProgressBar then tints the spinner. onClick reads and trims all seven inputs
 * on every click, then either validates the current step and moves forward, moves back one step,
 * or sends the register request. The step order is username, email, password, password
 * confirmation, full name, job and address, and the current step is held only by which views are
 * visible, so no other field records it. The network callbacks restore the submit button and
 * spinner and, when the server reports success, open LoginRegisterActivity and finish the host
 * activity.
 */
package com.garderio.socialapp.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.garderio.socialapp.activities.LoginRegisterActivity;
import com.garderio.socialapp.api.APIService;
import com.garderio.socialapp.api.AuthenticationAPI;
import com.garderio.socialapp.app.R;
import com.garderio.socialapp.data.RegisterModel;
import com.garderio.socialapp.helpers.M;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Serves as the click listener for all thirteen buttons registered in initView, so onClick tells
 * them apart only by view id.
 */
public class RegisterFragment extends Fragment implements View.OnClickListener {
    /**
     * Buttons and step containers are public but are assigned only in initView, so they stay null
     * until onCreateView has run. SignUpBtn is the forward action of the address step, which has
     * no Next button of its own.
     */
    public Button SignUpBtn;
    public Button NextBtnUsername;
    public Button NextBtnUserEmail;
    public Button NextBtnUserPassword;
    public Button NextBtnConfirmPassword;
    public Button NextBtnFullName;
    public Button NextBtnUserJob;
    /**
     * Back buttons return to the previous step without validating anything; the username step is
     * first and has no back button.
     */
    public Button PreviewBtnUserEmail;
    public Button PreviewBtnUserPassword;
    public Button PreviewBtnConfirmPassword;
    public Button PreviewBtnFullName;
    public Button PreviewBtnUserJob;
    public Button PreviewBtnUserAddress;
    /**
     * Each step has an outer LinearLayout and an inner TextInputLayout, and onClick switches both
     * together, so a step is on screen only when its container and its wrapper are both VISIBLE.
     */
    public LinearLayout LinearUsername;
    public LinearLayout LinearUserEmail;
    public LinearLayout LinearUserPassword;
    public LinearLayout LinearConfirmPassword;
    public LinearLayout LinearFullName;
    public LinearLayout LinearUserJob;
    public LinearLayout LinearUserAddress;
    /**
     * Root view returned by onCreateView; every findViewById lookup goes through it, so initView
     * and setupProgressBar only work after inflation has set it.
     */
    private View mView;

    /**
     * Input wrappers: onClick reads text from each wrapper's EditText and uses setError and
     * setErrorEnabled on them to show and clear per-step messages.
     */
    private TextInputLayout usernameWrapper;
    private TextInputLayout emailWrapper;
    private TextInputLayout passwordWrapper;
    private TextInputLayout passwordConfirmWrapper;
    private TextInputLayout fullNameWrapper;
    private TextInputLayout jobWrapper;
    private TextInputLayout addressWrapper;
    /**
     * Spinner shown while the register request is running; it swaps places with SignUpBtn when the
     * request starts and again when a callback arrives.
     */
    private ProgressBar mProgress;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself; attaching here as well would add it twice.
        mView = inflater.inflate(R.layout.fragment_register, container, false);
        // initView must follow inflation because it reads mView, and setupProgressBar then fills
        // mProgress, which only the submit branch of onClick uses.
        initView();
        setupProgressBar();
        return mView;
    }

    /**
     * Applies the parsed colour with PorterDuff SRC_IN, so the indeterminate drawable keeps its
     * shape and alpha but takes only that colour.
     */
    public void setupProgressBar() {
        mProgress = (ProgressBar) mView.findViewById(R.id.progress_bar);
        mProgress.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FF5252"), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Binds every view by id and points each button's listener at this fragment. If the layout
     * lacks one of these ids, findViewById returns null and the setOnClickListener calls below
     * throw a NullPointerException.
     */
    private void initView() {
        SignUpBtn = (Button) mView.findViewById(R.id.signUpBtn);
        NextBtnUsername = (Button) mView.findViewById(R.id.NextBtnUsername);
        NextBtnUserEmail = (Button) mView.findViewById(R.id.NextBtnUserEmail);
        // This button's layout id is NextBtnPassword, which is also the label onClick matches for
        // the password step.
        NextBtnUserPassword = (Button) mView.findViewById(R.id.NextBtnPassword);
        NextBtnConfirmPassword = (Button) mView.findViewById(R.id.NextBtnConfirmPassword);
        NextBtnFullName = (Button) mView.findViewById(R.id.NextBtnFullName);
        NextBtnUserJob = (Button) mView.findViewById(R.id.NextBtnUserJob);

        PreviewBtnUserEmail = (Button) mView.findViewById(R.id.PreviewBtnUserEmail);
        PreviewBtnUserPassword = (Button) mView.findViewById(R.id.PreviewBtnUserPassword);
        PreviewBtnConfirmPassword = (Button) mView.findViewById(R.id.PreviewBtnConfirmPassword);
        PreviewBtnFullName = (Button) mView.findViewById(R.id.PreviewBtnFullName);
        PreviewBtnUserJob = (Button) mView.findViewById(R.id.PreviewBtnUserJob);
        PreviewBtnUserAddress = (Button) mView.findViewById(R.id.PreviewBtnUserAddress);

        LinearUsername = (LinearLayout) mView.findViewById(R.id.linearUserName);
        LinearUserEmail = (LinearLayout) mView.findViewById(R.id.linearEmail);
        LinearUserPassword = (LinearLayout) mView.findViewById(R.id.linearPasswordWrapper);
        LinearConfirmPassword = (LinearLayout) mView.findViewById(R.id.linearPasswordConfirmWrapper);
        LinearFullName = (LinearLayout) mView.findViewById(R.id.linearFullNameWrapper);
        LinearUserJob = (LinearLayout) mView.findViewById(R.id.linearUserJobWrapper);
        LinearUserAddress = (LinearLayout) mView.findViewById(R.id.linearAddressWrapper);

        usernameWrapper = (TextInputLayout) mView.findViewById(R.id.usernameWrapper);
        emailWrapper = (TextInputLayout) mView.findViewById(R.id.EmailWrapper);
        passwordWrapper = (TextInputLayout) mView.findViewById(R.id.passwordWrapper);
        passwordConfirmWrapper = (TextInputLayout) mView.findViewById(R.id.passwordConfirmWrapper);
        fullNameWrapper = (TextInputLayout) mView.findViewById(R.id.FullNameWrapper);
        jobWrapper = (TextInputLayout) mView.findViewById(R.id.UserJobWrapper);
        addressWrapper = (TextInputLayout) mView.findViewById(R.id.addressWrapper);

        // Registering this one listener on all buttons is what makes onClick the single dispatcher
        // for the whole wizard.
        SignUpBtn.setOnClickListener(this);
        NextBtnUsername.setOnClickListener(this);
        NextBtnUserEmail.setOnClickListener(this);
        NextBtnUserPassword.setOnClickListener(this);
        NextBtnConfirmPassword.setOnClickListener(this);
        NextBtnFullName.setOnClickListener(this);
        NextBtnUserJob.setOnClickListener(this);

        PreviewBtnUserEmail.setOnClickListener(this);
        PreviewBtnUserPassword.setOnClickListener(this);
        PreviewBtnConfirmPassword.setOnClickListener(this);
        PreviewBtnFullName.setOnClickListener(this);
        PreviewBtnUserJob.setOnClickListener(this);
        PreviewBtnUserAddress.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        // All seven fields are read and trimmed on every click, even back clicks that ignore them,
        // so checked and sent values never keep leading or trailing whitespace: a password typed
        // as "abc12 " is handled as "abc12".
        String userName = usernameWrapper.getEditText().getText().toString().trim();
        String userEmail = emailWrapper.getEditText().getText().toString().trim();
        String userPassword = passwordWrapper.getEditText().getText().toString().trim();
        String userPasswordConfirm = passwordConfirmWrapper.getEditText().getText().toString().trim();
        String fullName = fullNameWrapper.getEditText().getText().toString().trim();
        String userJob = jobWrapper.getEditText().getText().toString().trim();
        String userAddress = addressWrapper.getEditText().getText().toString().trim();
        // Each Next case checks only its own field. On failure it sets the wrapper error and the
        // user stays on that step; on success it clears the error and shows the next step's
        // container, wrapper and buttons.
        switch (view.getId()) {
            case R.id.NextBtnUsername:
                // Usernames of four characters or fewer are rejected: "anna" (length 4) fails,
                // while "anna1" (length 5) moves on to the email step.
                if (userName.length() <= 4) {
                    // A failed check hides the later steps' containers, wrappers and SignUpBtn but
                    // leaves the username step untouched, so the error shows under the field being
                    // edited.
                    usernameWrapper.setError(getString(R.string.username_is_short));
                    LinearUserEmail.setVisibility(View.GONE);
                    LinearUserPassword.setVisibility(View.GONE);
                    LinearConfirmPassword.setVisibility(View.GONE);
                    LinearFullName.setVisibility(View.GONE);
                    LinearUserJob.setVisibility(View.GONE);
                    LinearUserAddress.setVisibility(View.GONE);

                    emailWrapper.setVisibility(View.GONE);
                    passwordWrapper.setVisibility(View.GONE);
                    passwordConfirmWrapper.setVisibility(View.GONE);
                    fullNameWrapper.setVisibility(View.GONE);
                    jobWrapper.setVisibility(View.GONE);
                    addressWrapper.setVisibility(View.GONE);
                    SignUpBtn.setVisibility(View.GONE);
                } else {
                    // Success branches set all seven containers and all seven wrappers explicitly,
                    // so the resulting screen does not depend on which views were showing before.
                    LinearUsername.setVisibility(View.GONE);
                    LinearUserEmail.setVisibility(View.VISIBLE);
                    LinearUserPassword.setVisibility(View.GONE);
                    LinearConfirmPassword.setVisibility(View.GONE);
                    LinearFullName.setVisibility(View.GONE);
                    LinearUserJob.setVisibility(View.GONE);
                    LinearUserAddress.setVisibility(View.GONE);

                    usernameWrapper.setVisibility(View.GONE);
                    emailWrapper.setVisibility(View.VISIBLE);
                    passwordWrapper.setVisibility(View.GONE);
                    passwordConfirmWrapper.setVisibility(View.GONE);
                    fullNameWrapper.setVisibility(View.GONE);
                    jobWrapper.setVisibility(View.GONE);
                    addressWrapper.setVisibility(View.GONE);
                    // The username Next button is hidden and the email step's Next and back
                    // buttons are shown in its place.
                    NextBtnUsername.setVisibility(View.GONE);
                    NextBtnUserEmail.setVisibility(View.VISIBLE);
                    PreviewBtnUserEmail.setVisibility(View.VISIBLE);
                    // Clears the error left by an earlier rejected attempt, so coming back to this
                    // step later shows no stale message.
                    usernameWrapper.setErrorEnabled(false);
                }
                break;
            case R.id.NextBtnUserEmail:
                if (userEmail.length() <= 10) {
                    emailWrapper.setError(getString(R.string.invalid_email));
                    LinearUserPassword.setVisibility(View.GONE);
                    LinearConfirmPassword.setVisibility(View.GONE);
                    LinearFullName.setVisibility(View.GONE);
                    LinearUserJob.setVisibility(View.GONE);
                    LinearUserAddress.setVisibility(View.GONE);

                    passwordWrapper.setVisibility(View.GONE);
                    passwordConfirmWrapper.setVisibility(View.GONE);
                    fullNameWrapper.setVisibility(View.GONE);
                    jobWrapper.setVisibility(View.GONE);
                    addressWrapper.setVisibility(View.GONE);
                    SignUpBtn.setVisibility(View.GONE);
                    // Keeps the email step's back button on screen after a failed check, so the
                    // user can still return to the username step.
                    PreviewBtnUserEmail.setVisibility(View.VISIBLE);
                } else {
                    LinearUsername.setVisibility(View.GONE);
                    LinearUserEmail.setVisibility(View.GONE);
                    LinearUserPassword.setVisibility(View.VISIBLE);
                    LinearConfirmPassword.setVisibility(View.GONE);
                    LinearFullName.setVisibility(View.GONE);
                    LinearUserJob.setVisibility(View.GONE);
                    LinearUserAddress.setVisibility(View.GONE);

                    usernameWrapper.setVisibility(View.GONE);
                    emailWrapper.setVisibility(View.GONE);
                    passwordWrapper.setVisibility(View.VISIBLE);
                    passwordConfirmWrapper.setVisibility(View.GONE);
                    fullNameWrapper.setVisibility(View.GONE);
                    jobWrapper.setVisibility(View.GONE);
                    addressWrapper.setVisibility(View.GONE);
                    NextBtnUsername.setVisibility(View.GONE);
                    NextBtnUserEmail.setVisibility(View.GONE);
                    // Shows the password step's forward button, whose click arrives in the
                    // NextBtnPassword case below.
                    NextBtnUserPassword.setVisibility(View.VISIBLE);

                    PreviewBtnUserEmail.setVisibility(View.GONE);
                    PreviewBtnUserPassword.setVisibility(View.VISIBLE);
                    emailWrapper.setErrorEnabled(false);

                }
                break;
            case R.id.NextBtnPassword:
                // Passwords need at least six characters after trimming: "abc12" (5) is rejected
                // and "abc123" (6) passes.
                if (userPassword.length() <= 5) {
                    passwordWrapper.setError(getString(R.string.password_is_short));
                    LinearUsername.setVisibility(View.GONE);
                    LinearConfirmPassword.setVisibility(View.GONE);
                    LinearFullName.setVisibility(View.GONE);
                    LinearUserJob.setVisibility(View.GONE);
                    LinearUserAddress.setVisibility(View.GONE);

                    usernameWrapper.setVisibility(View.GONE);
                    passwordConfirmWrapper.setVisibility(View.GONE);
                    fullNameWrapper.setVisibility(View.GONE);
                    jobWrapper.setVisibility(View.GONE);
                    addressWrapper.setVisibility(View.GONE);
                    SignUpBtn.setVisibility(View.GONE);
                    // The back button stays visible after a failed password check, so the email
                    // step can still be reached.
                    PreviewBtnUserPassword.setVisibility(View.VISIBLE);
                } else {
                    LinearUsername.setVisibility(View.GONE);
                    LinearUserEmail.setVisibility(View.GONE);
                    LinearUserPassword.setVisibility(View.GONE);
                    LinearConfirmPassword.setVisibility(View.VISIBLE);
                    LinearFullName.setVisibility(View.GONE);
                    LinearUserJob.setVisibility(View.GONE);
                    LinearUserAddress.setVisibility(View.GONE);
                    usernameWrapper.setVisibility(View.GONE);
                    emailWrapper.setVisibility(View.GONE);
                    passwordWrapper.setVisibility(View.GONE);
                    passwordConfirmWrapper.setVisibility(View.VISIBLE);
                    fullNameWrapper.setVisibility(View.GONE);
                    jobWrapper.setVisibility(View.GONE);
                    addressWrapper.setVisibility(View.GONE);
                    NextBtnUsername.setVisibility(View.GONE);
                    NextBtnUserEmail.setVisibility(View.GONE);
                    NextBtnUserPassword.setVisibility(View.GONE);
                    NextBtnConfirmPassword.setVisibility(View.VISIBLE);
                    PreviewBtnUserPassword.setVisibility(View.GONE);
                    PreviewBtnConfirmPassword.setVisibility(View.VISIBLE);
                    passwordWrapper.setErrorEnabled(false);
                }
                break;
            case R.id.NextBtnConfirmPassword:
                // The confirmation must equal the trimmed password exactly, case included, so
                // "Secret1" against "secret1" fails. The confirmation is used only for this
                // comparison and is not sent to the server.
                if (!userPassword.equals(userPasswordConfirm)) {
                    passwordConfirmWrapper.setError(getString(R.string.Passwords_does_not_much));
                    LinearUserEmail.setVisibility(View.GONE);
                    LinearUsername.setVisibility(View.GONE);
                    LinearUserPassword.setVisibility(View.GONE);
                    LinearFullName.setVisibility(View.GONE);
                    LinearUserJob.setVisibility(View.GONE);
                    LinearUserAddress.setVisibility(View.GONE);

                    emailWrapper.setVisibility(View.GONE);
                    usernameWrapper.setVisibility(View.GONE);
                    passwordWrapper.setVisibility(View.GONE);
                    fullNameWrapper.setVisibility(View.GONE);
                    jobWrapper.setVisibility(View.GONE);
                    addressWrapper.setVisibility(View.GONE);
                    SignUpBtn.setVisibility(View.GONE);
                    PreviewBtnConfirmPassword.setVisibility(View.VISIBLE);
                } else {
                    LinearUsername.setVisibility(View.GONE);
                    LinearUserEmail.setVisibility(View.GONE);
                    LinearUserPassword.setVisibility(View.GONE);
                    LinearConfirmPassword.setVisibility(View.GONE);
                    LinearFullName.setVisibility(View.VISIBLE);
                    LinearUserJob.setVisibility(View.GONE);
                    LinearUserAddress.setVisibility(View.GONE);

                    usernameWrapper.setVisibility(View.GONE);
                    emailWrapper.setVisibility(View.GONE);
                    passwordWrapper.setVisibility(View.GONE);
                    passwordConfirmWrapper.setVisibility(View.GONE);
                    fullNameWrapper.setVisibility(View.VISIBLE);
                    jobWrapper.setVisibility(View.GONE);
                    addressWrapper.setVisibility(View.GONE);
                    NextBtnUsername.setVisibility(View.GONE);
                    NextBtnUserEmail.setVisibility(View.GONE);
                    NextBtnUserPassword.setVisibility(View.GONE);
                    NextBtnConfirmPassword.setVisibility(View.GONE);
                    NextBtnFullName.setVisibility(View.VISIBLE);
                    PreviewBtnConfirmPassword.setVisibility(View.GONE);
                    PreviewBtnFullName.setVisibility(View.VISIBLE);

                    // Clears the mismatch message so it is gone if the user later comes back to
                    // the confirmation step.
                    passwordConfirmWrapper.setErrorEnabled(false);
                }
                break;
            case R.id.NextBtnFullName:
                // Full name, job and address only need to be non-empty after trimming, so a value
                // made only of spaces, such as "   ", trims to "" and is rejected.
                if (fullName.length() == 0) {
                    fullNameWrapper.setError(getString(R.string.fullname_is_short));
                    LinearUserEmail.setVisibility(View.GONE);
                    LinearConfirmPassword.setVisibility(View.GONE);
                    LinearUsername.setVisibility(View.GONE);
                    LinearUserJob.setVisibility(View.GONE);
                    LinearUserAddress.setVisibility(View.GONE);

                    emailWrapper.setVisibility(View.GONE);
                    passwordConfirmWrapper.setVisibility(View.GONE);
                    usernameWrapper.setVisibility(View.GONE);
                    jobWrapper.setVisibility(View.GONE);
                    addressWrapper.setVisibility(View.GONE);
                    SignUpBtn.setVisibility(View.GONE);
                    PreviewBtnFullName.setVisibility(View.VISIBLE);
                } else {
                    LinearUsername.setVisibility(View.GONE);
                    LinearUserEmail.setVisibility(View.GONE);
                    LinearUserPassword.setVisibility(View.GONE);
                    LinearConfirmPassword.setVisibility(View.GONE);
                    LinearFullName.setVisibility(View.GONE);
                    LinearUserJob.setVisibility(View.VISIBLE);
                    LinearUserAddress.setVisibility(View.GONE);
                    usernameWrapper.setVisibility(View.GONE);
                    emailWrapper.setVisibility(View.GONE);
                    passwordWrapper.setVisibility(View.GONE);
                    passwordConfirmWrapper.setVisibility(View.GONE);
                    fullNameWrapper.setVisibility(View.GONE);
                    jobWrapper.setVisibility(View.VISIBLE);
                    addressWrapper.setVisibility(View.GONE);
                    NextBtnUsername.setVisibility(View.GONE);
                    NextBtnUserEmail.setVisibility(View.GONE);
                    NextBtnUserPassword.setVisibility(View.GONE);
                    NextBtnConfirmPassword.setVisibility(View.GONE);
                    NextBtnFullName.setVisibility(View.GONE);
                    NextBtnUserJob.setVisibility(View.VISIBLE);
                    PreviewBtnFullName.setVisibility(View.GONE);
                    PreviewBtnUserJob.setVisibility(View.VISIBLE);

                    fullNameWrapper.setErrorEnabled(false);
                }
                break;
            case R.id.NextBtnUserJob:
                // Same non-empty rule as the full name step; on failure the job step's back button
                // stays visible.
                if (userJob.length() == 0) {
                    jobWrapper.setError(getString(R.string.enter_a_job));
                    LinearUserEmail.setVisibility(View.GONE);
                    LinearUserPassword.setVisibility(View.GONE);
                    LinearConfirmPassword.setVisibility(View.GONE);
                    LinearFullName.setVisibility(View.GONE);
                    LinearUsername.setVisibility(View.GONE);
                    LinearUserAddress.setVisibility(View.GONE);

                    emailWrapper.setVisibility(View.GONE);
                    passwordWrapper.setVisibility(View.GONE);
                    passwordConfirmWrapper.setVisibility(View.GONE);
                    fullNameWrapper.setVisibility(View.GONE);
                    usernameWrapper.setVisibility(View.GONE);
                    addressWrapper.setVisibility(View.GONE);
                    SignUpBtn.setVisibility(View.GONE);
                    PreviewBtnUserJob.setVisibility(View.VISIBLE);
                } else {
                    LinearUsername.setVisibility(View.GONE);
                    LinearUserEmail.setVisibility(View.GONE);
                    LinearUserPassword.setVisibility(View.GONE);
                    LinearConfirmPassword.setVisibility(View.GONE);
                    LinearFullName.setVisibility(View.GONE);
                    LinearUserJob.setVisibility(View.GONE);
                    LinearUserAddress.setVisibility(View.VISIBLE);
                    usernameWrapper.setVisibility(View.GONE);
                    emailWrapper.setVisibility(View.GONE);
                    passwordWrapper.setVisibility(View.GONE);
                    passwordConfirmWrapper.setVisibility(View.GONE);
                    fullNameWrapper.setVisibility(View.GONE);
                    jobWrapper.setVisibility(View.GONE);
                    addressWrapper.setVisibility(View.VISIBLE);
                    NextBtnUsername.setVisibility(View.GONE);
                    NextBtnUserEmail.setVisibility(View.GONE);
                    NextBtnUserPassword.setVisibility(View.GONE);
                    NextBtnConfirmPassword.setVisibility(View.GONE);
                    NextBtnFullName.setVisibility(View.GONE);
                    NextBtnUserJob.setVisibility(View.GONE);
                    // The address step has no Next button; SignUpBtn appears as its forward action
                    // and its click is handled by the submit case.
                    SignUpBtn.setVisibility(View.VISIBLE);

                    PreviewBtnUserJob.setVisibility(View.GONE);
                    PreviewBtnUserAddress.setVisibility(View.VISIBLE);
                    jobWrapper.setErrorEnabled(false);
                }
                break;
            case R.id.signUpBtn:
                // Address is the only field checked at submit time. Every earlier field was
                // checked when its own Next button advanced, and values in hidden steps stay in
                // their EditTexts because steps are only hidden, never cleared.
                if (userAddress.length() == 0) {
                    addressWrapper.setError(getString(R.string.enter_an_address));
                    LinearUserEmail.setVisibility(View.GONE);
                    LinearUserPassword.setVisibility(View.GONE);
                    LinearConfirmPassword.setVisibility(View.GONE);
                    LinearFullName.setVisibility(View.GONE);
                    LinearUserJob.setVisibility(View.GONE);
                    LinearUsername.setVisibility(View.GONE);

                    emailWrapper.setVisibility(View.GONE);
                    passwordWrapper.setVisibility(View.GONE);
                    passwordConfirmWrapper.setVisibility(View.GONE);
                    fullNameWrapper.setVisibility(View.GONE);
                    jobWrapper.setVisibility(View.GONE);
                    usernameWrapper.setVisibility(View.GONE);
                } else {
                    // The spinner is shown and SignUpBtn hidden before the request, so the button
                    // cannot be pressed again until one of the callbacks puts it back.
                    mProgress.setVisibility(View.VISIBLE);
                    SignUpBtn.setVisibility(View.GONE);
                    // An AuthenticationAPI service is obtained from APIService.createService with
                    // the backend base address each time this branch runs.
                    AuthenticationAPI mAuthenticationAPI = APIService.createService(AuthenticationAPI.class, "https://backend-host.example/Backend/");
                    // The six values are passed in this order: username, email, password, full
                    // name, job, address. The call returns at once, and its outcome arrives later
                    // in one of the two callback methods below.
                    mAuthenticationAPI.register(userName, userEmail, userPassword, fullName, userJob, userAddress, new Callback<RegisterModel>() {
                        @Override
                        public void success(RegisterModel registerModel, Response response) {
                            // While the fragment is not attached, getActivity() can be null and
                            // getString throws, so the callback stops before touching either of
                            // them.
                            if (!isAdded())
                                return; // the screen was turned or left meanwhile
                            // isDone decides the outcome. When true, the server's message goes to
                            // M.Toast, LoginRegisterActivity is started and the host activity is
                            // finished. When false, only the message is passed and the user stays
                            // on the address step.
                            if (registerModel.isDone()) {
                                M.Toast(getActivity(), registerModel.getMessage());
                                startActivity(new Intent(getActivity(), LoginRegisterActivity.class));
                                getActivity().finish();
                            } else {
                                M.Toast(getActivity(), registerModel.getMessage());
                            }
                            // Runs for both results, so after a rejected registration the submit
                            // button is back and the user can change data and send again.
                            mProgress.setVisibility(View.GONE);
                            SignUpBtn.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            if (!isAdded())
                                return;
                            mProgress.setVisibility(View.GONE);
                            SignUpBtn.setVisibility(View.VISIBLE);
                            // Passes the generic ServerError string to M.Toast, not any detail
                            // taken from error.
                            M.Toast(getActivity(), getString(R.string.ServerError));

                        }
                    });
                }
                break;
            // Back cases skip validation and leave errors as they are. They hide the current step
            // and show the previous step's container, wrapper, Next button and, where that step
            // has one, its back button, so text already typed is kept.
            case R.id.PreviewBtnUserEmail:
                LinearUsername.setVisibility(View.VISIBLE);
                LinearUserEmail.setVisibility(View.GONE);
                LinearUserPassword.setVisibility(View.GONE);
                LinearConfirmPassword.setVisibility(View.GONE);
                LinearFullName.setVisibility(View.GONE);
                LinearUserJob.setVisibility(View.GONE);
                LinearUserAddress.setVisibility(View.GONE);

                usernameWrapper.setVisibility(View.VISIBLE);
                emailWrapper.setVisibility(View.GONE);
                passwordWrapper.setVisibility(View.GONE);
                passwordConfirmWrapper.setVisibility(View.GONE);
                fullNameWrapper.setVisibility(View.GONE);
                jobWrapper.setVisibility(View.GONE);
                addressWrapper.setVisibility(View.GONE);

                PreviewBtnUserEmail.setVisibility(View.GONE);
                NextBtnUserEmail.setVisibility(View.GONE);
                // The username step has no back button, so only its Next button is restored here.
                NextBtnUsername.setVisibility(View.VISIBLE);
                break;

            // Back cases are matched by id alone, so their order in the switch, which differs from
            // the step order, has no effect.
            case R.id.PreviewBtnConfirmPassword:
                LinearUsername.setVisibility(View.GONE);
                LinearUserEmail.setVisibility(View.GONE);
                LinearUserPassword.setVisibility(View.VISIBLE);
                LinearConfirmPassword.setVisibility(View.GONE);
                LinearFullName.setVisibility(View.GONE);
                LinearUserJob.setVisibility(View.GONE);
                LinearUserAddress.setVisibility(View.GONE);

                usernameWrapper.setVisibility(View.GONE);
                emailWrapper.setVisibility(View.GONE);
                passwordWrapper.setVisibility(View.VISIBLE);
                passwordConfirmWrapper.setVisibility(View.GONE);
                fullNameWrapper.setVisibility(View.GONE);
                jobWrapper.setVisibility(View.GONE);
                addressWrapper.setVisibility(View.GONE);

                PreviewBtnConfirmPassword.setVisibility(View.GONE);
                NextBtnConfirmPassword.setVisibility(View.GONE);
                PreviewBtnUserPassword.setVisibility(View.VISIBLE);
                // Returning to the password step shows its Next button again, so moving forward
                // re-runs the six-character check on any edited password.
                NextBtnUserPassword.setVisibility(View.VISIBLE);
                break;
            case R.id.PreviewBtnUserPassword:
                LinearUsername.setVisibility(View.GONE);
                LinearUserEmail.setVisibility(View.VISIBLE);
                LinearUserPassword.setVisibility(View.GONE);
                LinearConfirmPassword.setVisibility(View.GONE);
                LinearFullName.setVisibility(View.GONE);
                LinearUserJob.setVisibility(View.GONE);
                LinearUserAddress.setVisibility(View.GONE);

                usernameWrapper.setVisibility(View.GONE);
                emailWrapper.setVisibility(View.VISIBLE);
                passwordWrapper.setVisibility(View.GONE);
                passwordConfirmWrapper.setVisibility(View.GONE);
                fullNameWrapper.setVisibility(View.GONE);
                jobWrapper.setVisibility(View.GONE);
                addressWrapper.setVisibility(View.GONE);

                PreviewBtnUserPassword.setVisibility(View.GONE);
                NextBtnUserPassword.setVisibility(View.GONE);

                // Returning to the email step restores both its buttons, so moving forward again
                // re-runs the length check.
                PreviewBtnUserEmail.setVisibility(View.VISIBLE);
                NextBtnUserEmail.setVisibility(View.VISIBLE);
                break;
            case R.id.PreviewBtnFullName:
                LinearUsername.setVisibility(View.GONE);
                LinearUserEmail.setVisibility(View.GONE);
                LinearUserPassword.setVisibility(View.GONE);
                LinearConfirmPassword.setVisibility(View.VISIBLE);
                LinearFullName.setVisibility(View.GONE);
                LinearUserJob.setVisibility(View.GONE);
                LinearUserAddress.setVisibility(View.GONE);

                usernameWrapper.setVisibility(View.GONE);
                emailWrapper.setVisibility(View.GONE);
                passwordWrapper.setVisibility(View.GONE);
                passwordConfirmWrapper.setVisibility(View.VISIBLE);
                fullNameWrapper.setVisibility(View.GONE);
                jobWrapper.setVisibility(View.GONE);
                addressWrapper.setVisibility(View.GONE);

                PreviewBtnFullName.setVisibility(View.GONE);
                NextBtnFullName.setVisibility(View.GONE);
                // Going back from the full name step restores the confirmation step's buttons;
                // moving forward again repeats the match check.
                PreviewBtnConfirmPassword.setVisibility(View.VISIBLE);
                NextBtnConfirmPassword.setVisibility(View.VISIBLE);
                break;
            case R.id.PreviewBtnUserJob:
                LinearUsername.setVisibility(View.GONE);
                LinearUserEmail.setVisibility(View.GONE);
                LinearUserPassword.setVisibility(View.GONE);
                LinearConfirmPassword.setVisibility(View.GONE);
                LinearFullName.setVisibility(View.VISIBLE);
                LinearUserJob.setVisibility(View.GONE);
                LinearUserAddress.setVisibility(View.GONE);

                usernameWrapper.setVisibility(View.GONE);
                emailWrapper.setVisibility(View.GONE);
                passwordWrapper.setVisibility(View.GONE);
                passwordConfirmWrapper.setVisibility(View.GONE);
                fullNameWrapper.setVisibility(View.VISIBLE);
                jobWrapper.setVisibility(View.GONE);
                addressWrapper.setVisibility(View.GONE);

                PreviewBtnUserJob.setVisibility(View.GONE);
                NextBtnUserJob.setVisibility(View.GONE);
                // Going back from the job step restores the full name step's Next and back
                // buttons.
                PreviewBtnFullName.setVisibility(View.VISIBLE);
                NextBtnFullName.setVisibility(View.VISIBLE);
                break;
            // Leaving the address step hides SignUpBtn and restores the job step's buttons, so the
            // job check must pass again before a submit is possible.
            case R.id.PreviewBtnUserAddress:
                LinearUsername.setVisibility(View.GONE);
                LinearUserEmail.setVisibility(View.GONE);
                LinearUserPassword.setVisibility(View.GONE);
                LinearConfirmPassword.setVisibility(View.GONE);
                LinearFullName.setVisibility(View.GONE);
                LinearUserJob.setVisibility(View.VISIBLE);
                LinearUserAddress.setVisibility(View.GONE);

                usernameWrapper.setVisibility(View.GONE);
                emailWrapper.setVisibility(View.GONE);
                passwordWrapper.setVisibility(View.GONE);
                passwordConfirmWrapper.setVisibility(View.GONE);
                fullNameWrapper.setVisibility(View.GONE);
                jobWrapper.setVisibility(View.VISIBLE);
                addressWrapper.setVisibility(View.GONE);

                PreviewBtnUserAddress.setVisibility(View.GONE);
                SignUpBtn.setVisibility(View.GONE);
                PreviewBtnUserJob.setVisibility(View.VISIBLE);
                NextBtnUserJob.setVisibility(View.VISIBLE);
                break;
        }

    }
}
