/*
 * Picks the view class for a media kind: VIDEO yields a CropVideoView and GIF a GifImageView, both
 * built on the given Activity.
 */
package com.t4f.anim.view;

import android.app.Activity;

/**
 * 动画播放器工厂类
 * <p>
 * 根据 MediaType 创建相应的播放器实例。
 * </p>
 */
public final class AnimViewFactory {

    private AnimViewFactory() {
    }

    /**
     * 根据 MediaType 创建播放器实例
     *
     * @param activity  Activity 实例，用于创建 View
     * @param mediaType 媒体类型
     * @return 播放器实例，如果创建失败则返回 null
     */
    public static IAnimView create(Activity activity, IAnimView.MediaType mediaType) {
        // Null inputs and unmatched kinds return null instead of throwing, so callers must check
        // the result.
        if (activity == null || mediaType == null) {
            return null;
        }
        switch (mediaType) {
            case VIDEO:
                return new CropVideoView(activity);
            case GIF:
                return new GifImageView(activity);
            default:
                return null;
        }
    }
}
