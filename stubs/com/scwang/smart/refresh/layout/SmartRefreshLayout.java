/*
 * Stand-in for SmartRefreshLayout v2: a vertical layout holding the refresh header (first child)
 * and the list. Pulling down past the threshold while the list is at its top shows the header
 * and calls the refresh listener; finishRefresh hides the header again.
 */
package com.scwang.smart.refresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.scwang.smart.refresh.layout.api.RefreshHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends LinearLayout implements RefreshLayout {
    private static final int PULL_THRESHOLD_DP = 60;
    private OnRefreshListener listener;
    private boolean refreshing;
    private float downY;

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getRefreshHeader() != null) {
            getRefreshHeader().getView().setVisibility(GONE);
        }
    }

    @Override
    public RefreshHeader getRefreshHeader() {
        return getChildCount() > 0 && getChildAt(0) instanceof RefreshHeader ? (RefreshHeader) getChildAt(0) : null;
    }

    private View content() {
        return getChildAt(getChildCount() - 1);
    }

    @Override
    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public RefreshLayout finishRefresh() {
        refreshing = false;
        if (getRefreshHeader() != null) {
            getRefreshHeader().getView().setVisibility(GONE);
        }
        return this;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            return !refreshing && event.getY() > downY && !content().canScrollVertically(-1);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP && !refreshing
                && event.getY() - downY >= PULL_THRESHOLD_DP * getResources().getDisplayMetrics().density) {
            refreshing = true;
            if (getRefreshHeader() != null) {
                getRefreshHeader().getView().setVisibility(VISIBLE);
            }
            if (listener != null) {
                listener.onRefresh(this);
            }
        }
        return true;
    }
}
