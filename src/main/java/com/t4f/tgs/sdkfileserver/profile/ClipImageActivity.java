/*
 * Shows a picked image in one of two crop layouts, lets the user crop it, and passes the result
 * back to the caller through setResult. onCreate reads the crop type and an optional
 * ProfileTailorConfig from the launching Intent. onResume loads the Intent's data Uri into the
 * layout that type selects, and the OK button clips that same layout, shrinks the JPEG toward the
 * configured byte limit and returns a file Uri. Every exit finishes the activity with one of three
 * outcomes: RESULT_OK with the file Uri as data, RESULT_CANCELED with an empty Intent, or
 * RESULT_ERROR_CROP_PHOTO with a message under EXTRA_ERROR_CROP_PHOTO_KEY.
 */
package com.t4f.tgs.sdkfileserver.profile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.t4f.android.R;
import com.t4f.debug.Debug;
import com.t4f.tgs.sdkfileserver.profile.utils.FileUtil;
import com.t4f.tgs.sdkfileserver.profile.view.ClipViewLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 剪修图片主类
 */
public class ClipImageActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "TGS...ClipImageActivity";

    /**
     * Callers read the failure message from this extra when the result code is
     * RESULT_ERROR_CROP_PHOTO.
     */
    public static final String EXTRA_ERROR_CROP_PHOTO_KEY = "CLIPIMAGEACTIVITY_ERROR";

    public static final int RESULT_ERROR_CROP_PHOTO = 1001;

    private ImageView back;
    private TextView btnCancel;
    private TextView btnOk;

    /**
     * Cached after the first successful lookup. A lookup that yields 0 is not cached, so it is
     * retried on the next call.
     */
    private int statusBarHeight;
    private int getStatusBarHeight() {
        if (statusBarHeight != 0) {
            return statusBarHeight;
        }

        try {
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            statusBarHeight = resourceId > 0
                ? getResources().getDimensionPixelSize(resourceId)
                : 0;
            return statusBarHeight;
        } catch (Exception e) {
            // Falls back to 20dp rounded to pixels, so density 3.0 gives (int)(60 + 0.5) = 60 px.
            // This fallback value is not cached.
            return (int)(20 * getResources().getDisplayMetrics().density + 0.5);
        }
    }

    // 两个裁剪界面
    private ClipViewLayout clipViewLayout1;
    /**
     * Only one of the two layouts is visible at a time, and type decides which one is shown and
     * clipped.
     */
    private ClipViewLayout clipViewLayout2;

    // 传进来的裁剪类型
    private int type;

    /**
     * Any type other than TYPE_QQ, including TYPE_WECHAT or an unknown value, selects
     * clipViewLayout2.
     */
    public static final int TYPE_QQ = 1;
    public static final int TYPE_WECHAT = 2;

    // 默认最大裁剪文件大小(单位：bytes) 1024×50
    public static final int DEFAULT_MAX_IMAGE_SIZE = 1024 * 50;
    // 最大图片质量
    public static final int DEFAULT_MAX_QUALITY = 100;

    /**
     * Stays null when the extra is missing or cannot be cast, and the size limit then falls back
     * to DEFAULT_MAX_IMAGE_SIZE.
     */
    private ProfileTailorConfig tailorConfig = null;

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 指定裁剪界面方向
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_t4f_sdkfileserver_clip_image);

        final LinearLayout rootLayout = findViewById(R.id.clip_image_activity_root_layout);

        // WindowInsetsListener.
        if (getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Inset padding is applied only when the app targets API 35 or higher and the device
            // also runs API 35 or higher. Otherwise the layout keeps the padding from its XML.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                rootLayout.setOnApplyWindowInsetsListener((view, windowInsets) -> {
                    DisplayCutout cutout = windowInsets.getDisplayCutout();
                    Insets systemBars = windowInsets.getInsets(WindowInsets.Type.navigationBars());
                    if (null != cutout) {
                        // The larger side inset is used on both sides, so the content stays
                        // centred when the cutout sits on only one edge.
                        int horizontalPadding = Math.max(
                            cutout.getSafeInsetLeft(),
                            cutout.getSafeInsetRight()
                        );

                        rootLayout.setPadding(
                            horizontalPadding,
                            cutout.getSafeInsetTop(),
                            horizontalPadding,
                            systemBars.bottom
                        );
                    } else {
                        // Compatible with older devices without notch.
                        rootLayout.setPadding(
                            rootLayout.getPaddingLeft(),
                            getStatusBarHeight(),
                            rootLayout.getPaddingRight(),
                            systemBars.bottom
                        );
                    }

                    return windowInsets;
                });
                // Asks the system to dispatch insets now, so the listener runs without waiting for
                // a later inset change.
                rootLayout.requestApplyInsets();
            }
        }

        // A missing extra defaults to TYPE_QQ.
        type = getIntent().getIntExtra("type", TYPE_QQ);

        try {
            tailorConfig = (ProfileTailorConfig) getIntent().getSerializableExtra("tailor_config");
        } catch (Exception e) {
            tailorConfig = null;
        }

        // 初始化
        initView();
    }

    /**
     * 初始化裁剪界面
     */
    public void initView() {
        this.clipViewLayout1 = findViewById(R.id.clipViewLayout1);
        this.clipViewLayout2 = findViewById(R.id.clipViewLayout2);
        this.back = findViewById(R.id.iv_back);
        this.btnCancel = findViewById(R.id.btn_cancel);
        this.btnOk = findViewById(R.id.bt_ok);
        this.back.setOnClickListener(this);
        this.btnCancel.setOnClickListener(this);
        this.btnOk.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This runs on every resume, so the image is loaded from the Intent's data Uri again each
        // time the activity comes back to the foreground.
        if (type == TYPE_QQ) {
            this.clipViewLayout1.setVisibility(View.VISIBLE);
            this.clipViewLayout2.setVisibility(View.GONE);
            this.clipViewLayout1.setImageSrc(getIntent().getData());
        } else {
            this.clipViewLayout2.setVisibility(View.VISIBLE);
            this.clipViewLayout1.setVisibility(View.GONE);
            this.clipViewLayout2.setImageSrc(getIntent().getData());
        }
    }

    /**
     * The back arrow and the cancel button both end with RESULT_CANCELED. Only the OK button
     * produces a file.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if(viewId == R.id.iv_back) {
            cancelAndBack();
        }else if(viewId == R.id.btn_cancel) {
            cancelAndBack();
        }else if(viewId == R.id.bt_ok) {
            generateUriAndReturn();
        }
    }

    private void cancelAndBack() {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    private void errorAndBack(String info) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_ERROR_CROP_PHOTO_KEY, info);
        setResult(RESULT_ERROR_CROP_PHOTO, intent);
        finish();
    }

    /**
     * Clips the visible layout and writes it as a JPEG in the directory from
     * FileUtil.getSDCardPath, then returns a file Uri to the caller. A null clip, or any failure
     * while opening or compressing, ends with RESULT_ERROR_CROP_PHOTO instead.
     */
    private void generateUriAndReturn() {
        // 调用返回剪切图
        Bitmap zoomedCropBitmap;
        if(type == TYPE_QQ){
            zoomedCropBitmap = this.clipViewLayout1.clip();
        }else{
            zoomedCropBitmap = this.clipViewLayout2.clip();
        }

        if (null == zoomedCropBitmap) {
            Debug.E(TAG, "zoomedCropBitmap == null");
            errorAndBack("zoomedCropBitmap == null");
            return;
        }

        // 保存图片至指定路径
        File croppedImageFile = new File(FileUtil.getSDCardPath(this),
            "cropped_" + System.currentTimeMillis() + "_for_" + System.currentTimeMillis() + ".jpg");

        FileOutputStream fileOutputStream = null;
        try {
            // 写入文件
            Debug.D(TAG, "Compress image file." + croppedImageFile);

            // 压缩图片，并调整图片质量
            long imageSize = -1L;
            // compressImage treats a configured size of 0 or less the same as having no config, so
            // the limit becomes 51200 bytes.
            if (null != tailorConfig) {
                imageSize = tailorConfig.getSize();
            }

            fileOutputStream = new FileOutputStream(croppedImageFile);
            compressImage(
                    zoomedCropBitmap, Bitmap.CompressFormat.JPEG,
                    DEFAULT_MAX_QUALITY,
                    fileOutputStream,
                    imageSize);
        } catch (Exception e) {
            Debug.D(TAG, "Cannot open file: " + croppedImageFile + ",ex=" + e);
            errorAndBack("Cannot open file: " + croppedImageFile + ",ex=" + e);
            return;
        } finally {
            // The stream is closed whether compression succeeded or threw, and this happens before
            // the result is delivered.
            if(null != fileOutputStream ) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        try{
            // File → Uri
            Uri zoomedCropBitmapUri = Uri.fromFile(croppedImageFile);
            if (null != zoomedCropBitmapUri) {
                Intent intent = new Intent();
                intent.setData(zoomedCropBitmapUri);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                errorAndBack("crop image not exist");
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorAndBack("crop image error" + e.toString());
        }
    }

    /**
     * Encodes src into an in-memory buffer first and lowers quality in steps of 10 until the
     * encoded bytes fit within size. Only the last buffer is then copied to outputStream.
     * Out-of-range quality is clamped to 100 and a null format defaults to JPEG. A null bitmap or
     * stream makes the method return without writing anything.
     */
    private void compressImage(Bitmap src, Bitmap.CompressFormat compressFormat, int quality, OutputStream outputStream, long size) throws IOException {
        if(null == src || null == outputStream){
            return;
        }

        if(null == compressFormat){
            compressFormat = Bitmap.CompressFormat.JPEG;
        }

        if(quality <=0 || quality > DEFAULT_MAX_QUALITY){
            quality = DEFAULT_MAX_QUALITY;
        }

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        src.compress(compressFormat, quality, os);
        long content = 0L;
        // Example: a size of 0 becomes 1024 * 50 = 51200 bytes.
        if(size <= 0L){
            size = DEFAULT_MAX_IMAGE_SIZE;
        }
        // 循环判断如果压缩后图片是否大于指定大小,大于继续压缩
        while (quality > 0) {
            // Each pass checks the buffer from the previous encode. If that buffer is too large,
            // the bitmap is re-encoded at the current quality and quality drops by 10, so the
            // encodes run at 100, 100, 90 and so on down to 10. If the quality-10 output is still
            // above size, the loop ends when quality reaches 0 and that output is written without
            // being checked.
            content = os.toByteArray().length;
            if(content <= size){
                break;
            }
            // The buffer must be cleared first, or the new encoding would be appended after the
            // old bytes.
            os.reset();

            src.compress(compressFormat, quality, os);
            quality -= 10;
        }

        Debug.D(TAG, "Compress image."
            + "size=" + size
            + " options=" + quality
            + " length=" + content);
        os.writeTo(outputStream);
    }
}
