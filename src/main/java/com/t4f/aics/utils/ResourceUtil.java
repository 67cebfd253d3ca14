/*
 * Resolves resources by name through Resources.getIdentifier in the app's own package, which
 * returns 0 when no such resource exists. The ID getters pass that 0 through, getString turns it
 * into an empty string, and the drawable getters turn it into null.
 */
package com.t4f.aics.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * 按名称查找资源
 */
public class ResourceUtil {
    public static int getResourceId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getId(Context context, String name) {
        return getResourceId(context, name, "id");
    }

    public static int getLayout(Context context, String name) {
        return getResourceId(context, name, "layout");
    }

    /**
     * 颜色的资源 ID
     */
    public static int getColor(Context context, String name) {
        return getResourceId(context, name, "color");
    }

    public static String getString(Context context, String name) {
        int id = getResourceId(context, name, "string");
        return id == 0 ? "" : context.getString(id);
    }

    public static Drawable getDrawable(Context context, String name) {
        int id = getResourceId(context, name, "drawable");
        return id == 0 ? null : context.getDrawable(id);
    }

    public static Drawable getMipmap(Context context, String name) {
        int id = getResourceId(context, name, "mipmap");
        return id == 0 ? null : context.getDrawable(id);
    }
}
