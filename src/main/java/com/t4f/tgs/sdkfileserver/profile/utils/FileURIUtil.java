/*
 * Converts image Uris into file paths or byte arrays. getByteArrayFromUri either copies the raw
 * stream, or decodes the image with a power-of-two sample size that keeps its longest edge within
 * 4096 px and re-encodes it as PNG or JPEG. Decoding retries with coarser sampling on
 * OutOfMemoryError, and the output format comes from the MIME type or the file extension. Each
 * step opens a fresh stream from the ContentResolver and closes it again, so one call may read the
 * same Uri several times. Failures are logged and reported as null rather than thrown.
 */
package com.t4f.tgs.sdkfileserver.profile.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.t4f.debug.Debug;
import com.t4f.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Locale;

public class FileURIUtil {
    private static final String TAG = "SDKFileServer";
    /**
     * The longest edge, in pixels, that a decoded bitmap may keep before sampling halves it again.
     */
    private static final int MAX_SAFE_EDGE = 4096;
    /**
     * The number of full decode attempts. Each OOM doubles the sample size, for example 4, then 8,
     * then 16.
     */
    private static final int MAX_DECODE_RETRY = 3;

    /**
     * Resolves a local path. No scheme or the file scheme returns the Uri path directly, and the
     * content scheme reads the DATA column of the first row. Any other scheme, an empty cursor or
     * a query error returns null.
     */
    public static String getRealFilePathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }

        if (context == null) {
            return null;
        }

        String path = null;
        String scheme = uri.getScheme();

        if (scheme == null) {
            path = uri.getPath();
        }

        else if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
            path = uri.getPath();
        }

        else if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
            try {
                Cursor cursor = context.getContentResolver().query(
                    uri,
                    new String[]{MediaStore.Images.ImageColumns.DATA},
                    null,
                    null,
                    null
                );

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex(
                            MediaStore.Images.ImageColumns.DATA
                        );
                        if (index > -1) {
                            path = cursor.getString(index);
                        }
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                Debug.D(TAG, "getRealFilePathFromUri: " + e.getLocalizedMessage());
            }
        }

        return path;
    }

    /**
     * With isOrig true the stream bytes are returned unchanged. Otherwise the image is decoded
     * with downsampling and re-encoded at quality 100, so the result can differ from the source in
     * size and format.
     */
    public static byte[] getByteArrayFromUri(Context context, Uri srcUri, boolean isOrig) {
        if (null == context || null == srcUri) {
            return null;
        }

        // 读取原始字节，不做解码和压缩
        if (isOrig) {
            return readRawBytes(context, srcUri);
        }

        Bitmap bitmap = decodeSampledBitmapFromUri(context, srcUri);
        if (null == bitmap) {
            // Decode failed (e.g. stream unavailable or all retries eventually OOM).
            Debug.D(TAG, "getByteArrayFromUri decode failed, uri=" + srcUri);
            return null;
        }

        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            bitmap.compress(resolveCompressFormat(context, srcUri), 100, os);
            return os.toByteArray();
        }catch (Exception e) {
            Debug.D(TAG, "getByteArrayFromUri compress failed: " + e.getMessage());
        } catch (OutOfMemoryError e) {
            Debug.D(TAG, "getByteArrayFromUri compress OOM: " + e.getMessage());
        } finally {
            // Always recycle temporary bitmap to avoid native memory leak.
            bitmap.recycle();
        }

        return null;
    }

    private static byte[] readRawBytes(Context context, Uri srcUri) {
        InputStream is = null;
        try {
            is = context.getContentResolver().openInputStream(srcUri);
            if (null == is) {
                return null;
            }

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int len;
            // Reads until read returns -1. Zero-length reads are skipped and do not end the loop.
            while ((len = is.read(chunk)) >= 0) {
                if (len > 0) {
                    buffer.write(chunk, 0, len);
                }
            }
            buffer.flush();
            return buffer.toByteArray();
        } catch (Exception e) {
            Debug.D(TAG, "readRawBytes failed: " + e.getMessage());
            return null;
        } catch (OutOfMemoryError e) {
            Debug.D(TAG, "readRawBytes OOM: " + e.getMessage());
            return null;
        } finally {
            Utils.closeSafe(is);
        }
    }

    /**
     * Works in two passes: a bounds-only decode reads the dimensions without allocating pixels,
     * then a full decode uses the computed inSampleSize.
     */
    private static Bitmap decodeSampledBitmapFromUri(Context context, Uri srcUri) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, the return value is null by design and the results come
        // back through bounds.outWidth and outHeight. Those fields stay non-positive if the stream
        // cannot be opened or parsed.
        decodeStreamFromUri(context, srcUri, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            Debug.D(TAG, "decodeSampledBitmapFromUri: cannot read image bounds, uri=" + srcUri);
            return null;
        }

        int sampleSize = calculateSafeSampleSize(bounds.outWidth, bounds.outHeight, MAX_SAFE_EDGE);
        Debug.D(TAG, "decodeSampledBitmapFromUri: src=" + bounds.outWidth + "x" + bounds.outHeight
            + " sampleSize=" + sampleSize);

        for (int i = 0; i < MAX_DECODE_RETRY; i++) {
            BitmapFactory.Options decodeOption = new BitmapFactory.Options();
            decodeOption.inSampleSize = sampleSize;
            try {
                // A null result from a non-OOM failure is returned at once without a retry. Only
                // OutOfMemoryError reaches the catch below, because decodeStreamFromUri catches
                // Exception but not Error.
                return decodeStreamFromUri(context, srcUri, decodeOption);
            } catch (OutOfMemoryError oom) {
                sampleSize *= 2;
                Debug.D(TAG, "decodeSampledBitmapFromUri OOM, retry with sampleSize=" + sampleSize);
            }
        }

        Debug.D(TAG, "decodeSampledBitmapFromUri: give up after " + MAX_DECODE_RETRY + " OOM retries.");
        return null;
    }

    private static Bitmap decodeStreamFromUri(Context context, Uri srcUri, BitmapFactory.Options decodeOption) {
        InputStream is = null;
        try {
            is = context.getContentResolver().openInputStream(srcUri);
            if (null == is) {
                return null;
            }
            // Errors such as OutOfMemoryError are not caught here. They propagate to the caller
            // after the finally block closes the stream.
            return BitmapFactory.decodeStream(is, null, decodeOption);
        } catch (Exception e) {
            Debug.D(TAG, "decodeStreamFromUri failed: " + e.getMessage());
            return null;
        } finally {
            Utils.closeSafe(is);
        }
    }

    /**
     * The MIME type takes priority: any image type containing png gives PNG, and every other image
     * type, such as image/webp, gives JPEG. Without an image MIME type, a path ending in .png (in
     * any case) gives PNG, and everything else defaults to JPEG.
     */
    private static Bitmap.CompressFormat resolveCompressFormat(Context context, Uri srcUri) {
        String mimeType = null;
        try {
            mimeType = context.getContentResolver().getType(srcUri);
        } catch (Exception e) {
            Debug.D(TAG, "resolveCompressFormat getType failed: " + e.getMessage());
        }

        if (null != mimeType && mimeType.toLowerCase(Locale.ROOT).startsWith("image/")) {
            return (mimeType.toLowerCase(Locale.ROOT).contains("png"))
                ? Bitmap.CompressFormat.PNG
                : Bitmap.CompressFormat.JPEG;
        }

        String path = getRealFilePathFromUri(context, srcUri);
        if (!TextUtils.isEmpty(path)) {
            int idx = path.lastIndexOf(".");
            if (idx > -1 && "png".equalsIgnoreCase(path.substring(idx + 1))) {
                return Bitmap.CompressFormat.PNG;
            }
        }

        return Bitmap.CompressFormat.JPEG;
    }

    /**
     * Doubles the sample size until the longest edge divided by it, using integer division, is at
     * most maxEdge. Example: 10000x3000 with maxEdge 4096 tests 10000 and 5000, both above 4096,
     * then 2500, so the result is 4. A non-positive maxEdge returns 1, as do edges already within
     * the limit.
     */
    public static int calculateSafeSampleSize(int width, int height, int maxEdge) {
        if (maxEdge <= 0) {
            return 1;
        }

        int sampleSize = 1;
        int largestEdge = Math.max(width, height);
        while (largestEdge / sampleSize > maxEdge) {
            sampleSize *= 2;
        }

        return sampleSize;
    }

    /**
     * <p>
     * 检查目标文件夹是否存在，不存在时自动创建
     * </p>
     *
     * @param dir 目标文件夹路径
     * @return 目标文件夹路径，路径为空时返回空字符串
     */
    public static String checkDirPath(String dir) {
        if(TextUtils.isEmpty(dir)) {
            return "";
        }

        // A missing directory is created together with its parents. The result of mkdirs is not
        // checked, so dir is returned whether or not creation succeeded.
        File filePath = new File(dir);
        if(!filePath.exists()) {
            filePath.mkdirs();
        }
        return dir;
    }
}
