/*
 * Maps a media source to a playable Uri by its type and reports failure by exception rather than
 * by null. ASSET copies the file through a helper, and RAW builds an android.resource Uri from the
 * resource ID. FILE parses the value as is, and EXTERNAL_FILES resolves it through a helper. Each
 * result is logged before it is returned.
 */
package com.t4f.anim.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.t4f.anim.source.MediaSource;
import com.t4f.anim.util.AssetCopyUtil;
import com.t4f.anim.util.ExternalFilesResolver;
import com.t4f.debug.Debug;

/**
 * 按来源类型加载视频：
 * - ASSET：复制到缓存目录后使用文件 Uri
 * - RAW：本应用的 res/raw 资源
 * - FILE：content:// 或 file:// Uri
 * - EXTERNAL_FILES：getExternalFilesDir(null) 下的文件
 */
public class DefaultVideoContentLoader implements VideoContentLoader {
    private static final String TAG = "DefaultVideoContentLoader";

    @Override
    public Uri load(Context context, MediaSource source) throws Exception {
        Uri uri;
        switch (source.getSourceType()) {
            case ASSET:
                uri = Uri.fromFile(AssetCopyUtil.copyAssetToCache(context, source.getValue()));
                break;
            case RAW:
                // Looked up by name in this app's package; 0 means no raw resource of that name
                // exists, which is reported as IllegalArgumentException.
                int resId = context.getResources().getIdentifier(source.getValue(), "raw", context.getPackageName());
                if (resId == 0) {
                    throw new IllegalArgumentException(String.format("raw resource not found: %s", source.getValue()));
                }
                uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + resId);
                break;
            case FILE:
                // Passed through without checking the scheme or whether the target exists.
                uri = Uri.parse(source.getValue());
                break;
            case EXTERNAL_FILES:
                uri = Uri.fromFile(ExternalFilesResolver.resolveFileInExternalFiles(context, source.getValue()));
                break;
            // Any other source type is rejected with IllegalStateException.
            default:
                throw new IllegalStateException(String.format("Unsupported source type: %s", source.getSourceType()));
        }
        Debug.D(TAG, String.format("load: %s -> %s", source, uri));
        return uri;
    }
}
