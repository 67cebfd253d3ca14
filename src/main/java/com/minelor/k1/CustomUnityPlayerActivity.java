/*
 * Makes the Unity rendering SurfaceView translucent, with a transparent background and
 * media-overlay z-ordering, for the native loading display. Setup is requested on create, on
 * resume and whenever the window gains focus. Each request queues three runs: one immediately, one
 * at 100 ms and one at 500 ms. The surface is found first by its resource id and otherwise by a
 * depth-first walk of the decor view. SurfaceViews whose class name marks them as animation or
 * video views are skipped.
 */
package com.minelor.k1;

import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.minelor.framework.activity.MainPlayerActivity;

public class CustomUnityPlayerActivity extends MainPlayerActivity {
    private static final String TAG = "CustomUnityPlayerActivity";

    /**
     * Bound to the main looper, so the view changes always run on the UI thread.
     */
    private final Handler m_MainHandler = new Handler(Looper.getMainLooper());

    /**
     * Only limits the info log to the first success; the surface settings are reapplied on every
     * run.
     */
    private boolean m_SurfaceConfigured;

    /**
     * A single runnable instance lets removeCallbacks cancel every pending run of it.
     */
    private final Runnable m_ConfigureSurfaceRunnable = new Runnable() {
        @Override
        public void run() {
            configureUnitySurfaceViewForNativeLoading();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scheduleConfigureUnitySurfaceViewForNativeLoading();
    }

    @Override
    protected void onResume() {
        super.onResume();
        scheduleConfigureUnitySurfaceViewForNativeLoading();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            scheduleConfigureUnitySurfaceViewForNativeLoading();
        }
    }

    private void scheduleConfigureUnitySurfaceViewForNativeLoading() {
        // Clearing pending runs first keeps repeated triggers, such as resume followed by focus,
        // from stacking up more than three queued runs.
        m_MainHandler.removeCallbacks(m_ConfigureSurfaceRunnable);
        m_MainHandler.post(m_ConfigureSurfaceRunnable);
        // The delayed retries give later chances if the view is attached or replaced after the
        // first attempt.
        m_MainHandler.postDelayed(m_ConfigureSurfaceRunnable, 100);
        m_MainHandler.postDelayed(m_ConfigureSurfaceRunnable, 500);
    }

    private void configureUnitySurfaceViewForNativeLoading() {
        // Any exception is logged and swallowed, so a failed setup never propagates out of a
        // lifecycle callback.
        try {
            SurfaceView unitySurfaceView = findUnitySurfaceView();
            if (unitySurfaceView == null) {
                Log.w(TAG, "native loading surface setup skipped: Unity SurfaceView not found");
                return;
            }
            unitySurfaceView.setZOrderMediaOverlay(true);
            unitySurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
            unitySurfaceView.setBackgroundColor(Color.TRANSPARENT);
            if (!m_SurfaceConfigured) {
                m_SurfaceConfigured = true;
                Log.i(TAG, "native loading surface configured: " + unitySurfaceView);
            }
        } catch (Exception e) {
            Log.w(TAG, "native loading surface setup", e);
        }
    }

    private SurfaceView findUnitySurfaceView() {
        // getIdentifier returns 0 when the package has no such id. In that case, or when the view
        // at that id fails the filter, the tree search is used.
        int surfaceId = getResources().getIdentifier("unitySurfaceView", "id", getPackageName());
        if (surfaceId != 0) {
            View unitySurface = findViewById(surfaceId);
            if (isUnitySurfaceView(unitySurface)) {
                return (SurfaceView) unitySurface;
            }
        }
        return findUnitySurfaceView(getWindow().getDecorView());
    }

    /**
     * Depth-first in child index order, and the first match wins. A null view returns null because
     * it is neither a SurfaceView nor a ViewGroup.
     */
    private SurfaceView findUnitySurfaceView(View view) {
        if (isUnitySurfaceView(view)) {
            return (SurfaceView) view;
        }
        if (!(view instanceof ViewGroup)) {
            return null;
        }

        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); ++i) {
            SurfaceView result = findUnitySurfaceView(group.getChildAt(i));
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Any other SurfaceView class counts as a match, so the filter works only by excluding those
     * two name patterns.
     */
    private boolean isUnitySurfaceView(View view) {
        if (!(view instanceof SurfaceView)) {
            return false;
        }
        String className = view.getClass().getName();
        return !className.contains("com.t4f.anim") && !className.contains("CropVideoView");
    }
}
