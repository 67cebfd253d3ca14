/*
 * Asks the user a yes/no question on the UI thread and reports the answer through a callback that
 * fires at most once per call. showWithUnavailable first checks the activity, then posts the work
 * to the UI thread, where the title and message passed in win, and otherwise each text comes from
 * a static override or, when that override is null, from the string resources. Every path ends in
 * safeResolve or safeUnavailable, which share one per-call flag, so the first outcome wins and
 * later ones are dropped. Values from setStrings are read each time a dialog is built.
 */
package com.t4f.sdkgplay.gamesservices;

import android.app.Activity;
import android.app.AlertDialog;

import com.t4f.debug.Debug;
import com.renrovan.plugin.R;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Prompts the user to resolve an account conflict with a yes/no dialog.
 * The dialog runs on the UI thread and guarantees exactly one outcome
 * callback: confirmed, declined, or unavailable. Titles and button labels
 * can be overridden via setStrings().
 */
public class AccountConflictDialog {
    /**
     * onResolved receives true for the positive button and false for the negative one.
     */
    public interface OnConflictResolved {
        void onResolved(boolean confirmed);
        /** The dialog couldn't be shown or was dismissed without a choice. */
        void onUnavailable();
    }

    /**
     * Overrides shared by every dialog in the process; a null entry means the matching string
     * resource is used.
     */
    private static String sTitleOverride, sMessageOverride, sYesOverride, sNoOverride;

    /**
     * Replaces all four overrides at once, so passing null for any argument restores the resource
     * text for that slot.
     */
    public static void setStrings(String title, String message, String yes, String no) {
        sTitleOverride = title;
        sMessageOverride = message;
        sYesOverride = yes;
        sNoOverride = no;
    }

    public static void showWithUnavailable(Activity activity, String title, String message, long billingId, OnConflictResolved callback) {
        // Without a callback nothing is shown and nothing is logged, because there is no one to
        // report an outcome to.
        if (callback == null) return;
        // Exactly-one outcome guarantee. All error paths (activity null,
        // isFinishing/isDestroyed, AlertDialog.show() throwing, dismiss-without-
        // button) funnel through safeUnavailable; all button paths funnel through
        // safeResolve. AtomicBoolean gate prevents double-fire.
        final AtomicBoolean resolved = new AtomicBoolean(false);

        if (activity == null) {
            Debug.D("[AccountConflictDialog] Activity null, cannot prompt.");
            safeUnavailable(callback, resolved);
            return;
        }
        // The finishing and destroyed check runs inside the posted task, at the point where the
        // dialog is actually built.
        activity.runOnUiThread(() -> {
            try {
                if (activity.isFinishing() || activity.isDestroyed()) {
                    Debug.D("[AccountConflictDialog] Activity finishing/destroyed, cannot prompt.");
                    safeUnavailable(callback, resolved);
                    return;
                }
                String shownTitle = title != null ? title : sTitleOverride != null ? sTitleOverride : activity.getString(R.string.tgs_gs_conflict_title);
                String shownMessage = message != null ? message : sMessageOverride != null ? sMessageOverride : activity.getString(R.string.tgs_gs_conflict_message);
                String yes = sYesOverride != null ? sYesOverride : activity.getString(R.string.tgs_gs_conflict_yes);
                String no  = sNoOverride  != null ? sNoOverride  : activity.getString(R.string.tgs_gs_conflict_no);
                // setCancelable(false) keeps back-press and outside touches from closing the
                // dialog, so a choice normally comes from one of the two buttons.
                new AlertDialog.Builder(activity)
                        .setTitle(shownTitle)
                        .setMessage(shownMessage)
                        .setPositiveButton(yes, (d, w) -> safeResolve(callback, true, resolved))
                        .setNegativeButton(no, (d, w) -> safeResolve(callback, false, resolved))
                        .setCancelable(false)
                        .setOnDismissListener(d -> {
                            // Button clicks have already resolved by the time the
                            // dialog dismisses; this only fires without a choice.
                            if (!resolved.get()) {
                                Debug.D("[AccountConflictDialog] Dismissed without choice.");
                                safeUnavailable(callback, resolved);
                            }
                        })
                        .show();
            } catch (Throwable t) {
                Debug.D("[AccountConflictDialog] show failed, cannot prompt. t=" + t);
                safeUnavailable(callback, resolved);
            }
        });
    }

    private static void safeResolve(OnConflictResolved cb, boolean confirmed, AtomicBoolean gate) {
        // compareAndSet lets only the first of a click, a dismissal or an error through. For
        // example, a click sets the flag, so the dismissal that follows it stops here. Exceptions
        // from the callback are logged and swallowed so they never escape into the dialog
        // listener.
        if (!gate.compareAndSet(false, true)) return;
        try { cb.onResolved(confirmed); }
        catch (Throwable t) { Debug.D("[AccountConflictDialog] onResolved threw: " + t); }
    }

    private static void safeUnavailable(OnConflictResolved cb, AtomicBoolean gate) {
        // Uses the same gate as safeResolve, so a failure reported after a choice has been made is
        // ignored.
        if (!gate.compareAndSet(false, true)) return;
        try { cb.onUnavailable(); }
        catch (Throwable t) { Debug.D("[AccountConflictDialog] onUnavailable threw: " + t); }
    }
}
