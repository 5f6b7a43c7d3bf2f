/*
 * Lets the user report either a post or a comment, chosen by which ID the launching intent
 * carries. onCreate reads FeedID and CommentID, builds the views, then shows the post or comment
 * section and fills the reason spinner with matching choices. The spinner listener records the
 * picked reason in getReason, and tapping the floating button reads the free-text reason and sends
 * both to the backend with the one nonzero ID. On success the server's message is toasted and
 * MainActivity is opened; on failure the server-error snackbar appears.
 */
package com.garderio.socialapp.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.garderio.socialapp.api.APIService;
import com.garderio.socialapp.api.PostsAPI;
import com.garderio.socialapp.app.R;
import com.garderio.socialapp.data.ResponseModel;
import com.garderio.socialapp.helpers.M;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ReportActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Bundle.getInt returns 0 for a missing key, so 0 here means this kind of item is not being
     * reported.
     */
    private int CommentID;
    private int FeedID;

    private Spinner SpinnerReport;
    private Toolbar toolbar;
    private ProgressBar mProgress;
    private LinearLayout PostLayout;
    private LinearLayout CommentLayout;
    private Snackbar snackbar;
    private String getReason;
    private TextInputLayout OtherReason;
    private String getOtherReason;
    private FloatingActionButton floatingActionButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        // Without extras both IDs keep their default 0, so neither layout branch below runs.
        if (getIntent().getExtras() != null) {
            CommentID = getIntent().getExtras().getInt("CommentID");
            FeedID = getIntent().getExtras().getInt("FeedID");
        }

        // The order matters: initializeView looks up PostLayout, CommentLayout and the spinner
        // that the branch below uses, and the snackbar is built before any click can send a
        // request.
        setupProgressBar();
        setupToolbar();
        initializeView();
        setupSnackBar();

        // FeedID wins when both IDs are set, e.g. FeedID 7 with CommentID 3 shows the post section
        // and post reasons; if both are 0, no visibility changes and the spinner gets no adapter.
        if (FeedID != 0) {
            PostLayout.setVisibility(View.VISIBLE);
            CommentLayout.setVisibility(View.GONE);
            populateSpinnerReasonFeed();
        } else if (CommentID != 0) {
            CommentLayout.setVisibility(View.VISIBLE);
            PostLayout.setVisibility(View.GONE);
            populateSpinnerReasonComment();
        }
    }

    private void setupToolbar() {
        //Setup Toolbar
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.title_Report);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void setupProgressBar() {
        mProgress = (ProgressBar) findViewById(R.id.progress_bar);
        // SRC_IN tints only the drawn pixels of the indeterminate drawable, keeping its shape.
        mProgress.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FF5252"), PorterDuff.Mode.SRC_IN);
    }

    public void setupSnackBar() {
        // Built once with the generic server-error text and no action; both failure callbacks
        // reuse this one instance.
        snackbar = Snackbar.make(findViewById(R.id.ParentLayoutNewReport), getString(R.string.ServerError), Snackbar.LENGTH_LONG);
        snackbar.setActionTextColor(Color.BLUE);

        View snackbarView = snackbar.getView();
        // Reaches the support library's own snackbar text view to recolor the message.
        TextView textView = (TextView) snackbarView.findViewById(android.support.design.R.id.snackbar_text);
        textView.setTextColor(Color.parseColor("#FF5252"));
    }


    private void initializeView() {
        PostLayout = (LinearLayout) findViewById(R.id.PostLayout);
        CommentLayout = (LinearLayout) findViewById(R.id.CommentLayout);
        SpinnerReport = (Spinner) findViewById(R.id.Reason);
        OtherReason = (TextInputLayout) findViewById(R.id.OtherReasonWrapper);
        // spinner item select listener

        SpinnerReport.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Stores the item's text rather than its position, so the server receives the
                // displayed wording, e.g. "This post is spam or a scam".
                String reason = adapterView.getItemAtPosition(position).toString();
                ReasonSelectedItem(reason);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }

        });

        floatingActionButton = (FloatingActionButton) findViewById(R.id.InsertBtn);
        // The activity itself is the click listener; onClick filters on the InsertBtn id.
        floatingActionButton.setVisibility(View.VISIBLE);
        floatingActionButton.setOnClickListener(this);
    }

    private void populateSpinnerReasonFeed() {
        List<String> reasons = new ArrayList<String>();
        reasons.add("I don't like this post");
        reasons.add("This post is spam or a scam");
        reasons.add("This post puts people at risk");
        reasons.add("This post shouldn't be on  " + getString(R.string.app_name));
        // "other reason" is an ordinary entry; the free-text field is read on every submit
        // whatever item is chosen.
        reasons.add("other reason");

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, reasons);

        // attaching data adapter to spinner
        SpinnerReport.setAdapter(dataAdapter);
    }

    private void populateSpinnerReasonComment() {
        List<String> reasons = new ArrayList<String>();
        reasons.add("I don't like this comment");
        reasons.add("This comment is spam or a scam");
        reasons.add("This comment puts people at risk");
        reasons.add("This comment shouldn't be on  " + getString(R.string.app_name));
        reasons.add("other reason");

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, reasons);

        // attaching data adapter to spinner
        SpinnerReport.setAdapter(dataAdapter);
    }

    /**
     * Called by the spinner listener; getReason stays null until a selection is reported.
     */
    public void ReasonSelectedItem(String Reason) {
        getReason = Reason;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.InsertBtn) {

            // Trimmed, so a blank or whitespace-only field is sent as an empty string.
            getOtherReason = OtherReason.getEditText().getText().toString().trim();

            mProgress.setVisibility(View.VISIBLE);
            // Hiding the button while the request runs keeps a second tap from sending a duplicate
            // report.
            floatingActionButton.setVisibility(View.GONE);

            // A new service is built per submit, carrying the current auth token from M.getToken.
            PostsAPI postsAPI = APIService.createService(PostsAPI.class, M.getToken(ReportActivity.this), "https://api.example/Backend/");

            // A request goes out only when exactly one ID is nonzero: a comment with no feed, or a
            // feed with no comment; otherwise no call is made.
            if (CommentID != 0 && FeedID == 0) {
                postsAPI.insertNewReport(CommentID, getReason, getOtherReason, new Callback<ResponseModel>() {
                    @Override
                    public void success(ResponseModel status, Response response) {
                        mProgress.setVisibility(View.GONE);
                        M.Toast(ReportActivity.this, status.getMessage());
                        // The report screen is closed and MainActivity is started as a new screen.
                        ReportActivity.this.finish();
                        /*back to main activity*/
                        Intent intent = new Intent(ReportActivity.this, MainActivity.class);
                        startActivity(intent);
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        mProgress.setVisibility(View.GONE);
                        // Only the progress bar is cleared here; the shared snackbar shows the
                        // server-error text.
                        snackbar.show();
                    }
                });
            } else if (CommentID == 0 && FeedID != 0) {
                // Same flow as the comment branch, but sends FeedID through insertNewReportPost.
                postsAPI.insertNewReportPost(FeedID, getReason, getOtherReason, new Callback<ResponseModel>() {
                    @Override
                    public void success(ResponseModel status, Response response) {
                        mProgress.setVisibility(View.GONE);
                        M.Toast(ReportActivity.this, status.getMessage());
                        ReportActivity.this.finish();
                        /*back to main activity*/
                        Intent intent = new Intent(ReportActivity.this, MainActivity.class);
                        startActivity(intent);
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        mProgress.setVisibility(View.GONE);
                        snackbar.show();
                    }
                });
            }
        }
    }

}
