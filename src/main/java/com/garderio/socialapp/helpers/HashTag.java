package com.garderio.socialapp.helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

/**
 * Clickable span over a #hashtag in a post's status, drawn like a Mention. No hashtag screen
 * exists, so a click only reads the tag.
 */
public class HashTag extends ClickableSpan {

    Context context;
    TextPaint textPaint;

    public HashTag(Context ctx) {
        context = ctx;
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        textPaint = ds;
        ds.setColor(ds.linkColor);
        ds.setARGB(255, 30, 144, 255);
        ds.setTypeface(Typeface.DEFAULT_BOLD);
    }

    @Override
    public void onClick(View widget) {
        TextView tv = (TextView) widget;
        Spanned s = (Spanned) tv.getText();

        int start = s.getSpanStart(this);
        int end = s.getSpanEnd(this);

        // Skip the leading '#' of the hashtag; there is no hashtag screen to open with it
        String theTag = s.subSequence(start + 1, end).toString();
    }
}
