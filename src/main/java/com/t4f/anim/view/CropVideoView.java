/*
 * Plays a silent, looping video scaled to cover its bounds and reports progress as an integer
 * status to one listener. play, playFirstFrame and prepare each resolve the MediaSource to a Uri
 * through the loader and hand it to VideoView. The prepared callback then configures the player,
 * optionally seeks to show a still first frame, and marks the view ready. Two flags coordinate
 * lifecycle calls: handlePause records that it stopped playback, and handleResume restarts only
 * then and only outside first-frame mode.
 */
package com.t4f.anim.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.VideoView;

import com.t4f.anim.loader.DefaultVideoContentLoader;
import com.t4f.anim.loader.VideoContentLoader;
import com.t4f.anim.model.AnimStatus;
import com.t4f.anim.source.MediaSource;
import com.t4f.debug.Debug;

import java.util.Locale;

/**
 * 视频等比裁剪填充（类似CSS的background-size: cover）
 * 使用VideoView但拦截自动开屏播放，通过onPrepared回调手动控制。
 * 外部使用flag控制播放状态：会根据flag启动或暂停播放。
 * <p>
 * 生命周期管理：接入方需要在 Activity/Fragment 的相应生命周期回调中，
 * 调用 {@link #handleResume()} 和 {@link #handlePause()}。
 * </p>
 */
public class CropVideoView extends VideoView implements IAnimView {

    private static final String TAG = "CropVideoView";

    /**
     * Holds the last video size reported by the prepared callback. It is 0 until then, which makes
     * onMeasure fall back to the default size.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    
    // ===== 手动控制播放相关 =====
    // 首帧显示模式：只解码第一帧，不播放
    private boolean shouldShowFirstFrameOnly = false;
    // 正在首帧模式：阻止 handleResume 自动启动播放
    private boolean inFirstFrameMode = false;
    // 是否被生命周期暂停：用于 handleResume 判断是否需要恢复播放
    private boolean pausedByLifecycle = false;

    // ===== 视频加载相关 =====
    private final VideoContentLoader videoLoader = new DefaultVideoContentLoader();

    // ===== 状态管理相关 =====
    // 状态值：-1 错误，0 加载中，1 就绪，2 播放中，3 暂停
    private final AnimStatus animStatus = new AnimStatus(0);
    /**
     * Only one listener is kept: setting a new one replaces the old, and null turns notifications
     * off.
     */
    private StatusListener statusListener = null;

    public CropVideoView(Context context) {
        super(context);
        initVideoView();
    }

