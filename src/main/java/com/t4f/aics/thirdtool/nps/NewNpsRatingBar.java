/*
 * A SeekBar that draws a score label under each tick and has an unselected state in which the
 * thumb is invisible. The wrapper listener reports drag changes at once. On touch release it
 * treats a tap that moved nothing as either selecting the current score or, if that score was
 * already selected, clearing it and reporting -1. The touch callbacks share state through
 * progressAtTouch and changedByTouch.
 */
package com.t4f.aics.thirdtool.nps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

/**
 * NPS 滑动评分：刻度下方显示各分值。未选择时不显示滑块；
 * 在已选的分值上点一下（不拖动）即取消选择，监听者收到 -1。
 */
public class NewNpsRatingBar extends SeekBar {
    public interface OnProgressChangeListener {
        void onProgressChanged(NewNpsRatingBar seekBar, int progress);
    }

    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Labels match progress values by index: label i sits at progress i.
     */
    private List<String> scoreList = new ArrayList<>();
    /**
     * Controls only the thumb's visibility; when a score is cleared, progress keeps its last
     * value.
     */
    private boolean selected;
    private int progressAtTouch;
    private boolean changedByTouch;

    public NewNpsRatingBar(Context context) {
        this(context, null);
    }

    public NewNpsRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        labelPaint.setColor(Color.DKGRAY);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        // Extra bottom padding of 1.6 label text heights leaves room for the labels below the bar.
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom() + Math.round(labelPaint.getTextSize() * 1.6f));
        showThumb();
    }

    public void setScoreList(List<String> scoreList) {
        this.scoreList = scoreList;
        invalidate();
    }

    /**
     * Any programmatic setProgress marks a score as selected and shows the thumb, even for
     * progress 0.
     */
    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        selected = true;
        showThumb();
    }

    private void showThumb() {
        if (getThumb() != null) {
            // Alpha 0 hides the thumb while it still takes part in layout and touch.
            getThumb().setAlpha(selected ? 255 : 0);
        }
    }

    /**
     * Replaces any earlier listener. The callbacks call listener without a null check, so it must
     * be non-null.
     */
    public void setOnSeekBarChangeListener(OnProgressChangeListener listener) {
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic changes are not reported. A user change sets changedByTouch so the
                // release handler does not report the same change again.
                if (fromUser) {
                    changedByTouch = true;
                    selected = true;
                    showThumb();
                    listener.onProgressChanged(NewNpsRatingBar.this, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Holds -1 when nothing was selected, so a tap on an unselected bar never matches
                // and never clears.
                progressAtTouch = selected ? getProgress() : -1;
                changedByTouch = false;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A tap that does not move the already-selected value clears it: with 7 selected,
                // a tap at 7 reports -1. A tap on an unselected bar with no change selects the
                // current progress and reports it.
                if (!changedByTouch && progressAtTouch == getProgress()) {
                    selected = false;
                    showThumb();
                    listener.onProgressChanged(NewNpsRatingBar.this, -1);
                } else if (!changedByTouch) {
                    selected = true;
                    showThumb();
                    listener.onProgressChanged(NewNpsRatingBar.this, getProgress());
                }
            }
        });
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Labels are spaced evenly across the track from the left padding: with max 10 and a 500px
        // track, label 3 is centred at left padding + 150.
        int track = getWidth() - getPaddingLeft() - getPaddingRight();
        // Puts the baseline so the text descent just fits above the bottom edge.
        float y = getHeight() - labelPaint.descent();
        // The getMax() > 0 check guards the division by max.
        for (int i = 0; i < scoreList.size() && getMax() > 0; i++) {
            canvas.drawText(scoreList.get(i), getPaddingLeft() + track * (float) i / getMax(), y, labelPaint);
        }
    }
}
