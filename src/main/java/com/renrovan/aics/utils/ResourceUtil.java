/*
 * Looks up resource IDs by name in the calling context's own package, for the id, style, drawable
 * and string types.
 */
package com.renrovan.aics.utils;

import android.content.Context;

/**
 * 按名称查找资源
 */
public class ResourceUtil {
    public static int getId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public static int getStyle(Context context, String name) {
        return context.getResources().getIdentifier(name, "style", context.getPackageName());
    }

    public static int getDrawable(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static String getString(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // getIdentifier gives 0 for an unknown name, so a missing string becomes an empty string.
        // The int getters pass that 0 straight to the caller.
        return id == 0 ? "" : context.getString(id);
    }
}
