package com.renrovan.aics.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.renrovan.aics.utils.AicsLog;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * 表情面板的表情网格，图片来自 assets/tgsemoji/<名称>.png
 */
public class EmotionAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<String> emojiNames;

    public EmotionAdapter(Context context, ArrayList<String> emojiNames) {
        this.context = context;
        this.emojiNames = emojiNames;
    }

    @Override
    public int getCount() {
        return emojiNames.size();
    }

    @Override
    public Object getItem(int position) {
        return emojiNames.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        int size = Math.round(40 * context.getResources().getDisplayMetrics().density);
        imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
        imageView.setContentDescription(emojiNames.get(position));
        try (InputStream in = context.getAssets().open("tgsemoji/" + emojiNames.get(position) + ".png")) {
            imageView.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (Exception e) {
            AicsLog.e("aics.EmotionAdapter", "emoji " + emojiNames.get(position) + ": " + e);
        }
        return imageView;
    }
}
