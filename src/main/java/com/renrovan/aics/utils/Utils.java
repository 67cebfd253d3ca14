/*
 * Gathers static helpers shared by the customer-service SDK: time based on the server, keyboard
 * and toast handling, copying picked media into the cache, emoji spans, shrinking images before
 * upload, zipping log files, and building the Authorization header. The media helpers form a
 * chain. getRealPathFromURI copies content into a cache file. isVideoType and the size checks look
 * at that media, and getCompressBitmapPath shrinks large images. For logs,
 * createFolderAndCompressFiles builds a zip through zipFiles, and cleanupAtPath deletes a zip and
 * a folder's files. The only shared state is the ConstantUtil statics read here.
 */
package com.renrovan.aics.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.Formatter;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 客服 SDK 工具方法
 */
public class Utils {
    private static final String TAG = "aics.Utils";
    /**
     * Matches a bracketed name of letters, digits and underscores, such as [smile], and captures
     * the name without the brackets. Names with spaces or other characters stay as plain text.
     */
    private static final Pattern EMOJI_TOKEN = Pattern.compile("\\[([A-Za-z0-9_]+)\\]");
    // 图片压缩：最长边和 JPEG 质量
    private static final int COMPRESS_MAX_EDGE = 1920;
    private static final int COMPRESS_QUALITY = 80;

