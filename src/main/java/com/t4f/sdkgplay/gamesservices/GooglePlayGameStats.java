/*
 * Wraps the Play Games events client so that a counter can be incremented, or all event counters
 * can be loaded as a JSON array string. Every outcome passes through notifyCallback. It hands the
 * listener an int code and two non-null strings, and does nothing when the listener is null. The
 * increment call is fire-and-forget. In load, a true return only means the request was issued; the
 * callback arrives later from the success or failure listener. For failures caused by an
 * ApiException, the data string carries that exception's status code.
 */
package com.t4f.sdkgplay.gamesservices;

import android.app.Activity;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.event.Event;
import com.google.android.gms.games.event.EventBuffer;
import com.t4f.debug.Debug;
import com.t4f.json.Json;
import com.t4f.sdk.core.OnAndroidNativeCallback;

import org.json.JSONArray;

public class GooglePlayGameStats {

    /**
     * Increment an event counter by amount.
     *
     * @param activity   any activity
     * @param eventId    the event ID defined in Play Console
     * @param amount     non-negative delta to add
     * @param onListener notified on success or failure
     * @return true if call scheduled
     */
    public boolean increment(Activity activity, String eventId, int amount, OnAndroidNativeCallback onListener) {
        // A zero amount passes this check, and only negative deltas are rejected; all failures
        // here report code 2005 synchronously before returning false.
        if (activity == null || eventId == null || eventId.length() == 0 || amount < 0) {
            notifyCallback(2005, "Invalid args.", null, onListener);
            return false;
        }
        // The call's result is not awaited, so the 2000 callback that follows only confirms the
        // increment was issued, not that the server applied it.
        PlayGames.getEventsClient(activity).increment(eventId, amount);
        Debug.D("[GooglePlayGameStats] increment: " + eventId + " +" + amount);
        notifyCallback(2000, "Incremented.", null, onListener);
        return true;
    }

    /**
     * Load event counters from Google Play Services.
     *
     * @param activity       any activity
     * @param forceReload    true to fetch fresh data from server
     * @param onLoadListener notified with JSON payload on success
     * @return true if call scheduled
     */
    public boolean load(Activity activity, boolean forceReload,
                        OnAndroidNativeCallback onLoadListener) {
        if (activity == null) {
            notifyCallback(2005, "Activity is null.", null, onLoadListener);
            return false;
        }
        PlayGames.getEventsClient(activity).load(forceReload)
            .addOnSuccessListener(response -> {
                // Declared outside the try so the finally block can release the buffer even when
                // parsing throws part-way through.
                EventBuffer buffer = null;
                JSONArray jArr;
                int skipped = 0;
                try {
                    buffer = response.get();
                    // A null buffer is treated as zero events, so the loop is skipped and the
                    // callback receives "[]".
                    int count = (buffer != null) ? buffer.getCount() : 0;
                    Debug.D("[GooglePlayGameStats] load ok, count=" + count +
                        ", stale=" + response.isStale());
                    jArr = new JSONArray();
                    for (int i = 0; i < count; i++) {
                        try {
                            // Each event has its own try so one bad entry is skipped and counted
                            // instead of failing the whole load; for example, five events with one
                            // throwing give the message "Loaded 4 skipped 1".
                            jArr.put(buildEventJson(buffer.get(i), i));
                        } catch (Exception ex) {
                            skipped++;
                            Debug.D("[GooglePlayGameStats] skip event[" + i + "]: " + ex);
                        }
                    }
                } catch (Exception e) {
                    Debug.D("[GooglePlayGameStats] load parse failed: " + e);
                    // After this, the return still runs the finally, so the buffer is released and
                    // the success callback below is never reached; the listener fires exactly
                    // once.
                    notifyCallback(2001, e.toString(), gmsStatus(e), onLoadListener);
                    return;
                } finally {
                    // Release happens only after every buffer.get(i) has been turned into JSON,
                    // because the Event objects are read from the buffer inside the loop.
                    if (buffer != null) {
                        try { buffer.release(); } catch (Exception ex) {
                            Debug.D("[GooglePlayGameStats] buffer release failed: " + ex);
                        }
                    }
                }
                String jsonData = jArr.toString();
                notifyCallback(2000, "Loaded " + jArr.length() + (skipped > 0 ? " skipped " + skipped : ""),
                    (jsonData == null) ? "[]" : jsonData, onLoadListener);
            })
            .addOnFailureListener(e -> {
                Debug.D("[GooglePlayGameStats] load failed: " + e);
                notifyCallback(2001, e.toString(), gmsStatus(e), onLoadListener);
            });
        return true;
    }

    /**
     * Null fields become empty strings, so every key is always present in each object; idx is used
     * only in the log line.
     */
    private static Json buildEventJson(Event e, int idx) {
        String id = nz(e.getEventId());
        String name = nz(e.getName());
        long value = e.getValue();
        Debug.D("[GooglePlayGameStats] event[" + idx + "] id=" + id + " name=" + name + " value=" + value);
        return new Json()
            .putSafe("id", id)
            .putSafe("name", name)
            .putSafe("desc", nz(e.getDescription()))
            .putSafe("value", value)
            .putSafe("fmtValue", nz(e.getFormattedValue()))
            .putSafe("iconUrl", nz(e.getIconImageUrl()))
            .putSafe("visible", e.isVisible());
    }

    /**
     * Exceptions other than ApiException yield null, which notifyCallback turns into an empty data
     * string.
     */
    private static String gmsStatus(Exception e) {
        return (e instanceof ApiException) ? String.valueOf(((ApiException) e).getStatusCode()) : null;
    }

    /**
     * Null message or data are replaced by "", so the listener never receives null strings.
     */
    private void notifyCallback(int retcode, String retmsg, String retdata,
                                OnAndroidNativeCallback onListener) {
        if (onListener != null) {
            onListener.OnAndroidNativeCallback(retcode,
                (retmsg != null) ? retmsg : "",
                (retdata != null) ? retdata : "");
        }
    }

    private static String nz(String s) { return (s != null) ? s : ""; }
}
