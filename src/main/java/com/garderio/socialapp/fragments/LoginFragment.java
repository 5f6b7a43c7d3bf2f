/*
 * Shows the sign-in form, or opens MainActivity at once when M.getToken returns a value, and also
 * offers a password reset dialog. onCreateView inflates the layout first, because initView and
 * setupProgressBar look their views up in mView. A sign-in tap checks the trimmed fields, swaps
 * the button for the progress bar and sends both values through AuthenticationAPI. The reply
 * arrives later on a callback: it either hands the token and user ID to M and replaces this screen
 * with MainActivity, or restores the button and shows a toast. The reset dialog sends the typed
 * email through UsersAPI and reports the reply through M.T on the tapped view.
 */
package com.garderio.socialapp.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.garderio.socialapp.activities.MainActivity;
import com.garderio.socialapp.api.APIService;
import com.garderio.socialapp.api.AuthenticationAPI;
import com.garderio.socialapp.api.UsersAPI;
import com.garderio.socialapp.app.R;
import com.garderio.socialapp.data.LoginModel;
import com.garderio.socialapp.data.ResponseModel;
import com.garderio.socialapp.helpers.M;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginFragment extends Fragment implements View.OnClickListener {

    private TextInputLayout usernameWrapper, passwordWrapper;
    private Button signInBtn;
    private ProgressBar mProgress;
    private View mView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Skip the login screen if the user is already signed in
        if (M.getToken(getActivity()) != null) {
            // Any non-null token counts as signed in. The fragment still inflates and returns its
            // layout after finish() has been requested.
            Intent mIntent = new Intent(getActivity(), MainActivity.class);
            startActivity(mIntent);
            getActivity().finish();
        }

        mView = inflater.inflate(R.layout.fragment_login, container, false);

        initView();
        setupProgressBar();
        return mView;
    }

    public void setupProgressBar() {
        mProgress = (ProgressBar) mView.findViewById(R.id.progress_bar);
        // SRC_IN keeps the spinner's shape but paints it in the given colour. mProgress must be
        // assigned here before any sign-in tap, because onClick toggles its visibility.
        mProgress.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FF5252"), PorterDuff.Mode.SRC_IN);
    }

    private void initView() {
        signInBtn = (Button) mView.findViewById(R.id.signInBtn);
        // The button is made visible explicitly because the sign-in flow hides it while a request
        // is pending.
        signInBtn.setVisibility(View.VISIBLE);
        usernameWrapper = (TextInputLayout) mView.findViewById(R.id.usernameWrapper);
        passwordWrapper = (TextInputLayout) mView.findViewById(R.id.passwordWrapper);

        // Both buttons share this fragment as their listener, and onClick tells them apart by view
        // ID.
        mView.findViewById(R.id.forgotBtn).setOnClickListener(this);
        signInBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(final View view) {
        if (view.getId() == R.id.signInBtn) {
            // Both values are trimmed, so surrounding spaces do not count towards the length
            // checks and are not sent to the server.
            String userName = usernameWrapper.getEditText().getText().toString().trim();
            String userPassword = passwordWrapper.getEditText().getText().toString().trim();

            // Only the first failing check shows an error. A four-character name such as "anna" is
            // rejected here even when the password is also short, so names need at least five
            // characters after trimming.
            if (userName.length() <= 4) {
                usernameWrapper.setError("Enter a valid Username");

            } else if (userPassword.length() < 5) {
                passwordWrapper.setError("Invalid Password");

            } else {
                // Both errors are cleared and the button is swapped for the progress bar before
                // the request starts, so the button cannot be tapped again while the call is
                // pending.
                usernameWrapper.setErrorEnabled(false);
                passwordWrapper.setErrorEnabled(false);
                mProgress.setVisibility(View.VISIBLE);
                signInBtn.setVisibility(View.GONE);

                // The service is created with only the base URL and no token. The result comes
                // back on the callback, not as a return value.
                AuthenticationAPI authenticationAPI = APIService.createService(AuthenticationAPI.class, "https://api-host.example/Backend/");
                authenticationAPI.login(userName, userPassword, new Callback<LoginModel>() {
                    @Override
                    public void success(LoginModel loginModel, Response response) {
                        if (!isAdded())
                            return; // the screen was turned or left meanwhile
                        mProgress.setVisibility(View.GONE);

                        // A reply can arrive successfully and still report a rejected login; only
                        // isSuccess decides which path runs.
                        if (loginModel.isSuccess()) {
                            // The token and ID are handed to M before MainActivity starts.
                            // finish() then removes this screen, so Back does not return to the
                            // form.
                            M.setToken(loginModel.getToken(), getActivity());
                            M.setID(loginModel.getUserID(), getActivity());
                            Intent mIntent = new Intent(getActivity(), MainActivity.class);
                            startActivity(mIntent);
                            getActivity().finish();
                        } else {
                            // The server's own message is shown and the button is restored, while
                            // the typed values stay in the fields for another try.
                            M.Toast(getActivity(), loginModel.getMessage());
                            signInBtn.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (!isAdded())
                            return;
                        mProgress.setVisibility(View.GONE);
                        signInBtn.setVisibility(View.VISIBLE);
                        // Network or HTTP failures get a generic string instead of server text,
                        // since no LoginModel is available.
                        M.Toast(getActivity(), getString(R.string.ServerError));
                    }
                });
            }

        } else if (view.getId() == R.id.forgotBtn) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle(getString(R.string.insertEmail));

            // The dialog's only content is this bare EditText. Its text is read when the positive
            // button is pressed, not while the user types.
            final EditText emailInput = new EditText(getActivity());
            alert.setView(emailInput);

            alert.setPositiveButton(getString(R.string.rest), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    // The email is sent after trimming, with no local format check, so an empty
                    // field is sent as an empty string.
                    final String email = emailInput.getText().toString().trim();
                    UsersAPI mUsersAPI = APIService.createService(UsersAPI.class, "https://api-host.example/Backend/");
                    mUsersAPI.restPassword(email, new Callback<ResponseModel>() {
                        @Override
                        public void success(ResponseModel responseModel, Response response) {
                            // The reply is reported on the view that opened the dialog, which is
                            // the forgot button, because the dialog has already closed by the time
                            // the reply arrives.
                            M.T(view, responseModel.getMessage());
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            if (!isAdded())
                                return;
                            M.T(view, getString(R.string.ServerError));
                        }
                    });
                }
            });
            // A null listener lets the cancel button simply close the dialog.
            alert.setNegativeButton(getString(R.string.cancel), null);
            alert.show();
        }
    }
}