    /**
     * 以连接时服务端下发的时间为基准的当前时间，未连接时为本地时间
     */
    public static long getRealTimeStamp() {
        // The server time counts as set only once it is positive. Zero or a negative value falls
        // back to the wall clock.
        if (ConstantUtil.BaseServerTimestamp > 0) {
            // Adds the time elapsed since InitialTimestamp on the monotonic clock, so changes to
            // the device clock don't shift the result. For example, server time 1,000,000 ms with
            // Initial 5,000 and elapsed 8,000 gives 1,003,000. This holds only if InitialTimestamp
            // was read from elapsedRealtime when the server time was stored.
            return ConstantUtil.BaseServerTimestamp + SystemClock.elapsedRealtime() - ConstantUtil.InitialTimestamp;
        }
        return System.currentTimeMillis();
    }

    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A null view is skipped because the window token comes from it.
        if (manager != null && view != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * 选中的图片或视频复制到缓存目录，返回其路径；失败时返回空字符串
     */
    public static String getRealPathFromURI(Context context, Uri uri) {
        // A file URI already names a readable path, so it is returned without copying.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // The last path segment is the fallback name, used when the provider gives no display name
        // or the query fails.
        String name = uri.getLastPathSegment();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                name = cursor.getString(0);
            }
        } catch (Exception e) {
            // A failed name lookup is only logged, and the copy still runs with the fallback name.
            AicsLog.w(TAG, "getRealPathFromURI name: " + e);
        }
        File dir = new File(context.getCacheDir(), "aics_pick");
        // The mkdirs result is not checked. If the folder is missing, opening the output fails and
        // the empty string is returned.
        dir.mkdirs();
        // The millisecond prefix keeps repeated picks of one name apart. getName strips any
        // directory parts from the display name, so the copy lands directly in aics_pick. A null
        // name becomes the text null. For example, photo.jpg picked at 1234 ms becomes
        // aics_pick/1234_photo.jpg.
        File target = new File(dir, System.currentTimeMillis() + "_" + new File(String.valueOf(name)).getName());
        // A null input stream makes copy throw, which gives the empty string. Both streams are
        // closed either way.
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
            return target.getPath();
        } catch (Exception e) {
            AicsLog.e(TAG, "getRealPathFromURI: " + e);
            return "";
        }
    }

    /**
     * Copies in 8 KB chunks until read returns -1. Neither stream is closed here; the caller owns
     * both.
     */
    private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }

    public static boolean isVideoType(Context context, Uri uri) {
        // Decides by the provider's MIME type alone. A null type counts as not video.
        String type = context.getContentResolver().getType(uri);
        return type != null && type.startsWith("video/");
    }

    public static int dp2px(int dp) {
        // Uses the system display density, not an activity's, and rounds to the nearest pixel. For
        // example, 10 dp at density 2.75 is 27.5, which rounds to 28.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * assets 下某个目录中的 png 文件名（不含扩展名）
     */
    public static ArrayList<String> getListOfAssetsCertainFolder(Context context, String folder) {
        ArrayList<String> names = new ArrayList<>();
        try {
            String[] files = context.getAssets().list(folder);
            if (files != null) {
                // Sorting makes the returned names alphabetical. Only .png files are kept, with
                // the extension cut off, so smile.png becomes smile.
                java.util.Arrays.sort(files);
                for (String file : files) {
                    if (file.endsWith(".png")) {
                        names.add(file.substring(0, file.length() - ".png".length()));
                    }
                }
            }
        } catch (Exception e) {
            // After an error the list may be empty or partial, but it is never null.
            AicsLog.e(TAG, "getListOfAssetsCertainFolder: " + e);
        }
        return names;
    }

    /**
     * 把文本中的 [表情名] 换成 tgsemoji 里的表情图片，大小与输入框文字一致
     */
    public static CharSequence getEmotionContent(Context context, EditText editText, String source) {
        // Spans are laid over a copy of source, and the characters themselves stay unchanged.
        SpannableString spannable = new SpannableString(source);
        // The image side is 1.2 times the input box's text size in pixels, so 40 px text gives 48
        // px images.
        int size = Math.round(editText.getTextSize() * 1.2f);
        Matcher matcher = EMOJI_TOKEN.matcher(source);
        while (matcher.find()) {
            // The captured name selects the asset tgsemoji/<name>.png.
            try (InputStream in = context.getAssets().open("tgsemoji/" + matcher.group(1) + ".png")) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                // An asset that fails to decode is skipped, just like a missing one.
                if (bitmap == null) {
                    continue;
                }
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                drawable.setBounds(0, 0, size, size);
                // The span covers the whole token including the brackets, so the picture replaces
                // [name] on screen while the text still holds it. EXCLUSIVE_EXCLUSIVE keeps text
                // typed at either edge outside the span.
                spannable.setSpan(new ImageSpan(drawable), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception ignore) {
                // 不是表情名时保留原文字
            }
        }
        return spannable;
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * 权限被拒绝后提示去系统设置中开启
     */
    public static void showPermissionTipsDialog(Activity activity) {
        // All three texts come from string resources by name, so a missing one shows as empty. The
        // positive button opens this app's details page in system settings, and the negative
        // button only closes the dialog.
        new AlertDialog.Builder(activity)
                .setMessage(ResourceUtil.getString(activity, "tgs_aics_permission_tips"))
                .setPositiveButton(ResourceUtil.getString(activity, "tgs_aics_go_to_settings"), (dialog, which) ->
                        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null))))
                .setNegativeButton(ResourceUtil.getString(activity, "tgs_aics_cancel"), null)
                .show();
    }

    public static long getFileSizeInBytes(Context context, File file) {
        // File.length gives 0 for a file that doesn't exist.
        return file.length();
    }

    public static String getFileSize(Context context, long size) {
        // Picks the unit and number style from the platform formatter for the context's locale.
        return Formatter.formatFileSize(context, size);
    }

    public static boolean isFileSizeGreaterThan100MB(long size) {
        return isFileSizeGreaterThanMB(size, 100);
    }

    public static boolean isFileSizeGreaterThanMB(long size, int mb) {
        // A megabyte here is 1024 × 1024 bytes, and the math is done in long so large limits can't
        // overflow int. For 100 MB the limit is 104,857,600 bytes, and only a larger size returns
        // true, not an equal one.
        return size > mb * 1024L * 1024L;
    }

    /**
     * 大图缩小并压成 JPEG 放到缓存目录再上传；视频、小图和无法解码的文件原样上传
     */
    public static String getCompressBitmapPath(Context context, String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // This first decode reads only the dimensions and allocates no pixels.
        BitmapFactory.decodeFile(path, bounds);
        // A width of zero or less means the file didn't decode as an image, for example a video,
        // so its path is returned unchanged. The same happens for any image whose longer side is
        // 1920 or less.
        if (bounds.outWidth <= 0 || Math.max(bounds.outWidth, bounds.outHeight) <= COMPRESS_MAX_EDGE) {
            return path;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size until the longer side divided by it is at most 1920. For a 5000
        // × 3000 image this tries 5000, then 2500, then 1250, so inSampleSize ends at 4 and the
        // image decodes near 1250 × 750.
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > COMPRESS_MAX_EDGE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return path;
        }
        // The cache name comes from the source file name, so compressing the same file again
        // overwrites the earlier copy. For example, photo.png becomes aics_compress_photo.png.jpg.
        File target = new File(context.getCacheDir(), "aics_compress_" + new File(path).getName() + ".jpg");
        try (OutputStream out = new FileOutputStream(target)) {
            // JPEG at quality 80 keeps no alpha channel.
            bitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESS_QUALITY, out);
            return target.getPath();
        } catch (Exception e) {
            AicsLog.e(TAG, "getCompressBitmapPath: " + e);
            // If writing fails, the original path is returned so the caller still has a file to
            // upload.
            return path;
        } finally {
            // Runs after the write succeeds or fails, freeing the decoded pixels at once.
            bitmap.recycle();
        }
    }

    /**
     * 把存在的日志文件打包成 folder 下的 zip，返回 zip 路径；没有可打包的文件时返回空字符串
     */
    public static String createFolderAndCompressFiles(String[] paths, String folder) {
        File dir = new File(folder);
        dir.mkdirs();
        // The timestamp in the name keeps successive zips apart.
        File zip = new File(dir, "aics_client_logs_" + System.currentTimeMillis() + ".zip");
        List<File> files = new ArrayList<>();
        for (String path : paths) {
            // Paths that don't exist or that name a folder are skipped without notice.
            if (new File(path).isFile()) {
                files.add(new File(path));
            }
        }
        try {
            // An empty file list makes zipFiles throw, which ends here and returns the empty
            // string.
            zipFiles(files, zip);
            return zip.getPath();
        } catch (Exception e) {
            AicsLog.e(TAG, "createFolderAndCompressFiles: " + e);
            return "";
        }
    }

    /**
     * 把文件打包成 zip；没有文件时不留下 zip 并抛出 IOException
     */
    public static void zipFiles(List<File> files, File zip) throws java.io.IOException {
        // Checked before the output stream opens, so no empty zip file is created.
        if (files.isEmpty()) {
            throw new java.io.IOException("no files to compress");
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File file : files) {
                // Entries use only the base name, so two files with the same name from different
                // folders raise a ZipException. That exception is an IOException and is handled
                // below.
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    // copy leaves the zip stream open, so later entries can still be written to
                    // it.
                    copy(in, out);
                }
                out.closeEntry();
            }
        } catch (java.io.IOException e) {
            // Deletes the half-written zip before passing the error on.
            zip.delete();
            throw e;
        }
    }

    public static void cleanupAtPath(String folder, String zipPath) {
        // Deletes the zip first, then each direct child of folder. File.delete can't remove a
        // non-empty folder, so a subfolder that holds files stays, and then folder stays too.
        new File(zipPath).delete();
        // listFiles gives null when folder doesn't exist or isn't a directory.
        File[] rest = new File(folder).listFiles();
        if (rest != null) {
            for (File file : rest) {
                file.delete();
            }
        }
        new File(folder).delete();
    }

    public static String getVersionName(Context context) {
        try {
            // Any lookup failure returns the empty string.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String encodeURLParameter(String value) {
        try {
            // Uses form encoding in UTF-8, so a space becomes + and & becomes %26. A null value
            // gives the empty string.
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 请求头 Authorization：游戏 ID 和设备 ID
     */
    public static String headerValue() {
        return headerValue(ConstantUtil.InitParams.gameId, ConstantUtil.InitParams.udid);
    }

    public static String headerValue(String gameId, String udid) {
        String credentials = gameId + ":" + udid;
        // Joins the two ids with a colon and encodes them in Base64 with no line breaks, after the
        // prefix AICS and a space. For example, game 12 and device ab give 12:ab, and the header
        // becomes AICS MTI6YWI=. A null part appears as the text null.
        return "AICS " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
