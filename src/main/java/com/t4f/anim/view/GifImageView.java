/*
 * Tracks GIF playback state on an ImageView through three flags and a shared AnimStatus, and logs
 * each step through Debug. play, prepare and playFirstFrame record the asset name from the
 * MediaSource and set the flags. handlePause, handleResume and handleDestroy then move the view
 * between playing and paused. Every status change goes through updateStatus, which notifies the
 * single StatusListener only when the stored code actually changes.
 */
package com.t4f.anim.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.t4f.anim.model.AnimStatus;
import com.t4f.anim.source.MediaSource;
import com.t4f.debug.Debug;

/**
 * GIF动画视图
 *
 */
public class GifImageView extends ImageView implements IAnimView {

    private static final String TAG = "GifImageView";

    /**
     * Set by prepare and playFirstFrame, and cleared by play and forcePlay. While it is true,
     * handleResume does nothing.
     */
    private boolean inFirstFrameMode = false;
    /**
     * True only after handlePause stopped a playing view. handleResume requires it, so a view that
     * was never playing is not started by a resume.
     */
    private boolean pausedByLifecycle = false;
    private boolean isPlaying = false;
    private String currentAssetName = null;
    
    // 状态管理
    private final AnimStatus animStatus = new AnimStatus(0);
    /**
     * Holds a single listener: setting a new one replaces the old one, and null turns
     * notifications off.
     */
    private StatusListener statusListener = null;

    public GifImageView(Context context) {
        super(context);
        init();
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * All three constructors call this, so the scale type is the same whichever inflation path is
     * used.
     */
    private void init() {
        // 设置默认的ImageView属性
        setScaleType(ScaleType.CENTER_CROP);
    }

    /**
     * 通知状态变化
     */
    private void notifyStatusChanged() {
        if (statusListener != null) {
            statusListener.onStatusChanged(animStatus);
        }
    }

    /**
     * 更新状态
     */
    private void updateStatus(int status) {
        // Comparing before the write skips setStatus and any notification when the code is
        // unchanged.
        int oldStatus = animStatus.getStatus();
        if (oldStatus != status) {
            animStatus.setStatus(status);
            // Compares the value read back after setStatus, so the listener fires only if
            // AnimStatus actually stored the new code.
            if (animStatus.getStatus() != oldStatus) {
                notifyStatusChanged();
            }
        }
    }

    @Override
    public void play(MediaSource mediaSource) {
        // mediaSource must be non-null, since getValue is dereferenced before any flag changes.
        currentAssetName = mediaSource.getValue();
        isPlaying = true;
        inFirstFrameMode = false;
        updateStatus(2);
        Debug.D(TAG, String.format("Stub play GIF asset '%s' (no-op)", mediaSource.getValue()));
    }

    @Override
    public void playFirstFrame(MediaSource mediaSource) {
        // The order yields two notifications. Starting from code 0, play sets 2 and notifies,
        // enterFirstFrameMode clears isPlaying, and the next line sets 0 and notifies again.
        play(mediaSource);
        enterFirstFrameMode();
        updateStatus(0);
    }

    @Override
    public void prepare(MediaSource mediaSource) {
        currentAssetName = mediaSource.getValue();
        isPlaying = false;
        inFirstFrameMode = true;
        updateStatus(0);
        Debug.D(TAG, String.format("Stub prepare GIF asset '%s' (no-op)", mediaSource.getValue()));
    }

    /**
     * 进入首帧模式
     */
    private void enterFirstFrameMode() {
        isPlaying = false;
        inFirstFrameMode = true;
        Debug.D(TAG, "Stub enter first frame mode (no-op)");
    }

    /**
     * 退出首帧模式
     */
    private void exitFirstFrameMode() {
        inFirstFrameMode = false;
    }

    @Override
    public void forcePlay() {
        exitFirstFrameMode();
        pausedByLifecycle = false;
        // If the view is already playing, only the flags are cleared and no notification is sent.
        if (!isPlaying) {
            isPlaying = true;
            updateStatus(2);
            Debug.D(TAG, "Stub forcePlay GIF (no-op)");
        }
    }

    @Override
    public void handleResume() {
        // After prepare, a handlePause does nothing because isPlaying is false, and this check
        // then makes handleResume return as well.
        if (inFirstFrameMode) {
            return;
        }
        if (!pausedByLifecycle) {
            return;
        }
        pausedByLifecycle = false;
        if (!isPlaying) {
            isPlaying = true;
            updateStatus(2);
            Debug.D(TAG, "Stub resume GIF (no-op)");
        }
    }

    @Override
    public void handlePause() {
        // Pausing an idle view leaves pausedByLifecycle false, so a later handleResume will not
        // start it.
        if (isPlaying) {
            isPlaying = false;
            pausedByLifecycle = true;
            updateStatus(3);
            Debug.D(TAG, "Stub pause GIF (no-op)");
        }
    }

    @Override
    public void handleDestroy() {
        // 清理资源
        setImageDrawable(null);
        // inFirstFrameMode keeps its value here; a later play resets it. pausedByLifecycle is
        // cleared so a later handleResume does not restart the destroyed view.
        isPlaying = false;
        pausedByLifecycle = false;
        currentAssetName = null;
        updateStatus(3);
        Debug.D(TAG, "Stub destroy GIF resources (no-op)");
    }

    @Override
    public void handleDestroyAsync(Runnable callback) {
        // GIF 目前是 stub 实现，同步销毁即可，然后执行回调
        handleDestroy();
        if (callback != null) {
            callback.run();
        }
    }

    @Override
    public IAnimView.MediaType getMediaType() {
        return IAnimView.MediaType.GIF;
    }

    @Override
    public AnimStatus getStatus() {
        // Returns the same mutable instance each time, so holders see later changes without
        // calling again.
        return animStatus;
    }

    @Override
    public void setStatusListener(StatusListener listener) {
        this.statusListener = listener;
    }

    @Override
    public android.view.View asView() {
        return this;
    }
}
