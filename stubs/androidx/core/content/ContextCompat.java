/*
 * Stand-in for androidx.core's ContextCompat (the AAR is served, but this build takes no AARs):
 * hands the called member on to the framework's own call.
 */
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
