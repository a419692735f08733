package com.solveno.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads a web image into an ImageView: downloaded and decoded in a background task, then set on
 * the UI thread. A failed load leaves the view as it was.
 */
public class WebImageLoaderService {
    private static final String TAG = "WebImageLoader__" + "Log";
    private static final int TIMEOUT_MS = 15000;
    private static final LruCache<String, Bitmap> cache = new LruCache<>(40);
    /** The last url asked for each view, so that a recycled row does not get an older image. */
    private static final Map<ImageView, String> requested = new WeakHashMap<>();

    public static void loadWebImage(Context context, final ImageView view, final String url) {
        synchronized (requested) {
            requested.put(view, url);
        }
        final Bitmap cached = cache.get(url);
        if (cached != null) {
            setOnUiThread(view, url, cached);
            return;
        }
        BackgroundTasks.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(TIMEOUT_MS);
                    conn.setReadTimeout(TIMEOUT_MS);
                    InputStream in = conn.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    if (bitmap != null) {
                        cache.put(url, bitmap);
                        setOnUiThread(view, url, bitmap);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "loadWebImage failed: " + url + " " + e);
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }
        });
    }

    private static void setOnUiThread(final ImageView view, final String url, final Bitmap bitmap) {
        view.post(new Runnable() {
            @Override
            public void run() {
                synchronized (requested) {
                    if (!url.equals(requested.get(view))) return;
                }
                view.setImageBitmap(bitmap);
            }
        });
    }
}
