/*
 * Stand-in for androidx.recyclerview's LinearLayoutManager: the RecyclerView stand-in lays its
 * items out vertically, so this only carries the orientation.
 */
package androidx.recyclerview.widget;

import android.content.Context;

public class LinearLayoutManager {
    private int orientation = RecyclerView.VERTICAL;

    public LinearLayoutManager(Context context) {
    }

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        this.orientation = orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }
}
