/*
 * Replacement for afinal's FinalBitmap (net.tsz.afinal): loads an image from an http(s) URL or a
 * local file on a worker thread, decodes it sampled down to the config's size, keeps it in a
 * memory LRU cache and shows it in the view on the main thread (the loading image first, the
 * fail image when loading fails).
 */
package net.tsz.afinal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;

public class FinalBitmap {
    private static final int TIMEOUT = 30 * 1000;
    /**
     * Only this memory cache keeps images, so each image is read again from its URL or file after
     * the process restarts; afinal's FinalBitmap also keeps downloaded images in a disk cache.
     */
    private static final LruCache<String, Bitmap> CACHE =
            new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getRowBytes() * value.getHeight();
                }
            };
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "FinalBitmap");
            thread.setDaemon(true);
            return thread;
        }
    });
    /** The image each view waits for, so a recycled view shows only its latest one. Main thread only. */
    private static final Map<View, String> WAITING = new WeakHashMap<View, String>();

    private int loadingImage;
    private int loadfailImage;

    public interface BitmapCallBack {
        void onLoadSuccess(Bitmap bitmap);
    }

    private FinalBitmap() {
    }

    /**
     * Each call makes a new instance, so loading and fail images set on one instance are not seen
     * by another, while the cache, thread pool and waiting map stay shared by all instances;
     * afinal's create gives back one shared instance.
     */
    public static FinalBitmap create(Context context) {
        return new FinalBitmap();
    }

    public FinalBitmap configLoadingImage(int resId) {
        loadingImage = resId;
        return this;
    }

    public FinalBitmap configLoadfailImage(int resId) {
        loadfailImage = resId;
        return this;
    }

    public void display(View view, String uri) {
        display(view, uri, null);
    }

    public void display(final View view, final String uri, final BitmapDisplayConfig config) {
        if (view == null || TextUtils.isEmpty(uri)) {
            return;
        }
        final String key = key(uri, config);
        Bitmap cached = CACHE.get(key);
        if (cached != null) {
            WAITING.remove(view);
            show(view, cached, config);
            return;
        }
        if (loadingImage != 0) {
            showResource(view, loadingImage);
        }
        WAITING.put(view, key);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(uri, config);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (!key.equals(WAITING.get(view))) {
                            return;
                        }
                        WAITING.remove(view);
                        if (bitmap != null) {
                            show(view, bitmap, config);
                        } else if (loadfailImage != 0) {
                            showResource(view, loadfailImage);
                        }
                    }
                });
            }
        });
    }

    /** Returns the image, or null when it cannot be loaded; the loading runs off the calling thread. */
    public Bitmap decodeBitmap(final String uri, final BitmapDisplayConfig config) {
        Bitmap cached = CACHE.get(key(uri, config));
        if (cached != null) {
            return cached;
        }
        FutureTask<Bitmap> task = new FutureTask<Bitmap>(new Callable<Bitmap>() {
            @Override
            public Bitmap call() {
                return load(uri, config);
            }
        });
        new Thread(task).start();
        try {
            return task.get();
        } catch (Exception e) {
            return null;
        }
    }

    /** Calls back on the main thread once the image is loaded; nothing is called when it fails. */
    public void decodeBitmap(final String uri, final BitmapDisplayConfig config, final BitmapCallBack callBack) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(uri, config);
                if (bitmap != null && callBack != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onLoadSuccess(bitmap);
                        }
                    });
                }
            }
        });
    }

    private static String key(String uri, BitmapDisplayConfig config) {
        return config == null ? uri : uri + "#" + config.getBitmapWidth() + "x" + config.getBitmapHeight();
    }

    private static Bitmap load(String uri, BitmapDisplayConfig config) {
        Bitmap cached = CACHE.get(key(uri, config));
        if (cached != null || TextUtils.isEmpty(uri)) {
            return cached;
        }
        try {
            byte[] data = read(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int sample = 1;
            if (config != null && config.getBitmapWidth() > 0 && config.getBitmapHeight() > 0) {
                while (options.outWidth / (sample * 2) >= config.getBitmapWidth()
                        && options.outHeight / (sample * 2) >= config.getBitmapHeight()) {
                    sample *= 2;
                }
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (bitmap != null) {
                CACHE.put(key(uri, config), bitmap);
            }
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] read(String uri) throws IOException {
        InputStream in;
        HttpURLConnection conn = null;
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            conn = (HttpURLConnection) new URL(uri).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            int code = conn.getResponseCode();
            if (code / 100 != 2) {
                conn.disconnect();
                throw new IOException("HTTP " + code + " from " + uri);
            }
            in = conn.getInputStream();
        } else {
            in = new FileInputStream(uri.startsWith("file://") ? uri.substring(7) : uri);
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                bytes.write(buf, 0, n);
            }
            return bytes.toByteArray();
        } finally {
            in.close();
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static void show(View view, Bitmap bitmap, BitmapDisplayConfig config) {
        if (view instanceof ImageView) {
            ((ImageView) view).setImageBitmap(bitmap);
        } else {
            view.setBackground(new BitmapDrawable(view.getResources(), bitmap));
        }
        if (config != null && config.getAnimation() != null
                && config.getAnimationType() == BitmapDisplayConfig.AnimationType.userDefined) {
            view.startAnimation(config.getAnimation());
        }
    }

    private static void showResource(View view, int resId) {
        if (view instanceof ImageView) {
            ((ImageView) view).setImageResource(resId);
        } else {
            view.setBackgroundResource(resId);
        }
    }
}
