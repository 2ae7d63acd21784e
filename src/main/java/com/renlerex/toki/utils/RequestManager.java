package com.renlerex.toki.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's one Volley request queue, and one image loader whose bitmaps are kept in memory.
 */
public class RequestManager {

    private static RequestManager _instance;

    private final Context _context;
    private final RequestQueue _requestQueue;
    private final ImageLoader _imageLoader;
    private final LruCache<String, Bitmap> _bitmapCache;

    private RequestManager(Context context) {
        _context = context;
        _requestQueue = Volley.newRequestQueue(context);

        // An eighth of the memory the app may use, counted in kilobytes
        _bitmapCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
        _imageLoader = new ImageLoader(_requestQueue, new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return _bitmapCache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                _bitmapCache.put(url, bitmap);
            }
        });
    }

    /**
     * One instance per application context.
     */
    public static synchronized RequestManager getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (_instance == null || _instance._context != applicationContext) {
            _instance = new RequestManager(applicationContext);
        }
        return _instance;
    }

    public RequestQueue getRequestQueue() {
        return _requestQueue;
    }

    public ImageLoader getImageLoader() {
        return _imageLoader;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        _requestQueue.add(request);
    }

    /**
     * True only for JSON object or array text: a bare value such as "42" is not.
     */
    public static boolean isValidJSON(String text) {
        try {
            new JSONObject(text);
            return true;
        } catch (JSONException notAnObject) {
            try {
                new JSONArray(text);
                return true;
            } catch (JSONException notAnArray) {
                return false;
            }
        }
    }

    /**
     * Drops every bitmap of that url from the image loader's cache, whatever size it was loaded
     * at: the loader's cache keys end with the url.
     */
    public static synchronized void removeBitmapFromCache(String url) {
        if (_instance != null) {
            for (String key : _instance._bitmapCache.snapshot().keySet()) {
                if (key.endsWith(url)) {
                    _instance._bitmapCache.remove(key);
                }
            }
        }
    }
}
