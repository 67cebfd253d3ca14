/*
 * Copies an image file into the device's shared image collection through MediaStore and reports
 * the outcome to a static callback. A caller stores the source path and callback in static fields
 * through saveImage2Album, which starts this activity from Unity's current activity, and onCreate
 * then checks storage access. On Android 10 and later the copy runs at once; earlier versions need
 * WRITE_EXTERNAL_STORAGE, which is either already granted or requested, and the permission result
 * either resumes the copy or reports a denial. Each outcome ends in finish. Because path and
 * callback are static, a second call made before the first activity runs replaces both.
 */
package com.t4f.t4falbum;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 处理文件相关操作：
 * 根据文件路径存入到外部相册文件夹
 */
public class FileHandler extends Activity {

    /**
     * Matched in onRequestPermissionsResult; a result with any other code finishes the activity
     * without calling the callback.
     */
    private static final int PERMISSION_EXTERNAL_STORAGE_REQUEST_CODE = 10011;
    //存入相册的文件路径
    private static String mFilePath;
    //存入相册的回调
    private static SaveImage2GalleryCallback mCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkExternalStoragePermission();
    }

    /**
     * 判断外存储权限
     */
    private void checkExternalStoragePermission(){
        // From API 29 (Q) an app can insert its own MediaStore entries without a write permission,
        // so the copy starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            handleImageSave();
        }else if (ContextCompat.checkSelfPermission(this.getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            handleImageSave();
        } else {
            // The copy continues in onRequestPermissionsResult once the user answers the system
            // prompt.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_EXTERNAL_STORAGE_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_EXTERNAL_STORAGE_REQUEST_CODE) {
            // An empty grantResults, as after an interrupted request, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                handleImageSave();
            } else {
                if (mCallback != null)
                    mCallback.onSaveImage2Gallery(false, "the user denied permission to access the album");
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * 如果存在外存储权限，进行拷贝
     */
    private void handleImageSave() {
        try {
            // A null mFilePath makes the File constructor throw NullPointerException, which the
            // catch below reports as a failure.
            File sourceFile = new File(mFilePath);
            String fileName = sourceFile.getName();

            ContentValues fileValues = new ContentValues();
            fileValues.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            // The entry is always typed as PNG, whatever the source file's extension.
            fileValues.put(MediaStore.Images.Media.MIME_TYPE, "image/png");

            // insert creates an empty entry and returns its content URI, or null when no entry
            // could be made; the bytes are copied into it next.
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, fileValues);
            if (uri != null) {
                //讲文件复制到添加到uri路径
                // Both streams are closed even when the copy fails.
                try (OutputStream outputStream = getContentResolver().openOutputStream(uri);
                     InputStream inputStream = new FileInputStream(sourceFile)) {
                    byte[] buffer = new byte[4096];
                    int len;
                    while ((len = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, len);
                    }
                }
            }

            // Without a MediaStore row nothing was saved, so that is reported as a failure.
            if (mCallback != null)
                mCallback.onSaveImage2Gallery(uri != null, uri != null ? "" : "the album entry could not be created");

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, such as FileNotFoundException for a missing source, is reported with
            // its toString as the message.
            if (mCallback != null)
                mCallback.onSaveImage2Gallery(false, e.toString());
        }
        finish();
    }

    /**
     * 保存图片到相册
     *
     * @param filePath 文件全路径
     * @param callback 保存图片到相册回调
     */
    public static void saveImage2Album(String filePath, SaveImage2GalleryCallback callback) {
        // Both fields must be set before startActivity, because the new activity reads them when
        // it is created.
        mFilePath = filePath;
        mCallback = callback;
        Intent intent = new Intent(UnityPlayer.currentActivity, FileHandler.class);
        UnityPlayer.currentActivity.startActivity(intent);
    }
}
