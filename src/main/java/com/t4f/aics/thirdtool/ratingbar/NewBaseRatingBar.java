/*
 * A row of symbols, each an empty image under a horizontally clipped filled image whose clip level
 * shows the rating. buildSymbols rebuilds the row whenever the drawables, the count or half mode
 * change, then reapplies the current rating. Without half mode, a tap sets the rating to that
 * symbol's count, or to 0 when it repeats the current rating and clearing is on, then notifies. In
 * half mode a tap only reports the symbol count with isButtonClicked true. setRating notifies with
 * fromUser false, while publicFillRatingBar updates silently.
 */
package com.t4f.aics.thirdtool.ratingbar;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 符号评分条（星、拇指、心）。numStars 为选项数；可选半分时每个符号代表两个选项，
 * 点符号时由调用方弹出半分/整分的选择（isButtonClicked 为 true），否则直接评为该符号的分数。
 */
public class NewBaseRatingBar extends LinearLayout {
    public interface OnRatingChangeListener {
        void onRatingChange(NewBaseRatingBar ratingBar, float rating, boolean fromUser, boolean isButtonClicked);
    }

    /**
     * Each FrameLayout holds the empty image at index 0 and the filled image at index 1;
     * publicFillRatingBar relies on that order.
     */
    private final List<FrameLayout> partialViews = new ArrayList<>();
    private Drawable emptyDrawable;
    private Drawable filledDrawable;
    /**
     * In half mode this counts half steps, so the symbol count is numStars / 2 rounded up.
     */
    private int numStars = 5;
    private boolean half;
    private boolean clearRatingEnabled = true;
    /**
     * Clamped to 0 up to the symbol count.
     */
    private float rating;
    private OnRatingChangeListener listener;

    public NewBaseRatingBar(Context context) {
        this(context, null);
    }

    public NewBaseRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        buildSymbols();
    }

    public void setEmptyDrawable(Drawable drawable) {
        emptyDrawable = drawable;
        buildSymbols();
    }

    public void setFilledDrawable(Drawable drawable) {
        filledDrawable = drawable;
        buildSymbols();
    }

    public void setNumStars(int numStars) {
        this.numStars = numStars;
        buildSymbols();
    }

    public void setHalf(boolean half) {
        this.half = half;
        buildSymbols();
    }

    public void setClearRatingEnabled(boolean enabled) {
        clearRatingEnabled = enabled;
    }

    public void setOnRatingChangeListener(OnRatingChangeListener listener) {
        this.listener = listener;
    }

    public float getRating() {
        return rating;
    }

    /**
     * Notifies with the clamped value, not the argument.
     */
    public void setRating(float rating) {
        publicFillRatingBar(rating);
        if (listener != null) {
            listener.onRatingChange(this, this.rating, false, false);
        }
    }

    /**
     * 显示到 rating（可为半分），不通知监听者
     */
    public void publicFillRatingBar(float rating) {
        // Each symbol shows the part of the rating above its index, clamped to 0..1, as a
        // ClipDrawable level out of 10000. With 5 symbols, rating 2.5 gives levels 10000, 10000,
        // 5000, 0, 0.
        this.rating = Math.max(0, Math.min(partialViews.size(), rating));
        for (int i = 0; i < partialViews.size(); i++) {
            float fill = Math.max(0, Math.min(1, this.rating - i));
            ImageView filled = (ImageView) partialViews.get(i).getChildAt(1);
            // Null when no filled drawable was set, since the ImageView is then left empty.
            if (filled.getDrawable() != null) {
                filled.getDrawable().setLevel(Math.round(fill * 10000));
            }
        }
    }

    /**
     * Returns the live list, which buildSymbols clears and refills in place.
     */
    public List<FrameLayout> getPartialViews() {
        return partialViews;
    }

    private void buildSymbols() {
        removeAllViews();
        partialViews.clear();
        // (numStars + 1) / 2 rounds up: 5 options give 3 symbols, and 6 give 3.
        int symbols = half ? (numStars + 1) / 2 : numStars;
        // Symbols are 36dp squares with a quarter-size end margin.
        int size = Math.round(36 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < symbols; i++) {
            FrameLayout symbol = new FrameLayout(getContext());
            ImageView empty = new ImageView(getContext());
            // Each symbol gets its own mutated copy from the constant state, so a level set on one
            // copy leaves the others alone.
            empty.setImageDrawable(emptyDrawable == null ? null : emptyDrawable.getConstantState().newDrawable().mutate());
            ImageView filled = new ImageView(getContext());
            if (filledDrawable != null) {
                // Clipping from START shows the leading part, so level 5000 shows the leading
                // half.
                filled.setImageDrawable(new ClipDrawable(filledDrawable.getConstantState().newDrawable().mutate(), Gravity.START, ClipDrawable.HORIZONTAL));
            }
            symbol.addView(empty, new FrameLayout.LayoutParams(size, size));
            symbol.addView(filled, new FrameLayout.LayoutParams(size, size));
            // Captures a final copy for the click lambda, so symbol i reports i + 1.
            final int stars = i + 1;
            symbol.setOnClickListener(v -> onSymbolClick(stars));
            LayoutParams params = new LayoutParams(size, size);
            params.setMarginEnd(size / 4);
            addView(symbol, params);
            partialViews.add(symbol);
        }
        // Reapplies the stored rating to the new views, clamped to the new symbol count.
        publicFillRatingBar(rating);
    }

    private void onSymbolClick(int stars) {
        if (half) {
            if (listener != null) {
                // The rating is left unchanged here; the listener only receives the symbol count.
                listener.onRatingChange(this, stars, true, true);
            }
            return;
        }
        // Exact float comparison: with rating 3, a tap on symbol 3 clears to 0 when clearing is
        // enabled, and otherwise sets 3 again.
        publicFillRatingBar(clearRatingEnabled && rating == stars ? 0 : stars);
        if (listener != null) {
            listener.onRatingChange(this, rating, true, false);
        }
    }
}
