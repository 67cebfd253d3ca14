/*
 * Stand-in for androidx.recyclerview's RecyclerView (the AAR is served, but this build takes no
 * AARs): a vertical scrolling list that binds and lays out a view for every item of its adapter
 * (reusing its rows' holders by view type), scrolls to positions and reports scrolls and item
 * touches to its listeners.
 */
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecyclerView extends ScrollView {
    public static final int VERTICAL = LinearLayout.VERTICAL;
    public static final int NO_POSITION = -1;

    private final LinearLayout container;
    private final List<ViewHolder> holders = new ArrayList<>();
    private final List<OnScrollListener> scrollListeners = new ArrayList<>();
    private final List<OnItemTouchListener> touchListeners = new ArrayList<>();
    private Adapter<?> adapter;
    private int pendingScrollPosition = NO_POSITION;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
    }

    public void setItemAnimator(Object animator) {
    }

    public Adapter<?> getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter<?> adapter) {
        this.adapter = adapter;
        adapter.recyclerView = this;
        rebind();
    }

    /**
     * Binds every position again. As in the real list, the rows' holders go back to a pool by view
     * type and each position takes one of its type (the earliest first) before a new one is made.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void rebind() {
        Adapter raw = adapter;
        Map<Integer, List<ViewHolder>> pool = new HashMap<>();
        for (ViewHolder holder : holders) {
            pool.computeIfAbsent(holder.itemViewType, type -> new ArrayList<>()).add(holder);
        }
        holders.clear();
        int count = raw.getItemCount();
        for (int position = 0; position < count; position++) {
            int type = raw.getItemViewType(position);
            List<ViewHolder> free = pool.get(type);
            ViewHolder holder = free == null || free.isEmpty() ? null : free.remove(0);
            if (holder == null) {
                holder = raw.onCreateViewHolder(container, type);
                holder.itemViewType = type;
            }
            holders.add(holder);
            if (container.getChildAt(position) != holder.itemView) {
                container.removeView(holder.itemView);
                container.addView(holder.itemView, position);
            }
            raw.onBindViewHolder(holder, position);
        }
        while (container.getChildCount() > count) {
            container.removeViewAt(count);
        }
    }

    public void scrollToPosition(int position) {
        pendingScrollPosition = position;
        post(this::applyPendingScroll);
    }

    public void smoothScrollToPosition(int position) {
        scrollToPosition(position);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        applyPendingScroll();
    }

    private void applyPendingScroll() {
        if (pendingScrollPosition >= 0 && pendingScrollPosition < container.getChildCount()) {
            View target = container.getChildAt(pendingScrollPosition);
            int bottomAligned = target.getBottom() - getHeight();
            scrollTo(0, Math.max(0, Math.min(target.getTop(), Math.max(bottomAligned, 0))));
            pendingScrollPosition = NO_POSITION;
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        for (OnScrollListener listener : new ArrayList<>(scrollListeners)) {
            listener.onScrolled(this, l - oldl, t - oldt);
        }
    }

    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    public void addOnItemTouchListener(OnItemTouchListener listener) {
        touchListeners.add(listener);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        for (OnItemTouchListener listener : touchListeners) {
            if (listener.onInterceptTouchEvent(this, event)) {
                return true;
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    /** The item view under a point in this view's coordinates. */
    public View findChildViewUnder(float x, float y) {
        float contentY = y + getScrollY();
        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            View child = container.getChildAt(i);
            if (x >= child.getLeft() && x <= child.getRight() && contentY >= child.getTop() && contentY <= child.getBottom()) {
                return child;
            }
        }
        return null;
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.rebind();
            }
        }

        public final void notifyItemRangeChanged(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int itemViewType;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class OnScrollListener {
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }

    public interface OnItemTouchListener {
        boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e);

        void onTouchEvent(RecyclerView rv, MotionEvent e);

        void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept);
    }
}
