package com.quavavel.view.lazyloader.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.quavavel.utils.NetUtils;
import com.quavavel.utils.ThreadPool;

/**
 * Loads images off the UI thread and keeps them in a memory cache of an eighth of the heap.
 */
public class ImageLoader {
    private static ImageLoader instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    // sizes in KB
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount() / 1024;
        }
    };

    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    /**
     * Shows the cached bitmap at once, or downloads it and sets it on the UI thread. The flag is
     * not used.
     */
    public void DisplayImage(final String url, final ImageView imageView, boolean b) {
        if (url == null) return;
        Bitmap bitmap = cache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                byte[] data = NetUtils.doGetBytes(url);
                if (data == null) return;
                final Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bm == null) return;
                cache.put(url, bm);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(bm);
                    }
                });
            }
        });
    }
}
