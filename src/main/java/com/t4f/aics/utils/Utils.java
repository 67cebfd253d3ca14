/*
 * Helpers for input checks, HTML-to-span conversion, dp conversion, toasts and saved answer
 * progress. The regex checks trim the input first, and the phone check also drops spaces and
 * hyphens. getClickableHtml turns HTML into text whose links and images call the adapter's
 * listener. Answer progress lives in private SharedPreferences, keyed by questionnaire and
 * distribution ID.
 */
package com.t4f.aics.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Toast;

import com.t4f.aics.adapter.QuestionnaireRecyclerAdapter;

import java.util.regex.Pattern;

/**
 * 问卷工具方法
 */
public class Utils {
    private static final String PREFS = "t4f_aics_questionnaire";
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
    // 手机号：可带国际区号的 7 到 15 位数字
    private static final Pattern PHONE = Pattern.compile("^\\+?[0-9]{7,15}$");
    // 座机：区号 2~4 位加 5~8 位号码，可带分机号
    private static final Pattern LANDLINE = Pattern.compile("^\\(?0[0-9]{1,3}\\)?[- ]?[0-9]{5,8}([- ][0-9]{1,6})?$");

    public static boolean isValidEmail(String text) {
        return text != null && EMAIL.matcher(text.trim()).matches();
    }

    public static boolean isValidPhone(String text) {
        // Separators are removed before matching, so "+1 234-5678" becomes "+12345678", which has
        // 8 digits and matches.
        return text != null && PHONE.matcher(text.trim().replace(" ", "").replace("-", "")).matches();
    }

    public static boolean isValidLandLine(String text) {
        // "(010) 12345678" matches; "12345678" fails because the area code must start with 0.
        return text != null && LANDLINE.matcher(text.trim()).matches();
    }

    /**
     * HTML 转成可点击的文字：链接回调 onClick，图片显示占位图并回调 onViewImage。
     * 只做文字处理，可在后台线程调用。
     */
    public static CharSequence getClickableHtml(String html, Context context, QuestionnaireRecyclerAdapter.IHtmlHrefClickListener listener) {
        if (html == null) {
            return "";
        }
        // The image getter ignores the source and returns the same placeholder for every img tag,
        // so nothing is fetched here. The source stays on the ImageSpan.
        Spanned spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, source -> {
            Drawable placeholder = ResourceUtil.getMipmap(context, "t4f_aics_white_image_placeholder");
            if (placeholder != null) {
                // Sets 120x80 dp bounds, because a drawable with no bounds draws at zero size.
                placeholder.setBounds(0, 0, dp(context, 120), dp(context, 80));
            }
            return placeholder;
        }, null);
        SpannableStringBuilder builder = new SpannableStringBuilder(spanned);
        // Without a listener, links keep the URLSpan default of opening the URL.
        if (listener == null) {
            return builder;
        }
        // Each URLSpan is swapped for a ClickableSpan over the same range, so taps go to the
        // listener instead of opening the URL.
        for (URLSpan span : builder.getSpans(0, builder.length(), URLSpan.class)) {
            final String url = span.getURL();
            replace(builder, span, new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    listener.onClick(url);
                }
            });
        }
        for (ImageSpan span : builder.getSpans(0, builder.length(), ImageSpan.class)) {
            final String source = span.getSource();
            // Images keep their ImageSpan, with a ClickableSpan added over the same range.
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    listener.onViewImage(source);
                }
            }, builder.getSpanStart(span), builder.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    /**
     * Reads the range before removing the old span, since a detached span reports -1 for start and
     * end.
     */
    private static void replace(SpannableStringBuilder builder, Object old, Object span) {
        int start = builder.getSpanStart(old);
        int end = builder.getSpanEnd(old);
        builder.removeSpan(old);
        builder.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Uses system display metrics, not a context's: dp 10 at density 2.75 gives 28 (27.5 rounded).
     */
    public static int dp2px(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int dp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * 保存答题进度；保存空字符串即清除
     */
    public static void saveQuestionnaireAnsweredQuestionData(Context context, String data, String questionnaireId, String distributeId) {
        // Joins both IDs with "_"; a null ID becomes "null" in the key.
        String key = questionnaireId + "_" + distributeId;
        // Null or empty data removes the entry instead of storing an empty value; apply() writes
        // asynchronously.
        if (data == null || data.isEmpty()) {
            prefs(context).edit().remove(key).apply();
        } else {
            prefs(context).edit().putString(key, data).apply();
        }
    }

    /**
     * 保存的答题进度，没有时为空字符串
     */
    public static String getQuestionnaireAnsweredQuestionData(Context context, String questionnaireId, String distributeId) {
        // The default "" is also what a cleared entry returns.
        return prefs(context).getString(questionnaireId + "_" + distributeId, "");
    }
}
