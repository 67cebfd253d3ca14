/*
 * Shows one full-screen image on black, picked from an intent list of media items by matching
 * unique ID, and closes on tap. Glide loads the image with a placeholder looked up by name. When
 * the list is missing or no item matches, only the black screen shows.
 */
package com.t4f.aics.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.t4f.aics.bean.MediaInfo;
import com.t4f.aics.utils.ResourceUtil;

import java.util.ArrayList;

/**
 * 图片预览：显示列表中 uniqueId 为当前 ID 的图片，点击关闭
 */
public class ImageAndVideoPreviewActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setBackgroundColor(0xFF000000);
        imageView.setOnClickListener(v -> finish());
        setContentView(imageView);
        ArrayList<MediaInfo> mediaInfos = getIntent().getParcelableArrayListExtra("aics_media_info_list");
        String current = getIntent().getStringExtra("aics_current_media_unique_id");
        if (mediaInfos != null) {
            for (MediaInfo mediaInfo : mediaInfos) {
                // The first match wins; if the current ID is null, equals never matches and
                // nothing loads.
                if (mediaInfo.getUniqueId().equals(current)) {
                    Glide.with(this).load(mediaInfo.getUrl())
                            .placeholder(ResourceUtil.getMipmap(this, "t4f_aics_white_image_placeholder")).into(imageView);
                    break;
                }
            }
        }
    }
}
