/*
 * Holds one immutable media reference as a source kind plus a string, and rejects malformed values
 * as soon as it is built. The four static factories are the only way to create one. Each passes
 * through the private constructor, which runs validate() before the object escapes, so every
 * existing instance already satisfies the rules for its kind. Callers read the kind and the string
 * through the getters and choose how to open the media from the kind.
 */
package com.t4f.anim.source;

import android.net.Uri;

import java.io.File;

/**
 * 多媒体来源（不可变）
 *
 * type 取值：
 * 0: ASSET - value 为相对于 assets/ 的路径，例如 "music/deep_blue.mp3"
 * 1: RAW - value 为不含扩展名的资源名，例如 "music" 对应 res/raw/music.mp3
 * 2: FILE - value 为 content:// 或 file:// URI 字符串
 * 3: EXTERNAL_FILES - value 为相对于 context.getExternalFilesDir(null) 的相对路径，例如 "download/music/11.mp3"
 */
public final class MediaSource {

    public enum SourceType {
        ASSET, RAW, FILE,
        /**
         * 应用外部私有目录（非共享，无需权限）
         */
        EXTERNAL_FILES
    }

    /**
     * Both fields are final and set only in the constructor, so a value that passed validate()
     * stays valid for the object's lifetime.
     */
    private final SourceType sourceType;
    private final String value;

    private MediaSource(SourceType sourceType, String value) {
        this.sourceType = sourceType;
        this.value = value;
        // Validation runs last so it sees both fields. On failure, whichever factory was called
        // throws IllegalArgumentException and no instance is returned.
        validate();
    }

    public static MediaSource asset(String path) {
        return new MediaSource(SourceType.ASSET, path);
    }

    public static MediaSource raw(String resourceNameWithoutExt) {
        return new MediaSource(SourceType.RAW, resourceNameWithoutExt);
    }

    public static MediaSource file(String contentUri) {
        return new MediaSource(SourceType.FILE, contentUri);
    }

    /**
     * 播放应用外部私有目录内的文件（相对路径）。
     * 文件在 context.getExternalFilesDir(null) 下，例如 download/music/11.mp3。
     */
    public static MediaSource externalFiles(String relativePath) {
        return new MediaSource(SourceType.EXTERNAL_FILES, relativePath);
    }

    public SourceType getSourceType() {
        return sourceType;
    }

    public String getValue() {
        return value;
    }

    private void validate() {
        // Null, empty and whitespace-only values fail for every kind, so "  " is rejected before
        // the switch. The later checks use the trimmed text, but the stored value keeps any
        // surrounding spaces.
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(
                    String.format("value is empty for source type: %s", sourceType));
        }
        switch (sourceType) {
            case ASSET: {
                // assets 路径必须为相对路径，且不允许以 '/' 开头或包含 ".."
                String v = value.trim();
                // File.separator is "/" on Android, so "/music/a.mp3" fails here while
                // "music/a.mp3" passes.
                if (v.startsWith(File.separator)) {
                    throw new IllegalArgumentException(
                            String.format("asset path must not start with '/': %s", value));
                }
                // Any ".." substring fails, not only a whole path segment: "music/a..b.mp3" is
                // rejected as well as "../x".
                if (v.contains("..")) {
                    throw new IllegalArgumentException(
                            String.format("asset path must not contain '..': %s", value));
                }
                break;
            }
            case RAW: {
                // raw 名称建议仅包含安全字符（不强制），禁止包含后缀以避免误用
                String v = value.trim();
                // Both slash styles fail, so "music/a" and "music\a" are rejected alike.
                if (v.contains("/") || v.contains("\\")) {
                    throw new IllegalArgumentException(
                            String.format("raw name must not contain path separators: %s", value));
                }
                // Any dot counts as an extension, so "music.mp3" and "v1.2" are both rejected,
                // while "music" passes.
                if (v.contains(".")) {
                    throw new IllegalArgumentException(
                            String.format("raw name must not contain file extension: %s", value));
                }
                break;
            }
            case FILE: {
                // 允许 content:// 或 file://
                Uri uri = Uri.parse(value);
                if (uri == null) {
                    throw new IllegalArgumentException(
                            String.format("invalid uri for FILE source: %s", value));
                }
                String scheme = uri.getScheme();
                if (scheme == null) {
                    throw new IllegalArgumentException(
                            String.format("uri scheme is null for FILE source: %s", value));
                }
                if ("file".equalsIgnoreCase(scheme)) {
                    // 不强制检查文件是否存在，由上层处理；仅要求路径非空
                    String path = uri.getPath();
                    if (path == null || path.trim().isEmpty()) {
                        throw new IllegalArgumentException(
                                String.format("invalid file uri path for FILE source: %s", value));
                    }
                } else if (!"content".equalsIgnoreCase(scheme)) {
                    throw new IllegalArgumentException(
                            String.format("unsupported uri scheme for FILE source: %s", scheme));
                } else {
                    // content 类型：要求 authority 存在（通常是 provider）
                    if (uri.getAuthority() == null || uri.getAuthority().trim().isEmpty()) {
                        throw new IllegalArgumentException(
                                String.format("invalid content uri for FILE source: %s", value));
                    }
                }
                break;
            }
            case EXTERNAL_FILES: {
                // 相对路径，不允许以 '/' 开头，不允许包含 ".."
                String v = value.trim();
                // These are the same string rules as ASSET. They cannot see symbolic links;
                // ExternalFilesResolver's canonical-path check covers that case.
                if (v.startsWith(File.separator)) {
                    throw new IllegalArgumentException(
                            String.format("relative path for EXTERNAL_FILES must not start with '/': %s", value));
                }
                if (v.contains("..")) {
                    throw new IllegalArgumentException(
                            String.format("relative path for EXTERNAL_FILES must not contain '..': %s", value));
                }
                break;
            }
            default:
                // This is unreachable with the four current constants. A new constant added
                // without a case here makes its factory always throw.
                throw new IllegalStateException(
                        String.format("Unsupported source type: %s", sourceType));
        }
    }

    @Override
    public String toString() {
        // Only the kind name differs between branches, and the value is printed as stored,
        // untrimmed.
        switch (sourceType) {
            case ASSET:
                return String.format("MediaSource{type=ASSET, value=%s}", value);
            case RAW:
                return String.format("MediaSource{type=RAW, value=%s}", value);
            case FILE:
                return String.format("MediaSource{type=FILE, value=%s}", value);
            case EXTERNAL_FILES:
                return String.format("MediaSource{type=EXTERNAL_FILES, value=%s}", value);
            default:
                return "MediaSource{type=UNKNOWN}";
        }
    }

}
