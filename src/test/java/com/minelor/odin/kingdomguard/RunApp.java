package com.minelor.odin.kingdomguard;

import static android.content.Context.ACTIVITY_SERVICE;

import android.app.Activity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minelor.k1.CustomUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric, one start a method, doing the host's part (what the game or
 * the system would do) and printing what shows or what came back. Run one with
 * {@code mvn -q test -Dtest='RunApp#launcher' -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void launcher() {
        ActivityController<CustomUnityPlayerActivity> controller =
                Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup();
        controller.get().onWindowFocusChanged(true);
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        Activity activity = controller.get();
        SurfaceView surface = activity.findViewById(activity.getResources()
                .getIdentifier("unitySurfaceView", "id", activity.getPackageName()));
        System.out.println("launcher: " + activity.getClass().getName() + " resumed");
        System.out.println("view tree:");
        printTree(activity.getWindow().getDecorView(), "  ");
        System.out.println("unity surface: format=" + org.robolectric.Shadows.shadowOf(surface).getFakeSurfaceHolder().getRequestedFormat()
                + " (TRANSLUCENT=" + android.graphics.PixelFormat.TRANSLUCENT + ")"
                + ", subLayer=" + org.robolectric.util.ReflectionHelpers.getField(surface, "mRequestedSubLayer") + " (media overlay=-1)"
                + ", background=" + ((android.graphics.drawable.ColorDrawable) surface.getBackground()).getColor());
        controller.pause().stop().destroy();
    }

    @Test
    public void utilities() throws Exception {
        Activity activity = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().get();
        // The system knows the APK's signing certificate; here the host gives one.
        org.robolectric.Shadows.shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new android.content.pm.Signature[] {new android.content.pm.Signature("30820122300d06092a864886f70d0101")};
        System.out.println("getAppSignSha1: " + com.minelor.framework.utils.AppUtils.getAppSignSha1(activity).trim());
        System.out.println("getAllAppSignSha1: " + com.minelor.framework.utils.AppUtils.getAllAppSignSha1(activity).replace("\n", ""));
        android.app.ActivityManager.MemoryInfo memory = new android.app.ActivityManager.MemoryInfo();
        memory.totalMem = 6L << 30;
        memory.availMem = 2L << 30;
        org.robolectric.Shadows.shadowOf((android.app.ActivityManager) activity.getSystemService(ACTIVITY_SERVICE)).setMemoryInfo(memory);
        System.out.println("getDeviceInfo: " + com.sylatro.exlog.device.ExDeviceUtils.getDeviceInfo(activity));
        System.out.println("isVPNConnected: " + com.t4f.utils.TgsNetworkUtil.isVPNConnected(activity));

        java.io.File log = new java.io.File(activity.getCacheDir(), "logcat.enc");
        System.out.println("startLogging: " + com.sylatro.exlog.logcat.ExLogcatUtils.startLogging(log.getPath(), 1000, "key-one", "salt-two"));
        Thread.sleep(1500);
        System.out.println("stopLogging: " + com.sylatro.exlog.logcat.ExLogcatUtils.stopLogging());
        Thread.sleep(500);
        System.out.println("encrypted file: " + log.length() + " bytes; decrypted:");
        java.lang.reflect.Method dec = com.sylatro.exlog.logcat.ExLogcatUtils.class.getDeclaredMethod(
                "createDecInputReader", java.io.InputStream.class, String.class, String.class);
        dec.setAccessible(true);
        try (java.io.BufferedReader reader = new java.io.BufferedReader((java.io.Reader) dec.invoke(null,
                new java.io.FileInputStream(log), "key-one", "salt-two"))) {
            for (String line; (line = reader.readLine()) != null; ) {
                System.out.println("  " + line.replace("\0", ""));
            }
        }

        com.t4f.aics.utils.ScreenProtectionManager.setUp(activity);
        System.out.println("FLAG_SECURE after setUp: " + ((activity.getWindow().getAttributes().flags
                & android.view.WindowManager.LayoutParams.FLAG_SECURE) != 0));
        com.t4f.aics.utils.ScreenProtectionManager.clear(activity);
        System.out.println("FLAG_SECURE after clear: " + ((activity.getWindow().getAttributes().flags
                & android.view.WindowManager.LayoutParams.FLAG_SECURE) != 0));
    }

    @Test
    public void conflictDialog() {
        Activity activity = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().get();
        com.t4f.sdkgplay.gamesservices.AccountConflictDialog.showWithUnavailable(activity, null, null, 0,
                new com.t4f.sdkgplay.gamesservices.AccountConflictDialog.OnConflictResolved() {
                    @Override
                    public void onResolved(boolean confirmed) {
                        System.out.println("callback: onResolved(" + confirmed + ")");
                    }

                    @Override
                    public void onUnavailable() {
                        System.out.println("callback: onUnavailable()");
                    }
                });
        ShadowLooper.idleMainLooper();
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("dialog shown over " + activity.getClass().getSimpleName() + ":");
        printTree(dialog.getWindow().getDecorView(), "  ");
        System.out.println("pressing \"" + dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).getText() + "\"");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Prints the visible views of a tree, with the texts they show. */
    static void printTree(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTree(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