    public CropVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initVideoView();
    }

    public CropVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initVideoView();
    }

    /**
     * 初始化 VideoView 配置
     */
    private void initVideoView() {
        // Android 8.0+: 设置不获取音频焦点（静音播放）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE);
        }
        
        // 移除 MediaController（不需要控制栏）
        setMediaController(null);
        
        // 设置错误监听
        setOnErrorListener((mp, what, extra) -> {
            Debug.D(TAG, String.format(Locale.US, 
                    "Failed to play video: what=%d, extra=%d", what, extra));
            // Returning true marks the error as handled, so VideoView neither shows its own error
            // dialog nor calls a completion listener.
            updateStatus(-1);
            return true;
        });

        // 设置准备完成监听：设置 SurfaceHolder 和循环播放
        setOnPreparedListener(mp -> {
            // Volume 0 and looping are applied on every prepare, because each setVideoURI prepares
            // the player anew.
            this.getHolder().setFormat(PixelFormat.OPAQUE);
            mp.setVolume(0, 0);  // 静音播放
            mp.setLooping(true);
            // Passes the real dimensions to onMeasure through setVideoSize, which requests a
            // layout only when they change.
            setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
            
            Debug.D(TAG, String.format(Locale.US, 
                    "onPrepared: videoSize=%dx%d, firstFrameOnly=%s, inFirstFrameMode=%s",
                    mp.getVideoWidth(), mp.getVideoHeight(), shouldShowFirstFrameOnly, inFirstFrameMode));
            
            if (shouldShowFirstFrameOnly) {
                try {
                    // 执行非零偏移的寻址，确保视频解码到第一帧
                    // 不能用 seekTo(0)，否则认为是 no-op
                    seekTo(1);
                    Debug.D(TAG, "onPrepared: seekTo(1) for first frame");
                } catch (Exception e) {
                    Debug.D(TAG, String.format("Failed to seek first frame: %s", e.getMessage()));
                    e.printStackTrace();
                } finally {
                    // The flag is cleared whether or not the seek worked, so only the prepare
                    // started by playFirstFrame seeks. inFirstFrameMode stays set until play or
                    // forcePlay clears it.
                    shouldShowFirstFrameOnly = false;
                }
            }
            
            // 未在播放时标记为就绪
            if (animStatus.getStatus() != 2) {
                updateStatus(1);
            }
        });
    }

    /**
     * 通知状态监听器
     */
    private void notifyStatusChanged() {
        if (statusListener != null) {
            Debug.D(TAG, String.format("notifyStatusChanged: %s", animStatus.getStatus()));
            statusListener.onStatusChanged(animStatus);
        }
    }
    
    /**
     * 更新播放状态并通知监听器（如果必要）
     */
    private void updateStatus(int newStatus) {
        int oldStatus = animStatus.getStatus();
        
        // 状态相同时跳过所有操作
        if (oldStatus == newStatus) {
            return;
        }
        
        // 更新状态
        animStatus.setStatus(newStatus);
        
        // 状态变化后，如果新状态与旧状态不同，则触发通知
        if (animStatus.getStatus() != oldStatus) {
            notifyStatusChanged();
        }
    }

    /**
     * 播放视频
     */
    @Override
    public void play(MediaSource url) {
        // Leaving first-frame mode here lets handleResume restart this playback after a lifecycle
        // pause.
        exitFirstFrameMode();
        try {
            updateStatus(0);
            Uri videoUri = videoLoader.load(getContext(), url);
            setVideoURI(videoUri);
            start();
            updateStatus(2);
            Debug.D(TAG, "play: start called, status=PLAYING");
        } catch (Exception e) {
            // Only failures from loading or setting the Uri land here. Errors during the
            // asynchronous preparation arrive through the error listener instead.
            updateStatus(-1);
            Debug.D(TAG, String.format("Failed to play video: %s, error=%s", url, e.getMessage()));
            e.printStackTrace();
        }
    }

    /**
     * 播放视频的首帧
     */
    @Override
    public void playFirstFrame(MediaSource url) {
        try {
            // 设置首帧模式标志，从源头控制
            shouldShowFirstFrameOnly = true;
            // 进入首帧模式：阻止生命周期自动启动播放
            inFirstFrameMode = true;
            
            // 通知状态监听器加载开始
            updateStatus(0);
            
            // 加载视频URI
            Uri videoUri = videoLoader.load(getContext(), url);
            
            // 设置新的URI会触发prepare，onPrepared回调会处理首帧的寻址
            setVideoURI(videoUri);
        } catch (Exception e) {
            // 通知状态监听器错误
            updateStatus(-1);
            Debug.D(TAG, String.format("Failed to prepare first frame video: %s, error=%s", url, e.getMessage()));
            e.printStackTrace();
        }
    }

    /**
     * Works like playFirstFrame without setting shouldShowFirstFrameOnly, so no seek happens. The
     * view then sits at status 1 until forcePlay starts it.
     */
    @Override
    public void prepare(MediaSource url) {
        try {
            // 进入首帧模式：阻止生命周期自动启动播放
            inFirstFrameMode = true;

            // 通知状态监听器加载开始
            updateStatus(0);

            // 加载视频URI
            Uri videoUri = videoLoader.load(getContext(), url);

            // 设置新的URI会触发prepare，完成后由onPrepared回调更新状态
            setVideoURI(videoUri);
        } catch (Exception e) {
            // 通知状态监听器错误
            updateStatus(-1);
            Debug.D(TAG, String.format("Failed to prepare video: %s, error=%s", url, e.getMessage()));
            e.printStackTrace();
        }
    }

    /**
     * 设置视频尺寸并触发重新布局。
     * 如果视频尺寸未发生变化，则不触发重新布局。
     *
     * @param videoWidth  视频宽度
     * @param videoHeight 视频高度
     */
    public void setVideoSize(int videoWidth, int videoHeight) {
        // Non-positive sizes, which a player reports when the size is unknown, are ignored so the
        // previous size stays in effect.
        if (videoWidth <= 0 || videoHeight <= 0) {
            return;
        }
        
        if (videoWidth != mVideoWidth || videoHeight != mVideoHeight) {
            Debug.D(TAG, String.format(Locale.US, 
                    "setVideoSize changed: old=%dx%d, new=%dx%d",
                    mVideoWidth, mVideoHeight, videoWidth, videoHeight));
            mVideoWidth = videoWidth;
            mVideoHeight = videoHeight;
            requestLayout();
        }
    }

    /**
     * 退出首帧模式。
     * <p>
     * 取消首帧显示模式并恢复正常状态追踪。通常在用户触发播放操作前调用。
     * </p>
     */
    private void exitFirstFrameMode() {
        inFirstFrameMode = false;
        Debug.D(TAG, "exitFirstFrameMode");
    }

    /**
     * 强制播放视频。
     * <p>
     * 执行例：
     * 若视频当前处于已加载但未开始的状态，则启动视频播放
     * 若视频正在播放，则不进行任何操作
     * </p>
     */
    @Override
    public void forcePlay() {
        // Clearing both flags means the next handleResume restarts playback only if a handlePause
        // happens first.
        exitFirstFrameMode();
        // 清除生命周期暂停标志
        pausedByLifecycle = false;
        try {
            // The guard makes forcePlay a no-op while the video is already playing, leaving the
            // status unchanged.
            if (!isPlaying()) {
                start();
                updateStatus(2);
                Debug.D(TAG, "forcePlay: start called, status=PLAYING");
            }
        } catch (Exception e) {
            Debug.D(TAG, String.format("Failed to forcePlay video: %s", e.getMessage()));
            e.printStackTrace();
        }
    }

    /**
     * 重写这个方法是为了保持视频长宽比并进行等比缩放裁剪
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize returns the parent's size for EXACTLY and AT_MOST specs, and the video
        // size only when the spec is unspecified.
        int viewWidth = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int viewHeight = getDefaultSize(mVideoHeight, heightMeasureSpec);

        if (mVideoWidth > 0 && mVideoHeight > 0) {
            // 等比例裁剪逻辑
            // 确保优先填满视图的一边，另一边可能超出裁剪
            float scaleX = (float) viewWidth / mVideoWidth;
            float scaleY = (float) viewHeight / mVideoHeight;
            // For example, a 1080x1920 view with a 1920x1080 video gives scaleX 0.5625 and scaleY
            // about 1.778. The larger one wins, so the measured size is about 3413x1920 and the
            // sides extend past the parent.
            float scale = Math.max(scaleX, scaleY); // 选择较大的缩放比例以填满视图

            int newWidth = Math.round(mVideoWidth * scale);
            int newHeight = Math.round(mVideoHeight * scale);
            setMeasuredDimension(newWidth, newHeight);
        } else {
            setMeasuredDimension(viewWidth, viewHeight);
        }
    }

    @Override
    public void handleResume() {
        // 如果处于首帧模式，不主动启动播放
        if (inFirstFrameMode) {
            Debug.D(TAG, "handleResume: inFirstFrameMode, skip auto start");
            return;
        }
        // 只有被生命周期暂停的才需要恢复（避免恢复用户手动暂停的）
        if (!pausedByLifecycle) {
            Debug.D(TAG, "handleResume: not paused by lifecycle, skip auto start");
            return;
        }
        pausedByLifecycle = false;
        try {
            if (!isPlaying()) {
                start();
                updateStatus(2);
                Debug.D(TAG, "handleResume: start called, status=PLAYING");
            }
        } catch (Exception e) {
            Debug.D(TAG, String.format("Failed to resume video: %s", e.getMessage()));
            e.printStackTrace();
        }
    }

    @Override
    public void handlePause() {
        try {
            // pausedByLifecycle is set only when this call actually stopped playback, so a view
            // that was idle, already paused or showing a first frame is not restarted by
            // handleResume.
            if (isPlaying()) {
                pause();
                pausedByLifecycle = true;
                updateStatus(3);
                Debug.D(TAG, "handlePause: pause called, status=PAUSED");
            }
        } catch (Exception e) {
            Debug.D(TAG, String.format("Failed to pause video: %s", e.getMessage()));
            e.printStackTrace();
        }
    }

    @Override
    public void handleDestroy() {
        handleDestroyAsync(null);
    }

    @Override
    public void handleDestroyAsync(Runnable callback) {
        try {
            // Listeners are detached before release so no prepared or error callback touches
            // status or the listener after teardown. Status is forced to 3 even if nothing was
            // playing.
            if (isPlaying()) {
                pause();
            }
            setOnPreparedListener(null);
            setOnErrorListener(null);
            setOnCompletionListener(null);
            // A destroyed view is not restarted by a later handleResume.
            pausedByLifecycle = false;
            updateStatus(3);
            
            // release 在主线程执行：VideoView 和其播放器只在主线程使用，避免与主线程竞争
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    stopPlayback();
                    Debug.D(TAG, "handleDestroyAsync: stopPlayback completed on the main thread");
                } catch (Exception e) {
                    Debug.D(TAG, String.format("Failed to release video: %s", e.getMessage()));
                } finally {
                    // 在主线程执行回调
                    if (callback != null) {
                        new Handler(Looper.getMainLooper()).post(callback);
                    }
                }
            });
            
            Debug.D(TAG, "handleDestroyAsync: release scheduled on the main thread, status=PAUSED");
        } catch (Exception e) {
            Debug.D(TAG, String.format("Failed to handle destroy: %s", e.getMessage()));
            e.printStackTrace();
            // 异常情况下也要执行回调
            if (callback != null) {
                new Handler(Looper.getMainLooper()).post(callback);
            }
        }
    }

    @Override
    public MediaType getMediaType() {
        return MediaType.VIDEO;
    }

    @Override
    public AnimStatus getStatus() {
        // The same AnimStatus object is returned every time and mutated in place by updateStatus,
        // so holders also see later changes.
        return animStatus;
    }

    @Override
    public void setStatusListener(StatusListener listener) {
        this.statusListener = listener;
    }

    @Override
    public View asView() {
        return this;
    }
}
