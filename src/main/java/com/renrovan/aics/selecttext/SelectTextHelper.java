/*
 * Shows a message in a TextView with emoji codes replaced by scaled bitmap images, and lets a long
 * press highlight the whole text and copy it to the clipboard. The emoji table is static and
 * shared, so it must be filled through putAllEmojiMap before a helper is built for the images to
 * appear. Each helper keeps at most one highlight span, which reset removes.
 */
package com.renrovan.aics.selecttext;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ImageSpan;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 消息文字的显示与选择：[表情名] 显示为表情图片；长按选中全部文字并复制，reset 取消选中
 */
public class SelectTextHelper {
    /**
     * Keys are regex sources and are compiled anew for each text. An entry added later affects
     * only helpers built after it.
     */
    private static final Map<String, Bitmap> EMOJI_MAP = new HashMap<>();
    private static final int SELECTED_COLOR = 0x663F8CFF;

    private final TextView textView;
    private BackgroundColorSpan selection;

    /**
     * @param emojiMap 键为转义后的 \[名称\] 正则，值为表情图片
     */
    public static void putAllEmojiMap(Map<String, Bitmap> emojiMap) {
        EMOJI_MAP.putAll(emojiMap);
    }

    public SelectTextHelper(TextView textView, CharSequence text) {
        this.textView = textView;
        SpannableString spannable = new SpannableString(text);
        // Images are 1.2 times the text size, so 20px text gets 24px square images.
        int size = Math.round(textView.getTextSize() * 1.2f);
        for (Map.Entry<String, Bitmap> emoji : EMOJI_MAP.entrySet()) {
            // Matching runs on the original text while spans go on the copy. The offsets line up
            // because no characters are replaced.
            Matcher matcher = Pattern.compile(emoji.getKey()).matcher(text);
            while (matcher.find()) {
                BitmapDrawable drawable = new BitmapDrawable(textView.getResources(), emoji.getValue());
                drawable.setBounds(0, 0, size, size);
                spannable.setSpan(new ImageSpan(drawable), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // The SPANNABLE buffer type lets select and reset cast getText() to Spannable and change
        // spans in place.
        textView.setText(spannable, TextView.BufferType.SPANNABLE);
        textView.setOnLongClickListener(v -> {
            select();
            return true;
        });
    }

    private void select() {
        // Clears any previous highlight first, so only one selection span exists.
        reset();
        Spannable text = (Spannable) textView.getText();
        selection = new BackgroundColorSpan(SELECTED_COLOR);
        text.setSpan(selection, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ClipboardManager clipboard = (ClipboardManager) textView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies the plain characters, so emoji images turn back into their bracketed codes.
        clipboard.setPrimaryClip(ClipData.newPlainText("message", text.toString()));
    }

    public void reset() {
        if (selection != null) {
            ((Spannable) textView.getText()).removeSpan(selection);
            selection = null;
        }
    }
}
