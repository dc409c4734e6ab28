/*
 * Keeps one lazily built Volley RequestQueue and an ImageLoader that sends its fetches through the
 * same queue. Every caller of getmInstance shares them, so all requests run on one set of network
 * threads.
 */
package tm.dynsite.iptv.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * The app's one request queue and image loader, with a small in-memory bitmap cache.
 */
public class CustomRequestQueue {

    private static CustomRequestQueue mInstance;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    private CustomRequestQueue(Context context) {
        // Building the queue from the application context means the singleton keeps no activity
        // alive.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            // LruCache's default sizeOf counts entries, so this cache holds up to 40 bitmaps
            // whatever their size.
            private final LruCache<String, Bitmap> cache = new LruCache<>(40);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    /**
     * The method is synchronized so two first calls cannot build two queues; a context passed
     * after the first call is ignored.
     */
    public static synchronized CustomRequestQueue getmInstance(Context context) {
        if (mInstance == null) {
            mInstance = new CustomRequestQueue(context);
        }
        return mInstance;
    }

    public RequestQueue getmRequestQueue() {
        return mRequestQueue;
    }

    public ImageLoader getmImageLoader() {
        return mImageLoader;
    }
}
