/*
 * Stand-in for SmartRefreshLayout's RefreshHeader (the AAR is served, but this build takes no
 * AARs).
 */
package com.scwang.smart.refresh.layout.api;

import android.view.View;

public interface RefreshHeader {
    View getView();
}
