package com.melnetor.m290ec0dad;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows a placeholder in an ImageView at once, then the image from a URL, downloaded off the main
 * thread and kept in a MemoryCache.
 */
public class ImageLoader {

    private final MemoryCache memoryCache = new MemoryCache();
    // The URL each view was last asked for, so a recycled row keeps the newer image.
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void DisplayImage(final String url, final ImageView imageView, int placeholder) {
        imageViews.put(imageView, url);
        imageView.setImageResource(placeholder);
        if (url == null || url.isEmpty()) return;

        Bitmap cached = memoryCache.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }

        new Thread() {
            @Override
            public void run() {
                try (InputStream input = new URL(url).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(input);
                    if (bitmap == null) return;
                    memoryCache.put(url, bitmap);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (url.equals(imageViews.get(imageView))) imageView.setImageBitmap(bitmap);
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public void clearCache() {
        memoryCache.clear();
    }
}
