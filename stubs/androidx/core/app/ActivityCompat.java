/*
 * Stand-in for androidx.core's ActivityCompat (the AAR is served, but this build takes no AARs):
 * hands the called member on to the framework's own call (minSdk is 23).
 */
package androidx.core.app;

import android.app.Activity;

import androidx.core.content.ContextCompat;

public class ActivityCompat extends ContextCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
