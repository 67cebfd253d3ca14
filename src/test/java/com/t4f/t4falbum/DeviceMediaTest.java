/*
 * Runs the game's device helpers from a CustomUnityPlayerActivity under Robolectric. It covers the
 * emulator check reached through its bound AIDL service, saving an image through the FileHandler
 * activity, and AudioRecordManager's recording, playback and microphone permission flow. Results
 * from the save and recorder callbacks are appended to results as strings, so each test compares
 * the exact sequence reported. Robolectric shadows supply build properties, media durations and
 * exceptions, and one custom shadow makes the recorder fail to start or stop.
 */
package com.t4f.t4falbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.provider.MediaStore;

import com.minelor.k1.CustomUnityPlayerActivity;
import com.t4f.sdk.device.EmulatorCheckService;
import com.t4f.sdk.device.IEmulatorCheckAidlInterface;
import com.t4f.utils.AudioRecordManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Emulator check, save to gallery and voice recorder, as the game calls them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceMediaTest {
    private final Activity game = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().get();
    private final List<String> results = new ArrayList<>();
    /**
     * One recorder callback is shared by the recording tests. Finished recordings are stored as
     * success, code, message and duration separated by spaces, for example "true 1 Recording
     * completed 2.5", and volume readings as "volume " plus the value.
     */
    private final AudioRecordManager.AudioRecordInterface recorder = new AudioRecordManager.AudioRecordInterface() {
        @Override
        public void onRecordingFinished(boolean success, int resultCode, String message, float duration) {
            results.add(success + " " + resultCode + " " + message + " " + duration);
        }

        @Override
        public void onVolumeChanged(String volume) {
            results.add("volume " + volume);
        }
    };

    @After
    public void stopRecorder() {
        // AudioRecordManager is used through static calls, so stopping here keeps one test's
        // recording from running into the next; SDK_INT is a static field too, so the 28 set by
        // the storage-permission test is put back to 35.
        AudioRecordManager.stopRecording();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    @Test
    public void emulatorServiceAnswersFromTheBuildProperties() throws Exception {
        Intent intent = new Intent(game, EmulatorCheckService.class);
        // The service is created and its binder turned into the AIDL interface in-process, so
        // isEmulator runs directly on the test thread.
        IEmulatorCheckAidlInterface check = IEmulatorCheckAidlInterface.Stub.asInterface(
                Robolectric.buildService(EmulatorCheckService.class, intent).create().get().onBind(intent));
        // The fingerprint stays the same for both checks, so only the hardware value changes the
        // answer.
        ShadowBuild.setFingerprint("samsung/a52qnsxx/a52q:14/UP1A.231005.007/A525FXXU6FXD1:user/release-keys");
        ShadowBuild.setHardware("qcom");
        assertFalse(check.isEmulator());
        ShadowBuild.setHardware("ranchu");
        assertTrue(check.isEmulator());
    }

    private Activity saveThroughFileHandler(File image) {
        // The save goes through the FileHandler activity that saveImage2Album starts. Building
        // that activity from the started intent runs its setup, and its result reaches the
        // callback that appends to results.
        FileHandler.saveImage2Album(image.getPath(), (success, message) -> results.add(success + " " + message));
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(FileHandler.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(FileHandler.class, started).setup().get();
    }

    @Test
    public void imageIsCopiedIntoANewMediaStoreRow() throws Exception {
        File image = new File(game.getCacheDir(), "shot.png");
        Files.write(image.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        // The stream is registered for the row URI ending in /1, which the new row is expected to
        // get; the seven bytes written to the file must all arrive in it.
        shadowOf(game.getContentResolver()).registerOutputStream(
                android.net.Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), stored);

        Activity handler = saveThroughFileHandler(image);

        // A successful save reports true with an empty message, which gives "true ".
        assertEquals(List.of("true "), results);
        ShadowContentResolver.InsertStatement row = shadowOf(game.getContentResolver()).getInsertStatements().get(0);
        assertEquals("shot.png", row.getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("image/png", row.getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals(7, stored.size());
        assertTrue(handler.isFinishing());
    }

    @Test
    public void belowApi29StoragePermissionIsAskedAndADenialReportsFailure() {
        // On API 28 the handler first asks for storage permission with request code 10011, so
        // nothing has been reported yet.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        Activity handler = saveThroughFileHandler(new File(game.getCacheDir(), "shot.png"));
        assertTrue(results.isEmpty());
        assertEquals(10011, shadowOf(handler).getLastRequestedPermission().requestCode);

        // The denial is fed back with the same request code; it reports false with its message and
        // finishes the handler.
        handler.onRequestPermissionsResult(10011, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(List.of("false the user denied permission to access the album"), results);
        assertTrue(handler.isFinishing());
    }

    @Test
    public void recordingStopsWithItsDurationAndPlaysBack() {
        // With the permission granted, recording starts at once, and after 150 ms the first
        // callback is a volume reading written with two decimals.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String path = new File(game.getCacheDir(), "voice.aac").getPath();
        AudioRecordManager.startRecording(game, path, recorder);
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        assertTrue(AudioRecordManager.isRecording());
        assertEquals("volume 0.00", results.get(0));

        // A second start while recording fails with code 3, the refusal's message and a duration
        // of 0.0; the running recording carries on, as the later stop shows.
        AudioRecordManager.startRecording(game, path, recorder);
        assertEquals("false 3 Recorder initialization failed: Recording is already active 0.0", results.get(results.size() - 1));

        // The recorded file is given a 2500 ms duration and no prepare delay, so stopping reports
        // 2.5 seconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2500, 0));
        AudioRecordManager.stopRecording();
        assertFalse(AudioRecordManager.isRecording());
        assertEquals("true 1 Recording completed 2.5", results.get(results.size() - 1));

        final int[] finished = new int[1];
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created is collected. Idling 3 seconds runs past the 2.5-second clip,
        // so the finished callback runs exactly once.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        AudioRecordManager.playRecording(path, () -> finished[0]++);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(1, finished[0]);

        // A file that is gone ends at once; the finished player before it is released.
        String missing = new File(game.getCacheDir(), "gone.aac").getPath();
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new FileNotFoundException(missing));
        AudioRecordManager.playRecording(missing, () -> finished[0]++);
        // The finished callback has already run, without any idling.
        assertEquals(2, finished[0]);
        // players.get(0) is the first playback and get(1) the failed one, and both must have
        // reached END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
    }

    /** The device's recorder while another app holds the microphone: start fails, and stop fails with nothing captured. */
    @Implements(MediaRecorder.class)
    public static class ShadowBusyMicrophone extends ShadowMediaRecorder {
        /**
         * Both fields are static, so the test can set busy before the recorder exists and read
         * back the most recently started recorder; last is replaced on every start.
         */
        static boolean busy;
        static ShadowBusyMicrophone last;

        @Implementation
        @Override
        protected void start() {
            last = this;
            if (busy) {
                throw new IllegalStateException("start failed: microphone in use");
            }
            super.start();
        }

        @Implementation
        @Override
        protected void stop() {
            // stop always throws, so stopping any started recording fails.
            throw new RuntimeException("stop failed: no audio captured");
        }
    }

    @Test
    @Config(shadows = ShadowBusyMicrophone.class)
    public void aRecorderThatCannotStartOrStopIsReleasedWithOneResult() {
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String path = new File(game.getCacheDir(), "voice.aac").getPath();
        ShadowBusyMicrophone.busy = true;
        AudioRecordManager.startRecording(game, path, recorder);
        // A refused start reports code 3 with the exception's message, and that recorder must end
        // released.
        assertEquals(List.of("false 3 Recorder initialization failed: start failed: microphone in use 0.0"), results);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, ShadowBusyMicrophone.last.getState());

        ShadowBusyMicrophone.busy = false;
        // With busy cleared the start succeeds, but stop throws, which gives a single code-4
        // result, a released recorder and recording turned off.
        AudioRecordManager.startRecording(game, path, recorder);
        assertTrue(AudioRecordManager.isRecording());
        AudioRecordManager.stopRecording();
        assertEquals("false 4 Failed to stop recording: stop failed: no audio captured 0.0", results.get(results.size() - 1));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, ShadowBusyMicrophone.last.getState());
        assertFalse(AudioRecordManager.isRecording());
    }

    @Test
    public void deniedMicrophoneGivesCode2AfterTheRequest() {
        // Without RECORD_AUDIO, the manager first shows a dialog with the permission text, and its
        // positive button starts the permission activity.
        AudioRecordManager.startRecording(game, new File(game.getCacheDir(), "voice.aac").getPath(), recorder);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(game.getString(com.t4f.android.R.string.tgs_audio_permission_request), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        Intent request = shadowOf(game).getNextStartedActivity();
        Activity asking = Robolectric.buildActivity(AudioRecordManager.AudioRecordRequestPermissionActivity.class, request).setup().get();
        // The permission activity asks with request code 2346, and the denial is fed back with
        // that same code.
        assertEquals(2346, shadowOf(asking).getLastRequestedPermission().requestCode);
        asking.onRequestPermissionsResult(2346, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});

        // A denial reports code 2 with a duration of 0.0, and no recording starts.
        assertEquals(List.of("false 2 Microphone permission denied. 0.0"), results);
        assertFalse(AudioRecordManager.isRecording());

        // An interrupted request delivers empty arrays, which count as a denial too.
        asking.onRequestPermissionsResult(2346, new String[0], new int[0]);
        assertEquals(2, results.size());
        // The second denial adds a second result identical to the first.
        assertEquals(results.get(0), results.get(1));
    }
}
