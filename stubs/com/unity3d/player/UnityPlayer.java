/*
 * Stand-in for Unity's player view (unity-classes.jar), which is not served here. It holds the
 * SurfaceView with the id unitySurfaceView that the engine renders into; nothing is rendered.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    /** The activity that hosts the player; Unity's plug-ins start their screens from it. */
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
        SurfaceView surfaceView = new SurfaceView(context);
        surfaceView.setId(context.getResources().getIdentifier("unitySurfaceView", "id", context.getPackageName()));
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
