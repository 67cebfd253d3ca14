/*
 * Records microphone audio to an AAC ADTS file and plays audio files back, through static state
 * shared by every caller. startRecording checks RECORD_AUDIO; when it is missing, a dialog leads
 * to AudioRecordRequestPermissionActivity, whose result reaches permissionInterface and either
 * starts the recorder or reports PermissionDenied. While recording, a task on the main looper
 * reports the normalized volume every 100 ms. stopRecording stops the recorder, measures the file
 * with a separate MediaPlayer and reports the duration in seconds. Playback keeps one MediaPlayer
 * at a time and calls AudioPlayInterface when it ends or fails.
 */
package com.t4f.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.t4f.android.R;
import com.t4f.debug.Debug;

import java.io.IOException;
import java.util.Locale;

public class AudioRecordManager {
    /**
     * Activity from the latest accepted startRecording, used as the dialog's context.
     */
    private static Activity mContext;
    /**
     * Non-null from setupAndStartRecording until stop or a failed start; with isRecording it
     * decides isRecording().
     */
    private static MediaRecorder mediaRecorder;
    /**
     * The single playback player; each playRecording releases the previous one before creating
     * another.
     */
    private static MediaPlayer mediaPlayer;
    /**
     * Listener of the latest accepted recording; it receives the finish result and the volume
     * updates.
     */
    private static AudioRecordInterface mInterface;
    private static AudioPlayInterface mPlayInterface;
    /**
     * Bound to the main looper, so volume polling and onVolumeChanged run on the UI thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Output file of the current recording, read again in stopRecording to measure its length.
     */
    private static String currentAudioPath;
    /**
     * Set only when the user confirms the dialog; the permission activity hands its result to it.
     */
    private static RequestPermissionInterface permissionInterface;

    /**
     * Becomes true only after MediaRecorder.start returns without throwing.
     */
    private static boolean isRecording;

