package com.garderio.socialapp.helpers;

import android.content.Context;
import android.view.View;

/**
 * Clickable span over a #hashtag in a post's status, drawn like a Mention. No hashtag screen
 * exists, so a click opens nothing.
 */
public class HashTag extends Mention {

    public HashTag(Context ctx) {
        super(ctx);
    }

    /**
     * Overrides Mention's click so tapping a hashtag does nothing; its look still comes from
     * Mention.
     */
    @Override
    public void onClick(View widget) {
    }
}
