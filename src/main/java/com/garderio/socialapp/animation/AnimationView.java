/*
 * Plays a half-second vertical slide-in animation on a RecyclerView item's view.
 */
package com.garderio.socialapp.animation;

import android.animation.ObjectAnimator;
import android.support.v7.widget.RecyclerView;

public class AnimationView {
    public static void animateY(final RecyclerView.ViewHolder holder, boolean goesDown) {

        // Starts 100 pixels below the resting position when goesDown is true, otherwise 100 above,
        // and ends at offset 0.
        ObjectAnimator animatorTranslateY = ObjectAnimator.ofFloat(holder.itemView,
                "translationY", goesDown == true ? 100 : -100, 0);
        animatorTranslateY.setDuration(500);

        animatorTranslateY.start();
    }
}
