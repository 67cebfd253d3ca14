/*
 * Writes and reads a named Play Games saved-game slot and reports through OnAndroidNativeCallback
 * with 2005 for bad arguments, 2000 for success and 2001 for failure. Both operations open the
 * slot with create-if-missing and the most-recently-modified conflict policy, then work with the
 * returned snapshot. save writes the given bytes and commits them with a fixed description. load
 * reads all the bytes, returns them as a Base64 string and then discards its handle. Every opened
 * snapshot is closed either by commitAndClose or by discardQuietly.
 */
package com.t4f.sdkgplay.gamesservices;

import android.app.Activity;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.t4f.debug.Debug;
import com.t4f.sdk.core.OnAndroidNativeCallback;

/**
 * Google Play Games Saved Games (snapshots) backed cloud save provider.
 */
public class GooglePlayCloudSave {

    /**
     * data must not be null, but a zero-length array is passed to writeBytes like any other.
     */
    public boolean save(final Activity activity, final String fileName, final byte[] data, final OnAndroidNativeCallback callback) {
        if (activity == null || fileName == null || data == null) {
            notifyCallback(2005, "Invalid args.", null, callback);
            return false;
        }
        final SnapshotsClient client = PlayGames.getSnapshotsClient(activity);
        // Create the slot if it doesn't exist yet.
        client.open(fileName, true, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED)
                .addOnCompleteListener(task -> {
                    // A failed open, or a successful one with no result, reports 2001; nothing was
                    // opened, so nothing needs closing.
                    if (!task.isSuccessful() || task.getResult() == null) {
                        notifyCallback(2001, task.getException() != null ? task.getException().toString() : "open failed", gmsStatus(task.getException()), callback);
                        return;
                    }
                    SnapshotsClient.DataOrConflict<Snapshot> dataOrConflict = task.getResult();
                    Snapshot snapshot = dataOrConflict.getData();
                    // Without a snapshot there is nothing to write into, so save fails here,
                    // whereas load treats the same case as an empty slot.
                    if (snapshot == null) {
                        notifyCallback(2001, "Snapshot is null.", null, callback);
                        return;
                    }
                    try {
                        SnapshotContents contents = snapshot.getSnapshotContents();
                        // Missing contents and a false return from writeBytes are both failures,
                        // and the snapshot is discarded before the report.
                        if (contents == null || !contents.writeBytes(data)) {
                            discardQuietly(client, snapshot);
                            notifyCallback(2001, "Write snapshot contents failed.", null, callback);
                            return;
                        }
                        // Every save replaces the slot's description with this fixed text; no
                        // other metadata is changed.
                        SnapshotMetadataChange change = new SnapshotMetadataChange.Builder()
                                .setDescription("TGS account sync")
                                .build();
                        // commitAndClose both writes and closes the snapshot, so no discard
                        // follows on this path, and its result alone decides between 2000 and
                        // 2001.
                        client.commitAndClose(snapshot, change).addOnCompleteListener(commitTask -> {
                            if (commitTask.isSuccessful()) {
                                notifyCallback(2000, "Saved.", null, callback);
                            } else {
                                notifyCallback(2001, commitTask.getException() != null ? commitTask.getException().toString() : "commit failed", gmsStatus(commitTask.getException()), callback);
                            }
                        });
                    } catch (Exception e) {
                        Debug.D("CloudSave.save exception: " + e);
                        discardQuietly(client, snapshot);
                        notifyCallback(2001, "Write failed: " + e, gmsStatus(e), callback);
                    }
                });
        return true;
    }

    public boolean load(final Activity activity, final String fileName, final OnAndroidNativeCallback callback) {
        if (activity == null || fileName == null) {
            notifyCallback(2005, "Invalid args.", null, callback);
            return false;
        }
        final SnapshotsClient client = PlayGames.getSnapshotsClient(activity);
        client.open(fileName, true, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED)
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful() || task.getResult() == null) {
                        notifyCallback(2001, task.getException() != null ? task.getException().toString() : "open failed", gmsStatus(task.getException()), callback);
                        return;
                    }
                    SnapshotsClient.DataOrConflict<Snapshot> dataOrConflict = task.getResult();
                    Snapshot snapshot = dataOrConflict.getData();
                    if (snapshot == null) {
                        // A missing snapshot is reported as success with empty data, the same data
                        // an existing but empty slot produces, so callers cannot tell the two
                        // apart by the data.
                        notifyCallback(2000, "Empty slot.", "", callback);
                        return;
                    }
                    try {
                        SnapshotContents contents = snapshot.getSnapshotContents();
                        if (contents == null) {
                            notifyCallback(2001, "Snapshot contents is null.", null, callback);
                            return;
                        }
                        byte[] bytes = contents.readFully();
                        // NO_WRAP keeps the output on one line with no trailing newline; for
                        // example, the bytes 1, 2, 3 become "AQID".
                        String b64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
                        notifyCallback(2000, "Loaded.", b64, callback);
                    } catch (Exception e) {
                        Debug.D("CloudSave.load exception: " + e);
                        notifyCallback(2001, "Read failed: " + e, gmsStatus(e), callback);
                    } finally {
                        // Loading never changes the slot, so the snapshot is always discarded
                        // rather than committed, both on success and after an error.
                        discardQuietly(client, snapshot);
                    }
                });
        return true;
    }

    private static String gmsStatus(Exception e) {
        return e instanceof ApiException ? String.valueOf(((ApiException) e).getStatusCode()) : null;
    }

    /**
     * Closes the snapshot without writing; exceptions are only logged, so a failed close never
     * replaces the result being reported.
     */
    private static void discardQuietly(SnapshotsClient client, Snapshot snapshot) {
        try {
            client.discardAndClose(snapshot);
        } catch (Exception e) {
            Debug.D("CloudSave.discardAndClose exception: " + e);
        }
    }

    private void notifyCallback(int code, String message, String data, OnAndroidNativeCallback callback) {
        if (callback != null) {
            callback.OnAndroidNativeCallback(
                    code,
                    message == null ? "" : message,
                    data == null ? "" : data
            );
        }
    }
}
