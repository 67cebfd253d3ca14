/*
 * Wraps the Play Games achievements client and turns each asynchronous task result into one call
 * on an OnAndroidNativeCallback with a code, a message and a data string. Every public method
 * checks its arguments first; on bad input it reports 2005 synchronously and returns false.
 * Otherwise it starts the task and returns true, so true means only that the request was sent.
 * Completion later reports 2000 on success or 2001 on failure, with an ApiException status code,
 * when there is one, in the data field. loadAchievements also converts the returned buffer into a
 * JSON array string and releases the buffer.
 */
package com.t4f.sdkgplay.gamesservices;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.PlayGames;
import com.t4f.debug.Debug;
import com.t4f.json.Json;
import com.t4f.sdk.core.OnAndroidNativeCallback;

/**
 * Google Play Games achievement service: unlock, incremental increment, set
 * steps, reveal, the native achievements UI, and loading the player's current
 * achievement state. Results are reported through the OnAndroidNativeCallback.
 */
public class GooglePlayAchievement {

    /**
     * Request code sent with the achievements screen intent; the outcome of that screen returns to
     * the activity's own onActivityResult.
     */
    private static final int RC_ACHIEVEMENTS_UI = 9001;

    // ---- Fire-and-forget APIs ----

    public boolean unlock(final Activity activity, final String achievementId, final OnAndroidNativeCallback callback) {
        // A null activity or a null or empty id is rejected before any client is created; the
        // callback, if any, gets 2005 and the call returns false.
        if (activity == null || achievementId == null || achievementId.length() == 0) {
            notifyCallback(2005, "Invalid args.", null, callback);
            return false;
        }
        AchievementsClient client = PlayGames.getAchievementsClient(activity);
        // On failure the message is the exception's toString, or a fixed text when the task
        // carries no exception. The data is the status code from gmsStatus, which notifyCallback
        // turns into "" when it is null.
        client.unlockImmediate(achievementId).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Debug.D("[GooglePlayAchievement] unlock success: " + achievementId);
                notifyCallback(2000, "Unlocked.", null, callback);
            } else {
                Exception e = task.getException();
                String errMsg = e != null ? e.toString() : "unlock failed";
                Debug.D("[GooglePlayAchievement] unlock failed: " + achievementId + " err=" + errMsg);
                notifyCallback(2001, errMsg, gmsStatus(e), callback);
            }
        });
        return true;
    }

    public boolean increment(final Activity activity, final String achievementId, final int delta, final OnAndroidNativeCallback callback) {
        // delta must be at least 1; zero or negative counts are rejected with 2005 and never reach
        // the client.
        if (activity == null || achievementId == null || achievementId.length() == 0 || delta <= 0) {
            notifyCallback(2005, "Invalid args.", null, callback);
            return false;
        }
        AchievementsClient client = PlayGames.getAchievementsClient(activity);
        client.incrementImmediate(achievementId, delta).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // The task result is a Boolean that is true when the achievement is unlocked after
                // the change; comparing with Boolean.TRUE also treats a null result as false. For
                // example, reaching 10 of 10 steps gives data "unlocked", while 5 of 10 gives "".
                boolean unlocked = Boolean.TRUE.equals(task.getResult());
                Debug.D("[GooglePlayAchievement] increment success: " + achievementId + " +" + delta + " unlocked=" + unlocked);
                notifyCallback(2000, "Incremented.",
                        unlocked ? "unlocked" : "",
                        callback
                );
            } else {
                Exception e = task.getException();
                String errMsg = e != null ? e.toString() : "increment failed";
                Debug.D("[GooglePlayAchievement] increment failed: " + achievementId + " err=" + errMsg);
                notifyCallback(2001, errMsg, gmsStatus(e), callback);
            }
        });
        return true;
    }

    public boolean setSteps(final Activity activity, final String achievementId, final int steps, final OnAndroidNativeCallback callback) {
        // steps is the absolute count to set, not a delta, and it must be at least 1.
        if (activity == null || achievementId == null || achievementId.length() == 0 || steps <= 0) {
            notifyCallback(2005, "Invalid args.", null, callback);
            return false;
        }
        AchievementsClient client = PlayGames.getAchievementsClient(activity);
        client.setStepsImmediate(achievementId, steps).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // The result is handled as in increment: data is "unlocked" only when the task
                // returns true, otherwise "", including for a null result.
                boolean unlocked = Boolean.TRUE.equals(task.getResult());
                Debug.D("[GooglePlayAchievement] setSteps success: " + achievementId + " = " + steps + " unlocked=" + unlocked);
                notifyCallback(2000, "Steps set.",
                        unlocked ? "unlocked" : "",
                        callback
                );
            } else {
                Exception e = task.getException();
                String errMsg = e != null ? e.toString() : "setSteps failed";
                Debug.D("[GooglePlayAchievement] setSteps failed: " + achievementId + " err=" + errMsg);
                notifyCallback(2001, errMsg, gmsStatus(e), callback);
            }
        });
        return true;
    }

    public boolean reveal(final Activity activity, final String achievementId, final OnAndroidNativeCallback callback) {
        if (activity == null || achievementId == null || achievementId.length() == 0) {
            notifyCallback(2005, "Invalid args.", null, callback);
            return false;
        }
        AchievementsClient client = PlayGames.getAchievementsClient(activity);
        // The task result of a reveal is not read, so the data on success is always "".
        client.revealImmediate(achievementId).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Debug.D("[GooglePlayAchievement] reveal success: " + achievementId);
                notifyCallback(2000, "Revealed.", null, callback);
            } else {
                Exception e = task.getException();
                String errMsg = e != null ? e.toString() : "reveal failed";
                Debug.D("[GooglePlayAchievement] reveal failed: " + achievementId + " err=" + errMsg);
                notifyCallback(2001, errMsg, gmsStatus(e), callback);
            }
        });
        return true;
    }

    public boolean showAchievementsUI(final Activity activity, final OnAndroidNativeCallback callback) {
        if (activity == null) {
            notifyCallback(2005, "Activity is null.", null, callback);
            return false;
        }
        // The intent is fetched asynchronously; a successful task that returns a null intent is
        // treated as a failure and gets the fixed message below.
        PlayGames.getAchievementsClient(activity).getAchievementsIntent().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                try {
                    Intent intent = task.getResult();
                    // runOnUiThread runs the start at once when already on the UI thread, which is
                    // where task listeners added without an executor are called, so an exception
                    // from startActivityForResult then reaches the catch below. 2000 is reported
                    // as soon as the start is issued, not when the screen closes.
                    activity.runOnUiThread(() -> activity.startActivityForResult(intent, RC_ACHIEVEMENTS_UI));
                    Debug.D("[GooglePlayAchievement] Achievements UI opened.");
                    notifyCallback(2000, "Opened.", null, callback);
                } catch (Exception e) {
                    Debug.D("[GooglePlayAchievement] startActivity failed: " + e);
                    notifyCallback(2001, e.toString(), gmsStatus(e), callback);
                }
            } else {
                Exception e = task.getException();
                String errMsg = e != null ? e.toString() : "getAchievementsIntent failed";
                Debug.D("[GooglePlayAchievement] getAchievementsIntent failed: " + errMsg);
                notifyCallback(2001, errMsg, gmsStatus(e), callback);
            }
        });
        return true;
    }

    /**
     * Load the player's current achievement state into the success callback's
     * data field as a JSON array, one object per achievement:
     *
     *   {
     *     "id":              String — achievement id
     *     "name":            String — display name
     *     "desc":            String — description string
     *     "state":           int    — Achievement.STATE_* value
     *     "type":            int    — Achievement.TYPE_* value (1 = INCREMENTAL)
     *     "unlockedUrl":     String — unlocked image url
     *     "revealedUrl":     String — revealed image url
     *     "xp":              long   — XP value
     *     "lastUpdated":     long   — last-updated timestamp
     *     "curSteps":        int    — INCREMENTAL only; 0 otherwise
     *     "totalSteps":      int    — INCREMENTAL only; 0 otherwise
     *     "fmtCurSteps":     String — formatted current step count; "" otherwise
     *     "fmtTotalSteps":   String — formatted total step count; "" otherwise
     *   }
     */
    public boolean loadAchievements(final Activity activity, boolean forceReload, final OnAndroidNativeCallback callback) {
        if (activity == null) {
            notifyCallback(2005, "Activity is null.", null, callback);
            return false;
        }
        // forceReload true asks the client to skip cached data and fetch from the server;
        // result.isStale() is only logged. Success and failure go to separate listeners, so only
        // one of them reports.
        PlayGames.getAchievementsClient(activity).load(forceReload).addOnSuccessListener(result -> {
            com.google.android.gms.games.achievement.AchievementBuffer buffer = null;
            org.json.JSONArray arr;
            // Counts rows dropped by the per-item catch and only affects the success message. For
            // example, 12 rows with one bad row give "Loaded 11 skipped 1".
            int skipped = 0;
            try {
                buffer = result.get();
                // A null buffer counts as zero rows, which gives a successful "Loaded 0" with data
                // "[]".
                int count = buffer != null ? buffer.getCount() : 0;
                Debug.D("[GooglePlayAchievement] loadAchievements ok, count=" + count + ", stale=" + result.isStale());
                arr = new org.json.JSONArray();
                // Per-item try/catch: one malformed achievement must not fail the
                // whole load. Bad rows are logged and dropped, the rest of the
                // batch is returned.
                for (int i = 0; i < count; i++) {
                    try {
                        com.google.android.gms.games.achievement.Achievement a = buffer.get(i);
                        // Exceptions thrown while reading the row or building its object are
                        // counted as skipped rows, and the loop continues.
                        Json obj = buildAchievementJson(a, i);
                        arr.put(obj);
                    } catch (Exception e) {
                        skipped++;
                        Debug.D("[GooglePlayAchievement] skip achievement[" + i + "]: " + e);
                    }
                }
            } catch (Exception e) {
                // An exception outside the per-row catch, for example from result.get(), fails the
                // whole load with 2001. The return stops the success report below from running
                // with an unassigned array.
                Debug.D("[GooglePlayAchievement] loadAchievements parse failed: " + e);
                notifyCallback(2001, e.toString(), gmsStatus(e), callback);
                return;
            } finally {
                // Release failures are only logged.
                if (buffer != null) {
                    // The finally runs on both the success and the failure path, so the buffer is
                    // released after its rows have been copied into JSON and before the callback
                    // runs.
                    try { buffer.release(); }
                    catch (Exception e) { Debug.D("[GooglePlayAchievement] buffer release failed: " + e); }
                }
            }
            // arr is always assigned here, because the only path that skips its creation returns
            // from the catch; if toString yields null, the data falls back to "[]".
            String json = arr.toString();
            notifyCallback(2000,
                    "Loaded " + arr.length() + (skipped > 0 ? " skipped " + skipped : ""),
                    json == null ? "[]" : json,
                    callback
            );
        }).addOnFailureListener(e -> {
            // Handles failure of the load task itself: the message is the exception text and the
            // data is its status code when it is an ApiException.
            Debug.D("[GooglePlayAchievement] loadAchievements failed: " + String.valueOf(e));
            notifyCallback(2001, e.toString(), gmsStatus(e), callback);
        });
        return true;
    }

    /**
     * Copies one achievement into a flat JSON object and replaces null strings with "". Step
     * fields are read only for incremental achievements, so a standard achievement gets curSteps 0
     * and fmtCurSteps "". The index i is used only in the log line.
     */
    private static Json buildAchievementJson(com.google.android.gms.games.achievement.Achievement a, int i) {
        int type = a.getType();
        int state = a.getState();
        String id = nz(a.getAchievementId());
        String name = nz(a.getName());
        int curSteps = 0, totalSteps = 0;
        String fmtCurSteps = "", fmtTotalSteps = "";
        if (type == com.google.android.gms.games.achievement.Achievement.TYPE_INCREMENTAL) {
            curSteps = a.getCurrentSteps();
            totalSteps = a.getTotalSteps();
            fmtCurSteps = nz(a.getFormattedCurrentSteps());
            fmtTotalSteps = nz(a.getFormattedTotalSteps());
        }
        Debug.D("[GooglePlayAchievement] loaded[" + i + "] id=" + id + " name=" + name + " state=" + state + " type=" + type +
                (type == com.google.android.gms.games.achievement.Achievement.TYPE_INCREMENTAL ? " steps=" + curSteps + "/" + totalSteps : ""));
        return new com.t4f.json.Json()
                .putSafe("id", id)
                .putSafe("name", name)
                .putSafe("desc", nz(a.getDescription()))
                .putSafe("state", state)
                .putSafe("type", type)
                .putSafe("unlockedUrl", nz(a.getUnlockedImageUrl()))
                .putSafe("revealedUrl", nz(a.getRevealedImageUrl()))
                .putSafe("xp", a.getXpValue())
                .putSafe("lastUpdated", a.getLastUpdatedTimestamp())
                .putSafe("curSteps", curSteps)
                .putSafe("totalSteps", totalSteps)
                .putSafe("fmtCurSteps", fmtCurSteps)
                .putSafe("fmtTotalSteps", fmtTotalSteps);
    }

    /**
     * Turns an ApiException's status code into a decimal string, e.g. code 7 gives "7". Any other
     * exception, or null, gives null, which notifyCallback sends as "".
     */
    private static String gmsStatus(Exception e) {
        return e instanceof ApiException ? String.valueOf(((ApiException) e).getStatusCode()) : null;
    }

    /**
     * Sends null message and data as "", so the receiver never sees null strings; with no callback
     * the result is dropped silently.
     */
    private void notifyCallback(int code, String message, String data, OnAndroidNativeCallback callback) {
        if (callback == null) return;
        callback.OnAndroidNativeCallback(
                code,
                message == null ? "" : message,
                data == null ? "" : data
        );
    }

    // Maps null to an empty string.
    private static String nz(String s) { return s == null ? "" : s; }
}
