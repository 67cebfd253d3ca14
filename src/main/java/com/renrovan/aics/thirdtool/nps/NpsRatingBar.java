/*
 * Limits a SeekBar to whole scores from 0 to 10 and forwards progress changes to a simpler
 * listener, for user drags and programmatic changes alike. getTextX maps a score to its horizontal
 * position, for placing a label over the thumb.
 */
package com.renrovan.aics.thirdtool.nps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * NPS 评分条：0 到 10 分的滑动条
 */
public class NpsRatingBar extends SeekBar {
    public interface OnProgressChangeListener {
        void onProgressChanged(NpsRatingBar seekBar, int progress);
    }

    public NpsRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(10);
    }

    /**
     * Overloads the SeekBar setter. Touch start and stop are ignored and the fromUser flag is
     * dropped.
     */
    public void setOnSeekBarChangeListener(OnProgressChangeListener listener) {
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                listener.onProgressChanged(NpsRatingBar.this, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * 分数 progress 处滑块中心的横坐标（相对本控件左边）
     */
    public float getTextX(int progress) {
        // Linear position on the padded track. With width 220 and padding 10 on each side, score 5
        // of 10 gives 10 + 200*5/10 = 110.
        int track = getWidth() - getPaddingLeft() - getPaddingRight();
        return getPaddingLeft() + track * (float) progress / getMax();
    }
}
