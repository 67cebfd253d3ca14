/*
 * Robolectric tests for the launcher activity. After setup and a short idle of the main looper,
 * the player's SurfaceView must be a translucent media-overlay layer with a transparent
 * background. When that surface has no id, the activity must find it by walking the view tree,
 * skipping a CropVideoView that comes first. The activity must also take over the thread's
 * uncaught-exception handler and give it back on destroy. The exception test installs a
 * SecurityManager whose checkExit throws, so System.exit comes back as a SecurityException the
 * test can inspect instead of ending the JVM.
 */
package com.minelor.k1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Process;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CustomUnityPlayerActivityTest {
    /** Named like the animation view, which the launcher must leave alone. */
    static class CropVideoView extends SurfaceView {
        CropVideoView(Context context) {
            super(context);
        }
    }

    /**
     * Robolectric gives SurfaceView a fake holder that records the format requested through
     * setFormat; that is how translucency is read back.
     */
    private static int requestedFormat(SurfaceView view) {
        return shadowOf(view).getFakeSurfaceHolder().getRequestedFormat();
    }

    /**
     * Looks the id up by resource name at run time, since it comes from the app's resources.
     */
    private static SurfaceView unitySurface(CustomUnityPlayerActivity activity) {
        return activity.findViewById(activity.getResources().getIdentifier("unitySurfaceView", "id", activity.getPackageName()));
    }

    @Test
    public void unitySurfaceIsMadeTranslucentOverlayWithTransparentBackground() {
        CustomUnityPlayerActivity activity = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().get();
        // Runs 600 ms of main-looper time so that work the activity posts, delayed work included,
        // has run before the asserts.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);

        SurfaceView surface = unitySurface(activity);
        assertEquals(PixelFormat.TRANSLUCENT, requestedFormat(surface));
        // mRequestedSubLayer is a hidden SurfaceView field, so it is read by reflection.
        assertEquals(-1 /* APPLICATION_MEDIA_OVERLAY_SUBLAYER */, (int) ReflectionHelpers.getField(surface, "mRequestedSubLayer"));
        // Color 0 is fully transparent.
        assertEquals(0, ((ColorDrawable) surface.getBackground()).getColor());
    }

    @Test
    public void treeSearchSkipsAnimationVideoSurfaces() {
        CustomUnityPlayerActivity activity = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().get();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // A player whose surface has no id: the launcher must find it by walking the tree, past a
        // video view that comes first.
        SurfaceView unity = new SurfaceView(activity);
        CropVideoView video = new CropVideoView(activity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Emptying the content view removes the surface that has an id, so only the tree walk can
        // find the new one.
        content.removeAllViews();
        content.addView(video);
        content.addView(unity);

        // Window focus makes the activity search again; the idle lets any part of that search it
        // posts run.
        activity.onWindowFocusChanged(true);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);

        assertEquals(PixelFormat.TRANSLUCENT, requestedFormat(unity));
        // The video surface comes first in the tree, yet it must keep its default format.
        assertNotEquals(PixelFormat.TRANSLUCENT, requestedFormat(video));
        // The surface must be found without being given an id.
        assertEquals(View.NO_ID, unity.getId());
    }

    @Test
    public void unsatisfiedLinkErrorEndsTheGameOtherErrorsReachThePreviousHandler() {
        // The runner's own handler is saved and restored in finally.
        Thread.UncaughtExceptionHandler previous = Thread.currentThread().getUncaughtExceptionHandler();
        final Throwable[] passedOn = new Throwable[1];
        // Records whatever the activity passes on, so the forwarding can be checked.
        Thread.UncaughtExceptionHandler passOn = (t, e) -> passedOn[0] = e;
        Thread.currentThread().setUncaughtExceptionHandler(passOn);
        SecurityManager securityManager = System.getSecurityManager();
        try {
            // A destroyed activity hands the thread back, so a recreated one never chains to it.
            Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().pause().stop().destroy();
            assertSame(passOn, Thread.currentThread().getUncaughtExceptionHandler());

            ActivityController<CustomUnityPlayerActivity> controller =
                    Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup();
            CustomUnityPlayerActivity activity = controller.get();
            // The live activity is now the thread's handler and chains to passOn.
            assertSame(activity, Thread.currentThread().getUncaughtExceptionHandler());

            IllegalStateException other = new IllegalStateException("boom");
            activity.uncaughtException(Thread.currentThread(), other);
            assertSame(other, passedOn[0]);

            // checkExit throws, so an exit call inside the handler surfaces carrying its status;
            // checkPermission is emptied so that installing and later resetting the manager is not
            // refused.
            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkExit(int status) {
                    throw new SecurityException("exit " + status);
                }

                @Override
                public void checkPermission(java.security.Permission perm) {
                }
            });
            try {
                activity.uncaughtException(Thread.currentThread(), new UnsatisfiedLinkError("libmain.so"));
                // Reached only if the handler returned without calling exit.
                throw new AssertionError("the process should have exited");
            } catch (SecurityException exit) {
                // The message carries the exit status the handler used, which must be 0.
                assertEquals("exit 0", exit.getMessage());
            }
            assertTrue(activity.isFinishing());
            // ShadowProcess records the kill instead of killing the test JVM.
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        } finally {
            // Both are restored because later tests run on the same thread and JVM.
            System.setSecurityManager(securityManager);
            Thread.currentThread().setUncaughtExceptionHandler(previous);
        }
    }
}
