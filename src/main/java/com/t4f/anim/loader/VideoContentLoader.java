/*
 * A single-method contract: implementations get a Context and may throw any Exception while
 * producing the Uri.
 */
package com.t4f.anim.loader;

import android.content.Context;
import android.net.Uri;

import com.t4f.anim.source.MediaSource;

/**
 * 将 MediaSource 转换为视频播放器可以打开的 Uri
 */
public interface VideoContentLoader {
    Uri load(Context context, MediaSource source) throws Exception;
}
