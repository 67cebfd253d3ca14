/*
 * Picks the Pictures directory for cropped images. App-specific external storage is preferred,
 * with a Pictures folder under internal files used when getExternalFilesDir returns null.
 * FileURIUtil.checkDirPath produces the returned path.
 */
package com.t4f.tgs.sdkfileserver.profile.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 文件目录工具类
 */
public class FileUtil {
    /**
     * 裁剪图片的保存目录，不存在时创建。外部存储不可用时使用应用内部目录。
     */
    public static String getSDCardPath(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
        }
        return FileURIUtil.checkDirPath(dir.getAbsolutePath());
    }
}
