package com.t4f.anim.util;

import android.text.TextUtils;

import com.t4f.anim.source.MediaSource;
import com.t4f.debug.Debug;

/**
 * 将形如 ASSET://xxx 或 DATA://yyy 的路径解析为 MediaSource
 *
 * 规则：
 * - ASSET://music/deep_blue.mp3 -> MediaSource.asset("music/deep_blue.mp3")
 * - DATA://download/music/11.mp3 -> MediaSource.externalFiles("download/music/11.mp3")
 */
public final class MediaPathResolver {

    private static final String TAG = "MediaPathResolver";

    private static final String SCHEME_SEPARATOR = "://";
    private static final String PREFIX_ASSET = "ASSET" + SCHEME_SEPARATOR;
    private static final String PREFIX_DATA = "DATA" + SCHEME_SEPARATOR;

    private MediaPathResolver() {}

    public static MediaSource resolve(String path) {
        // Null and "" fail here. A whitespace-only string passes this check, trims to "", and ends
        // at the final generic error.
        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("path is empty for MediaPathResolver");
        }
        String p = path.trim();
        Debug.D(TAG, String.format("resolve: input=%s", p));
        if (startsWithIgnoreCase(p, PREFIX_ASSET)) {
            String rest = p.substring(PREFIX_ASSET.length());
            rest = removeLeadingSlashes(rest);
            Debug.D(TAG, String.format("resolve -> ASSET, value=%s", rest));
            return MediaSource.asset(rest);
        }
        if (startsWithIgnoreCase(p, PREFIX_DATA)) {
            String rest = p.substring(PREFIX_DATA.length());
            rest = removeLeadingSlashes(rest);
            Debug.D(TAG, String.format("resolve -> DATA, value=%s", rest));
            return MediaSource.externalFiles(rest);
        }
        // 其他前缀不支持
        int idx = p.indexOf(SCHEME_SEPARATOR);
        if (idx > 0) {
            String prefix = p.substring(0, idx);
            throw new IllegalArgumentException(
                    String.format("unsupported media path prefix: %s", prefix));
        }
        throw new IllegalArgumentException("media path must start with ASSET:// or DATA://");
    }

    private static boolean startsWithIgnoreCase(String s, String prefix) {
        if (s == null || prefix == null) return false;
        int len = prefix.length();
        if (s.length() < len) return false;
        return s.regionMatches(true, 0, prefix, 0, len);
    }

    /**
     * Both slash styles are stripped, so a run such as "/\/a" becomes "a". An input made only of
     * slashes becomes "", which the MediaSource factory then rejects.
     */
    private static String removeLeadingSlashes(String s) {
        if (s == null || s.isEmpty()) return s;
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '/' || c == '\\') {
                i++;
            } else {
                break;
            }
        }
        return i == 0 ? s : s.substring(i);
    }
}
