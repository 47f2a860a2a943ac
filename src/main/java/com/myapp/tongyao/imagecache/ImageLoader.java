/*
 * DisplayImage shows a memory-cache hit at once and otherwise queues a fetch on a pool of five
 * threads. The worker takes the image file from the cache folder, downloading it there first when
 * absent, decodes it, keeps the bitmap in memory and posts it to the main thread. There it is
 * shown only if the view still maps to that url.
 */
package com.myapp.tongyao.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.myapp.tongyao.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows images from the network. An image is fetched once into a file cache and kept in a memory
 * cache, so showing it again fetches nothing.
 */
public class ImageLoader {

    private final Map<String, Bitmap> memoryCache = Collections
            .synchronizedMap(new HashMap<String, Bitmap>());
    // The url each view is to show now; a view reused for another url drops the older result.
    private final Map<ImageView, String> imageViews = Collections
            .synchronizedMap(new WeakHashMap<ImageView, String>());
    private final ExecutorService executorService = Executors.newFixedThreadPool(5);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final File cacheDir;

    public ImageLoader(Context context) {
        cacheDir = new File(context.getCacheDir(), "images");
        cacheDir.mkdirs();
    }

    /**
     * Shows the placeholder at once, then the image when it has been fetched.
     */
    public void DisplayImage(final String url, final ImageView imageView) {
        // Recorded before the cache check, so a cache hit also overrides any fetch still running
        // for an older url.
        imageViews.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        // Reset to the placeholder so that a reused view does not show its previous image while it
        // waits.
        imageView.setImageResource(R.drawable.source_icon_nopic);
        executorService.execute(new Runnable() {

            @Override
            public void run() {
                final Bitmap fetched = getBitmap(url);
                // On failure the placeholder stays, and a later DisplayImage for the url tries
                // again.
                if (fetched == null) {
                    return;
                }
                memoryCache.put(url, fetched);
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (url.equals(imageViews.get(imageView))) {
                            imageView.setImageBitmap(fetched);
                        }
                    }
                });
            }
        });
    }

    private Bitmap getBitmap(String url) {
        // The file is named by the url's hash code, so the same url maps to the same file across
        // runs.
        File f = new File(cacheDir, String.valueOf(url.hashCode()));
        if (!f.exists()) {
            try {
                InputStream is = new URL(url).openStream();
                OutputStream os = new FileOutputStream(f);
                Utils.CopyStream(is, os);
                os.close();
                is.close();
            } catch (IOException e) {
                // A partly written file is removed so that the exists check does not later take it
                // as cached.
                f.delete();
                return null;
            }
        }
        Bitmap bitmap = BitmapFactory.decodeFile(f.getPath());
        if (bitmap == null) {
            // A file that does not decode is removed, so the next call downloads it again.
            f.delete();
        }
        return bitmap;
    }
}
