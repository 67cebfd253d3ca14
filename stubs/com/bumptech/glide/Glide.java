/*
 * Stand-in for Glide. Glide is served, but it needs androidx AARs (fragment, core and others) that
 * this build does not take: androidx has stand-ins in stubs/. The called chain:
 * Glide.with(context).load(url).placeholder(drawable).into(imageView). The placeholder shows at
 * once; the picture is fetched and decoded off the main thread and then shown.
 */
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Glide {
    private static final ExecutorService LOADER = Executors.newFixedThreadPool(2);

    private Glide() {}

    public static RequestBuilder with(Context context) {
        return new RequestBuilder();
    }

    public static final class RequestBuilder {
        private String url;
        private Drawable placeholder;

        public RequestBuilder load(String url) {
            this.url = url;
            return this;
        }

        public RequestBuilder placeholder(Drawable placeholder) {
            this.placeholder = placeholder;
            return this;
        }

        public void into(ImageView imageView) {
            imageView.setImageDrawable(placeholder);
            imageView.setTag(url);
            final String requested = url;
            LOADER.execute(() -> {
                Bitmap bitmap = null;
                try (InputStream in = new URL(requested).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (Exception ignored) {
                    // The placeholder stays.
                }
                final Bitmap loaded = bitmap;
                if (loaded != null) {
                    imageView.post(() -> {
                        if (requested.equals(imageView.getTag())) {
                            imageView.setImageBitmap(loaded);
                        }
                    });
                }
            });
        }
    }
}