    /***
     * 开始录音
     * @param context
     */
    public static void startRecording(Activity context, String audioPath, AudioRecordInterface audioRecordInterface) {
        // A second start is refused with RecorderInitFailed, told to the new caller only. The
        // running recording continues to the earlier path and its own listener.
        if (isRecording()) {
            Debug.D("AudioRecordManager", "Recording is already active");
            if (audioRecordInterface != null) {
                audioRecordInterface.onRecordingFinished(false, TGSAudioRecordResultCode.RecorderInitFailed.getCode(), "Recorder initialization failed: Recording is already active", 0);
            }
            return;
        }
        // Stored before the permission check, so a denial or a setup failure is reported to this
        // caller.
        mInterface = audioRecordInterface;

        mContext = context;
        currentAudioPath = audioPath;

        // With the permission already held, recording starts before this method returns.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            setupAndStartRecording();
        } else {
            // Cancelling or dismissing this dialog reports PermissionDenied.
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.tgs_audio_permission_request)
                    .setPositiveButton(R.string.t4f_str_sure, (dialog, which) -> {
                        permissionInterface = new RequestPermissionInterface() {
                            @Override
                            public void onRequestPermissionsResult(boolean isGranted) {
                                if (isGranted) {
                                    setupAndStartRecording();
                                } else {
                                    if (mInterface != null) {
                                        mInterface.onRecordingFinished(false, TGSAudioRecordResultCode.PermissionDenied.getCode(), "Microphone permission denied.", 0);
                                    }
                                }
                            }
                        };
                        // The permission activity runs on top of the caller; its answer reaches
                        // permissionInterface after this method has returned.
                        Intent intent = new Intent(context, AudioRecordRequestPermissionActivity.class);
                        context.startActivity(intent);
                    })
                    .setNegativeButton(R.string.t4f_str_cancel, (dialog, which) -> dialog.cancel())
                    .setOnCancelListener(dialog -> {
                        if (mInterface != null) {
                            mInterface.onRecordingFinished(false, TGSAudioRecordResultCode.PermissionDenied.getCode(), "Microphone permission denied.", 0);
                        }
                    })
                    .show();
        }
    }

    /**
     * MediaRecorder needs this call order: source, then output format, then encoder and settings,
     * then prepare, then start; out of order it throws IllegalStateException. Audio is 16 kHz AAC
     * at 32 kbit/s.
     */
    private static void setupAndStartRecording() {
        mediaRecorder = new MediaRecorder();
        try {
            //MediaRecorder 设置录音的输入源
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            //MediaRecorder 设置输出音频为AAC ADTS文件
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            //AAC编码
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            //采样率
            mediaRecorder.setAudioSamplingRate(16000);
            //比特率
            mediaRecorder.setAudioEncodingBitRate(32000);
            //设置文件输出路径
            mediaRecorder.setOutputFile(currentAudioPath);
            //准备录音
            mediaRecorder.prepare();
            //开始录音
            mediaRecorder.start();

            // Setting the flag only here keeps isRecording() false when prepare or start throws.
            isRecording = true;
            // Polling starts only once the recorder is live, and it does nothing when no listener
            // was given.
            startVolumeMonitoring();
            Debug.D("AudioRecordManager", "Recording started");
        } catch (IOException | RuntimeException e) {
            // A failed prepare or start, for example with the microphone busy, leaves a recorder
            // that never started: it is released without stop, which would throw and report a
            // second failure.
            e.printStackTrace();
            mediaRecorder.release();
            mediaRecorder = null;
            if (mInterface != null) {
                mInterface.onRecordingFinished(false, TGSAudioRecordResultCode.RecorderInitFailed.getCode(), "Recorder initialization failed: " + e.getMessage(), 0);
            }
        }
    }

    public static void stopRecording() {
        if (mediaRecorder != null) {
            try {
                // Polling is removed first so it never reads the recorder after stop or release.
                stopVolumeMonitoring();
                mediaRecorder.stop();
                mediaRecorder.release();
                mediaRecorder = null;
                isRecording = false;
                // Measured from the finished file; a file that cannot be opened gives 0.
                float duration = getAudioDuration(currentAudioPath);

                if (mInterface != null) {
                    mInterface.onRecordingFinished(true, TGSAudioRecordResultCode.Success.getCode(), "Recording completed", duration);
                }
                Debug.D("AudioRecordManager", "Recording stopped");
            } catch (RuntimeException e) {
                // stop throws when no audio was captured; the recorder is released all the same.
                mediaRecorder.release();
                mediaRecorder = null;
                isRecording = false;
                Debug.D("AudioRecordManager", "stopRecording: " + e.getMessage());
                if (mInterface != null) {
                    mInterface.onRecordingFinished(false, TGSAudioRecordResultCode.RecordFailed.getCode(), "Failed to stop recording: " + e.getMessage(), 0);
                }
            }
        } else {
            // With no recorder nothing is reported to the listener; only the flag is reset.
            isRecording = false;
            Debug.D("AudioRecordManager", "Recording is not active or MediaRecorder is null");
        }
    }

    /***
     * 播放音频
     * @param path
     */
    public static void playRecording(String path, AudioPlayInterface audioPlayInterface) {
        // The listener is replaced before the old player is stopped, and stopPlaying calls no
        // listener, so the earlier caller gets no finish.
        mPlayInterface = audioPlayInterface;
        // The earlier player is released, whether it is still playing, finished or failed.
        if (mediaPlayer != null) {
            stopPlaying();
        }

        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(path);
            // prepare is synchronous and blocks the calling thread until the file is ready.
            mediaPlayer.prepare();
            mediaPlayer.start();

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (mPlayInterface != null) {
                        mPlayInterface.onPlayFinish();
                    }
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    if (mPlayInterface != null) {
                        mPlayInterface.onPlayFinish();
                    }
                    // Returning true keeps MediaPlayer from also calling the completion listener,
                    // so the finish is reported once.
                    return true;
                }
            });
            Debug.D("AudioRecordManager", "Playback started");
        } catch (IOException e) {
            // A missing or unreadable file ends the playback at once: the player is released and
            // the caller told.
            Debug.D("AudioRecordManager", "Failed to play audio: " + e.getMessage());
            mediaPlayer.release();
            mediaPlayer = null;
            if (mPlayInterface != null) {
                mPlayInterface.onPlayFinish();
            }
        }
    }

    /**
     * Releases without calling onPlayFinish; stop is called only while playing, because a paused
     * or completed player needs only release.
     */
    public static void stopPlaying() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
            Debug.D("AudioRecordManager", "Playback stopped");
        }
    }

    public static boolean isRecording() {
        // Both conditions are needed: the flag alone could outlive a recorder set to null.
        return mediaRecorder != null && isRecording;
    }

    /**
     * Pending polling runnable, or null when no polling is scheduled.
     */
    private static Runnable volumeMonitorTask;

    private static void startVolumeMonitoring() {
        if (mInterface == null) {
            return;
        }

        volumeMonitorTask = new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (mediaRecorder) {
                        if (mediaRecorder != null && isRecording) {
                            // getMaxAmplitude returns the peak since its previous call, so each
                            // tick reports the loudest sample of the last 100 ms.
                            int amplitude = mediaRecorder.getMaxAmplitude();
                            if (amplitude > 0) {
                                // Scales the 16-bit peak to 0..1, e.g. 16384 / 32767 ≈ 0.5000 is
                                // formatted as "0.50", and 32767 becomes "1.00".
                                float normalizedVolume = (float) amplitude / 32767f;
                                if (normalizedVolume > 1.0f) {
                                    normalizedVolume = 1.0f;
                                }
                                // Locale.US keeps the decimal point, as in the fixed "0.00".
                                mInterface.onVolumeChanged(String.format(Locale.US, "%.2f", normalizedVolume));
                            } else {
                                mInterface.onVolumeChanged("0.00");
                            }
                            // The task reschedules itself, so the chain runs until
                            // stopVolumeMonitoring removes it or recording ends.
                            mainHandler.postDelayed(this, 100);
                        } else {
                            // Once recording has ended, the chain stops instead of rescheduling.
                            stopVolumeMonitoring();
                        }
                    }
                } catch (Exception e) {
                    stopVolumeMonitoring();
                }
            }
        };

        mainHandler.post(volumeMonitorTask);
    }

    /**
     * Removing the callback drops the next pending tick; clearing the field makes repeated calls
     * do nothing.
     */
    private static void stopVolumeMonitoring() {
        if (volumeMonitorTask != null && mainHandler != null) {
            mainHandler.removeCallbacks(volumeMonitorTask);
            volumeMonitorTask = null;
        }
    }

    /**
     * Carries the permission activity's answer back into startRecording's flow.
     */
    private interface RequestPermissionInterface {
        void onRequestPermissionsResult(boolean isGranted);
    }

    /**
     * Sent to listeners as plain ints through getCode, e.g. PermissionDenied is reported as 2.
     */
    public enum TGSAudioRecordResultCode {
        Unknown(0),           // 默认未知错误
        Success(1),           // 录音成功结束
        PermissionDenied(2),  // 麦克风权限被拒绝
        RecorderInitFailed(3), // 录音器初始化失败
        RecordFailed(4),      // 录音失败
        EncodeError(5);         //音频编码失败

        private final int code;

        TGSAudioRecordResultCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }


    /**
     * Reported from the thread that ends the recording, or from the main thread for permission and
     * volume events.
     */
    public interface AudioRecordInterface {
        /***
         * 录音完成回调
         * @param success 是否成功
         * @param resultCode 结果代码
         * @param message 状态消息
         * @param duration 持续时间
         */
        void onRecordingFinished(boolean success, int resultCode, String message, float duration);

        /**
         * Two-decimal string from "0.00" to "1.00", always with a dot as the decimal separator.
         */
        void onVolumeChanged(String volume);
    }

    public interface AudioPlayInterface {
        void onPlayFinish();
    }

    /**
     * Opens the file in a separate player so the playback player is untouched; getDuration's
     * milliseconds are turned into seconds, e.g. 2500 gives 2.5, and the player is released in
     * finally even when opening fails.
     */
    private static float getAudioDuration(String path) {
        float duration = 0;
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            duration = mediaPlayer.getDuration();
            duration = duration / 1000.0f;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            mediaPlayer.release();
        }
        return duration;
    }

    /***
     * 录音权限方法
     */
    public static class AudioRecordRequestPermissionActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Asks at once on creation; the code 2346 is checked again in the result handler.
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 2346);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // The result is forwarded only when the first requested permission is RECORD_AUDIO.
            // Empty arrays, as after an interrupted request, count as a denial.
            if (requestCode == 2346 && (permissions.length == 0 || permissions[0].equals(Manifest.permission.RECORD_AUDIO))) {
                // A missing result counts as denied, e.g. an empty grantResults gives
                // PERMISSION_DENIED and so false.
                int result = grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED;
                permissionInterface.onRequestPermissionsResult(result == PackageManager.PERMISSION_GRANTED);
                finish();
            }
        }
    }
}
