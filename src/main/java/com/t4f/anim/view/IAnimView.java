/*
 * Defines the contract a container uses to drive GIF and video views alike. A view loads a
 * MediaSource through play, prepare or playFirstFrame and receives host lifecycle through
 * handlePause, handleResume and handleDestroy. Status changes are reported through an AnimStatus
 * callback. asView returns the implementing View so callers can add it to a ViewGroup without
 * knowing the concrete type.
 */
package com.t4f.anim.view;

import android.view.View;

import com.t4f.anim.model.AnimStatus;
import com.t4f.anim.source.MediaSource;

/**
 * 动画视图统一接口
 * 统一管理Video和GIF的生命周期
 * 
 */
public interface IAnimView {

    /**
     * 媒体类型
     */
    enum MediaType {
        /**
         * Reported by getMediaType; GifImageView always returns GIF.
         */
        GIF,    // GIF动画
        VIDEO   // 视频
    }

    /**
     * 状态变化回调接口
     */
    interface StatusListener {
        /**
         * 当动画状态变化时回调
         *
         * @param status 当前状态
         */
        void onStatusChanged(AnimStatus status);
    }

    /**
     * 播放指定动画资源
     *
     * @param mediaSource 媒体资源
     */
    void play(MediaSource mediaSource);

    /**
     * 播放第一帧首帧
     *
     * @param mediaSource 媒体资源
     */
    void playFirstFrame(MediaSource mediaSource);

    /**
     * 准备动画但保持暂停状态
     *
     * @param mediaSource 媒体资源
     */
    void prepare(MediaSource mediaSource);

    /**
     * 强制播放
     * 自动退出首帧模式并播放
     */
    void forcePlay();

    /**
     * 根据生命周期恢复播放
     */
    void handleResume();

    /**
     * 根据生命周期暂停播放
     */
    void handlePause();

    /**
     * 销毁资源
     */
    void handleDestroy();

    /**
     * 异步销毁资源
     * 
     * @param callback 销毁完成后执行的回调，可以为null
     */
    void handleDestroyAsync(Runnable callback);

    /**
     * 获取媒体类型
     */
    MediaType getMediaType();

    /**
     * 获取当前播放状态
     *
     * @return AnimStatus 当前状态
     */
    AnimStatus getStatus();

    /**
     * 设置状态变化监听器
     *
     * @param listener 状态监听器
     */
    void setStatusListener(StatusListener listener);

    /**
     * 转换为View（用于add到ViewGroup）
     *
     * @return View
     */
    View asView();

}
