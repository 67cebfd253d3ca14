/*
 * Stand-in for SmartRefreshLayout's RefreshHeader (an AAR no registry here serves).
 */
package com.scwang.smart.refresh.layout.api;

import android.view.View;

public interface RefreshHeader {
    View getView();
}
