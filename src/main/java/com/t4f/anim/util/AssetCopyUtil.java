/*
 * Copies an asset into the app cache directory so media players can open it by file path, reusing
 * an earlier copy when one exists. copyAssetToCache builds a stable file name from the asset path,
 * with md5Hex16 keeping different paths that share a base name apart. It streams the bytes only on
 * a cache miss.
 */
package com.t4f.anim.util;

import android.content.Context;

import com.t4f.debug.Debug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Assets 复制到缓存目录工具类
 * 用途：将 assets 文件复制到 cache 目录，以便 MediaPlayer/VideoView 更好地播放
 */
public final class AssetCopyUtil {

    private static final String TAG = "AssetCopyUtil";

    private AssetCopyUtil() {
    }

    /**
     * 将 assets 下的文件复制到缓存目录，返回缓存文件
     * 使用 path + md5 前16位避免文件名冲突
     * 优化：最小化 I/O 操作，不做无用的 flush()
     *
     * @param context   上下文，用于访问 assets 和 cache
     * @param assetPath 相对于 assets/ 的路径
     * @return 缓存目录中的 File 对象
     * @throws Exception 复制失败时抛出
     */
    public static File copyAssetToCache(Context context, String assetPath) throws Exception {
        File cacheDir = context.getCacheDir();

        // 提取原始文件扩展名和名称
        String ext = assetPath.lastIndexOf('.') >= 0
                ? assetPath.substring(assetPath.lastIndexOf('.'))
                : "";
        int lastSlashIdx = assetPath.lastIndexOf(File.separatorChar);
        String baseName = lastSlashIdx >= 0
                ? assetPath.substring(lastSlashIdx + 1)
                : assetPath;
        baseName = baseName.lastIndexOf('.') >= 0
                ? baseName.substring(0, baseName.lastIndexOf('.'))
                : baseName;

        // 生成缓存文件名：asset_ + 名称 + path的md5前16位 + 扩展名
        String pathHash = md5Hex16(assetPath);
        // For example, "music/deep_blue.mp3" gives ext ".mp3" and baseName "deep_blue", so the
        // file is asset_deep_blue_ followed by 16 hex digits and .mp3. The same path always maps
        // to the same name.
        String cacheFileName = String.format("asset_%s_%s%s", baseName, pathHash, ext);
        File out = new File(cacheDir, cacheFileName);

        // 如果缓存文件已存在且大小合理，直接返回（缓存命中）
        if (out.exists() && out.length() > 0) {
            return out;
        }

        // 复制 asset 到缓存（最小化 I/O）
        // The copy goes to a temporary file that takes the cache name only once complete, so a
        // copy that fails or is killed midway never leaves a partial file under that name.
        File tmp = new File(cacheDir, cacheFileName + ".tmp");
        try (InputStream is = context.getAssets().open(assetPath);
             FileOutputStream fos = new FileOutputStream(tmp)) {
            byte[] buf = new byte[8192];
            int read;
            while ((read = is.read(buf)) != -1) {
                fos.write(buf, 0, read);
            }
            // 不做额外的 flush()，由 close() 自动处理
        }
        if (!tmp.renameTo(out)) {
            throw new IOException("Failed to move " + tmp + " to " + out);
        }

        Debug.D(TAG, String.format("Copied asset file to: %s", out.getAbsolutePath()));
        return out;
    }

    /**
     * 计算字符串的 MD5 十六进制前16个字符
     */
    private static String md5Hex16(String str) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] hash = md.digest(str.getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        // Only the first 8 of the 16 digest bytes are used, which gives 16 hex characters.
        for (int i = 0; i < hash.length && i < 8; i++) {
            // OR-ing with 0x100 forces three hex digits, so dropping the first one keeps a leading
            // zero: byte 0x0A becomes 0x10A, then "10a", then "0a".
            hex.append(Integer.toHexString(0x100 | (hash[i] & 0xFF)).substring(1));
        }
        return hex.toString();
    }
}
