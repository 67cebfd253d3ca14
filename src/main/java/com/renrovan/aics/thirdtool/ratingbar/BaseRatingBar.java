/*
 * Lays out five clickable star images in a row and keeps a rating clamped between the minimum
 * stars and five. Both clicks and setRating go through changeRating. changeRating notifies the
 * listener only when the clamped value actually changes, passing whether a click caused it, and
 * showRating repaints the stars from drawables looked up by name.
 */
package com.renrovan.aics.thirdtool.ratingbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renrovan.aics.utils.ResourceUtil;

/**
 * 星级评分条：点击第 n 颗星评 n 分，不低于最少星数
 */
public class BaseRatingBar extends LinearLayout {
    public interface OnRatingChangeListener {
        void onRatingChange(BaseRatingBar ratingBar, float rating, boolean fromUser);
    }

    private static final int NUM_STARS = 5;
    private float rating;
    private float minimumStars;
    private OnRatingChangeListener listener;

    public BaseRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // 36dp per star, converted to pixels by screen density. A quarter of that goes to
        // horizontal padding, an eighth on each side.
        int size = Math.round(36 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < NUM_STARS; i++) {
            ImageView star = new ImageView(context);
            star.setPadding(size / 8, 0, size / 8, 0);
            // Captured per star, so the third star rates 3.
            final int stars = i + 1;
            star.setOnClickListener(v -> changeRating(stars, true));
            addView(star, new LayoutParams(size, size));
        }
        showRating();
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        changeRating(rating, false);
    }

    public void setMinimumStars(float minimumStars) {
        // Clamped to the range 0 to 5. A current rating below the new minimum is raised at once,
        // reported as not from the user.
        this.minimumStars = Math.max(0, Math.min(NUM_STARS, minimumStars));
        if (rating < this.minimumStars) {
            changeRating(this.minimumStars, false);
        }
    }

    public void setOnRatingChangeListener(OnRatingChangeListener listener) {
        this.listener = listener;
    }

    private void changeRating(float newRating, boolean fromUser) {
        // With minimum 2, clicking the first star yields 2, and setRating(7) yields 5. Equal
        // values return early, so clicking the current star does nothing.
        float clamped = Math.max(minimumStars, Math.min(NUM_STARS, newRating));
        if (clamped == rating) {
            return;
        }
        rating = clamped;
        showRating();
        if (listener != null) {
            listener.onRatingChange(this, rating, fromUser);
        }
    }

    private void showRating() {
        int filled = ResourceUtil.getDrawable(getContext(), "tgs_aics_star_filled");
        int empty = ResourceUtil.getDrawable(getContext(), "tgs_aics_star_empty");
        for (int i = 0; i < getChildCount(); i++) {
            ((ImageView) getChildAt(i)).setImageResource(i < rating ? filled : empty);
        }
    }
}
