/*
 * Lazily builds a single Volley RequestQueue and ImageLoader on the application context on the
 * first getInstance call, then hands the same pair to every caller. The queue's HurlStack passes
 * each request URL through a rewriter before connecting, which applies the backend override. The
 * ImageLoader keeps decoded bitmaps in a small in-memory cache.
 */
package my.ajax.com.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * One Volley queue and image loader for the whole app. When the system property
 * "ajax.backend.url" is set (e.g. http://127.0.0.1:8080), every request goes to that base URL,
 * keeping its path, instead of the host written in the request class.
 */
public class RequestQueueProvider {

    public static final String BACKEND_URL_PROPERTY = "ajax.backend.url";

    private static RequestQueueProvider sInstance;
    private final RequestQueue mRequestQueue;
    private final ImageLoader mImageLoader;

    private RequestQueueProvider(Context context) {
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                // The property is read on every request, so setting or clearing it takes effect
                // without rebuilding the queue. A URL that the URL class can't parse is sent
                // unchanged.
                String base = System.getProperty(BACKEND_URL_PROPERTY);
                if (base == null) return originalUrl;
                try {
                    // getFile keeps the path and query but drops the scheme, host and port. With
                    // the base set, an original whose path and query are /api/posts?page=2 goes to
                    // the base followed by /api/posts?page=2.
                    return base + new URL(originalUrl).getFile();
                } catch (MalformedURLException e) {
                    return originalUrl;
                }
            }
        }));
        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            // Without a sizeOf override, 20 counts entries, so at most 20 bitmaps are kept and the
            // least recently used is dropped first.
            private final LruCache<String, Bitmap> mCache = new LruCache<>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return mCache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                mCache.put(url, bitmap);
            }
        });
    }

    public static synchronized RequestQueueProvider getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RequestQueueProvider(context);
        }
        return sInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
