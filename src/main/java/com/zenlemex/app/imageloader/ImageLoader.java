/*
 * Shows remote images in ImageViews. DisplayImage records the URL as the view's latest request and
 * uses a bitmap from the process-wide cache when one is there. Otherwise it starts a LoadImage
 * task on the shared thread pool, which downloads and decodes in the background. The task caches
 * any result and sets it only if the view still wants that URL.
 */
package com.zenlemex.app.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.zenlemex.app.constances.UTILS;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads pictures from their URL off the main thread, keeps them in memory and shows them. A blank
 * or bad URL leaves the view as it is.
 */
public class ImageLoader {

    private final String TAG = "ImageLoader";
    /**
     * Static and unbounded: it is shared by all loaders and keeps every decoded bitmap for the
     * life of the process.
     */
    private static final Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    /**
     * The last URL asked for each view, so a slow load never replaces a newer picture.
     */
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    /**
     * The context is not used.
     */
    public ImageLoader(Context context) {
    }

    public void DisplayImage(String url, ImageView imageView) {
        if (url == null || url.trim().equals("")) {
            return;
        }
        // Recorded before the cache check, so an older load still running for this view sees a
        // different URL and drops its result.
        imageViews.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            // Runs in parallel; two requests for the same uncached URL each download it.
            new LoadImage(url, imageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private class LoadImage extends AsyncTask<Void, Void, Bitmap> {

        private final String url;
        private final ImageView imageView;

        LoadImage(String url, ImageView imageView) {
            this.url = url;
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                InputStream in = new URL(url).openStream();
                try {
                    // decodeStream yields null for data it cannot decode, which onPostExecute
                    // treats like a failed download.
                    return BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                UTILS.Log_e(TAG, e.toString());
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                memoryCache.put(url, bitmap);
                // A recycled row asks for A, then B. If A finishes last, the map holds B, so A is
                // only cached and the row keeps B.
                if (url.equals(imageViews.get(imageView))) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }
}
