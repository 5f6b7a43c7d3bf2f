/*
 * Clickable span that draws a mention in bold blue and, when tapped, looks up the mentioned user
 * on the backend to open their profile. onClick reads this span's own bounds from the TextView's
 * text, drops the first character and passes the rest to getUserInfoByMention. Its callback starts
 * ProfileActivity with the returned id, or shows a toast when no user matches or the request
 * fails.
 */
package com.garderio.socialapp.helpers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.garderio.socialapp.activities.ProfileActivity;
import com.garderio.socialapp.api.APIService;
import com.garderio.socialapp.api.UsersAPI;
import com.garderio.socialapp.app.R;
import com.garderio.socialapp.data.UsersItem;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Mention extends ClickableSpan {

    Context context;
    TextPaint textPaint;

    public Mention(Context ctx) {
        context = ctx;
    }


    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        textPaint = ds;
        ds.setColor(ds.linkColor);
        // Applied after linkColor, so this fixed opaque colour is the one drawn.
        ds.setARGB(255, 30, 144, 255);
        ds.setTypeface(Typeface.DEFAULT_BOLD);
    }

    @Override
    public void onClick(View widget) {
        // Expects the widget to be a TextView whose text is Spanned and contains this span.
        TextView tv = (TextView) widget;
        Spanned s = (Spanned) tv.getText();

        // Example: for "hi @sam" with this span over 3 to 7, the name sent is "sam".
        int start = s.getSpanStart(this);
        int end = s.getSpanEnd(this);

        // Skip the leading '@' of the mention
        String theWord = s.subSequence(start + 1, end).toString();

        getUserInfoByMention(theWord);
    }

    private void getUserInfoByMention(String theWord) {
        UsersAPI mUsersAPI = APIService.createService(
                UsersAPI.class, M.getToken(context), "https://backend.example/Backend/");
        mUsersAPI.getUserInfoByMention(theWord, new Callback<UsersItem>() {
            @Override
            public void success(UsersItem usersItem, Response response) {
                // An id of 0 is taken to mean no account matches the mention.
                if (usersItem.getId() != 0) {
                    Intent mIntent = new Intent(context, ProfileActivity.class);
                    // Same extra key that UserPostsFragment reads to choose whose posts to load.
                    mIntent.putExtra("userID", usersItem.getId());
                    context.startActivity(mIntent);
                } else {
                    M.Toast(context, context.getString(R.string.Not_registered));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                M.hideDialog();
                M.Toast(context, context.getString(R.string.ServerError));
            }
        });
    }
}
