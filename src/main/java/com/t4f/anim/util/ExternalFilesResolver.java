/*
 * Turns a relative path into an existing regular file under the app's external files directory,
 * rejecting anything that lands outside it. Both base and target are canonicalized, so "..", "."
 * and symbolic links are resolved before the prefix comparison. Every failure surfaces as
 * IllegalArgumentException, which lets callers handle bad input, missing files and I/O errors in
 * one catch.
 */
package com.t4f.anim.util;

import android.content.Context;

import com.t4f.debug.Debug;

import java.io.File;

/**
 * EXTERNAL_FILES 类型的相对路径安全检查与解析
 * 将相对路径映射到应用外部私有目录 context.getExternalFilesDir(null) 下，
 * 防止 '..' 或绝对路径造成路径逃逸。
 */
public final class ExternalFilesResolver {

    private static final String TAG = "ExternalFilesResolver";

    private ExternalFilesResolver() {
    }

    /**
     * 解析相对路径为外部私有目录下的实际 File。
     *
     * @param context  上下文
     * @param relative 相对路径，例如 "download/music/11.mp3"
     * @return 存在的文件
     * @throws IllegalArgumentException 参数或路径非法等
     */
    public static File resolveFileInExternalFiles(Context context,
                                                  String relative) {
        if (context == null) {
            throw new IllegalArgumentException("context is null for EXTERNAL_FILES");
        }
        if (relative == null || relative.trim().isEmpty()) {
            throw new IllegalArgumentException("relativePath is empty for EXTERNAL_FILES");
        }
        File base = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, and that case is
        // reported the same way as bad input.
        if (base == null) {
            throw new IllegalArgumentException("external files dir is null");
        }
        // 直接拼接
        File target = new File(base, relative);
        // 规范化并校验位于 base 之下
        try {
            File canonicalBase = base.getCanonicalFile();
            File canonicalTarget = target.getCanonicalFile();
            String basePath = canonicalBase.getAbsolutePath();
            String targetPath = canonicalTarget.getAbsolutePath();
            // 确保 target 在 base 之下
            if (!targetPath.startsWith(basePath + File.separator) && !targetPath.equals(basePath)) {
                Debug.D(TAG, String.format("Path escapes base dir. base=%s, child=%s", basePath, targetPath));
                throw new IllegalArgumentException(
                        String.format("relative path escapes base dir: %s", relative));
            }
            // The canonical File is what gets returned, so callers receive a path with links
            // resolved rather than the joined path.
            if (!canonicalTarget.exists() || !canonicalTarget.isFile()) {
                Debug.D(TAG, String.format("Target not found or not a file. path=%s", targetPath));
                throw new IllegalArgumentException(
                        String.format("target file does not exist or is not a file: %s", relative));
            }
            Debug.D(TAG, String.format("Resolved external file: %s", targetPath));
            return canonicalTarget;
        } catch (Exception e) {
            // Argument errors built above pass through unchanged. Anything else, such as an
            // IOException from getCanonicalFile, is wrapped with the relative path and its cause.
            if (e instanceof IllegalArgumentException) {
                throw (IllegalArgumentException) e;
            }
            throw new IllegalArgumentException(
                    String.format("failed to resolve external files path: %s", relative), e);
        }
    }
}
