package com.seldalin.tv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Self-contained bounded image loader. Decoding is sampled down to the requested width,
 * the LRU is bounded by bytes, and bitmaps live in memory only.
 */
final class ImageLoader {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    interface Fetcher { Bitmap fetch(String url, int reqWidth) throws Exception; }
    /**
     * Volatile so that a replacement fetcher is seen by the pool threads.
     */
    static volatile Fetcher fetcher = ImageLoader::download;
    /**
     * This caps the downloaded bytes, not the decoded bitmap size.
     */
    static final int MAX_BYTES = 3 * 1024 * 1024;
    /**
     * Three daemon threads at minimum priority, so they never keep the process alive or starve the
     * UI.
     */
    private static final ExecutorService POOL =
            Executors.newFixedThreadPool(3, r -> {
                Thread t = new Thread(r, "seldalin-img");
                t.setDaemon(true);
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            });
    // Byte-sized LRU, sized by the shared LowRam policy.
    private static final LruCache<String, Bitmap> CACHE =
            new LruCache<String, Bitmap>(LowRam.artworkCacheBytes(
                    Runtime.getRuntime().maxMemory(), LowRam.known())) {
        @Override protected int sizeOf(String key, Bitmap value) {
            // Sizes are counted in bytes, so the LowRam budget is a byte count.
            return value.getByteCount();
        }
    };

    private ImageLoader() {}

    /** reqWidth is the target pixel budget used only for decode sampling. */
    static void load(String url, ImageView view, int reqWidth, Runnable onMissing) {
        load(url, view, reqWidth, onMissing, null);
    }

    /**
     * Loads one poster/backdrop. onMissing runs when there is no URL or the fetch fails;
     * onLoaded runs once the bitmap has been set on the view.
     */
    static void load(String url, ImageView view, int reqWidth,
                     Runnable onMissing, Runnable onLoaded) {
        // The tag is set first, even for a null URL, so a fetch still pending for this view's old
        // URL sees a mismatch and leaves the view alone.
        view.setTag(R.id.image_url, url);
        if (url == null) {
            if (onMissing != null) onMissing.run();
            return;
        }
        Bitmap hit = CACHE.get(url);
        if (hit != null) {
            view.setImageBitmap(hit);
            if (onLoaded != null) onLoaded.run();
            return;
        }
        // Clears the image left by the view's previous URL while the fetch runs.
        view.setImageDrawable(null);
        POOL.execute(() -> {
            Bitmap bmp = null;
            try {
                bmp = fetcher.fetch(url, reqWidth);
            } catch (Throwable ignored) {
                // A failed fetch is reported through onMissing below.
            }
            if (bmp != null) CACHE.put(url, bmp);
            final Bitmap result = bmp;
            MAIN.post(() -> {
                if (!url.equals(view.getTag(R.id.image_url))) return; // recycled row
                if (result != null) {
                    view.setImageBitmap(result);
                    if (onLoaded != null) onLoaded.run();
                } else if (onMissing != null) {
                    onMissing.run();
                }
            });
        });
    }

    static Bitmap peek(String url) {
        return url == null ? null : CACHE.get(url);
    }

    // URLs currently being prefetched.
    private static final HashSet<String> IN_FLIGHT = new HashSet<>();

    /** Fire-and-forget decode into the shared LRU only, never into a view. onReady runs
     *  on the main thread once the bitmap has been cached; it never fires on a failed fetch. */
    static void prefetch(String url, int reqWidth, Runnable onReady) {
        // The cache check and the in-flight check are separate steps, so a concurrent load() may
        // still fetch the same URL.
        if (url == null || CACHE.get(url) != null) return;
        synchronized (IN_FLIGHT) { if (!IN_FLIGHT.add(url)) return; } // one decode per URL
        POOL.execute(() -> {
            Bitmap bmp = null;
            try { bmp = fetcher.fetch(url, reqWidth); } catch (Throwable ignored) {}
            if (bmp != null) CACHE.put(url, bmp);
            // Removed after the cache put, so a repeat prefetch sees the cached bitmap. A failed
            // URL is removed too, so it can be tried again.
            synchronized (IN_FLIGHT) { IN_FLIGHT.remove(url); }
            if (bmp != null && onReady != null) MAIN.post(onReady);
        });
    }

    static Bitmap download(String url, int reqWidth) throws Exception {
        if (UrlPolicy.parseHttps(url) == null) return null; // https only, no cleartext art
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(8000);
            c.setReadTimeout(10000);
            // HttpURLConnection does not follow redirects that change protocol, so art fetched
            // over https stays on https.
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("User-Agent", AppConfig.mediaUserAgent());
            if (c.getResponseCode() != 200) return null;
            byte[] data;
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[16384];
                for (int n; (n = in.read(buf)) > 0; ) {
                    bos.write(buf, 0, n);
                    if (bos.size() > MAX_BYTES) return null; // refuse oversized art
                }
                data = bos.toByteArray();
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            // A width of 0 or less means the bytes could not be read as an image.
            if (bounds.outWidth <= 0) return null;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 1;
            while (bounds.outWidth / (opts.inSampleSize * 2) >= reqWidth) opts.inSampleSize *= 2;
            // JPEG carries no alpha, so RGB_565 uses 2 bytes per pixel instead of 4.
            opts.inPreferredConfig = (bounds.outMimeType == null ? "" : bounds.outMimeType)
                    .contains("jpeg") ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
            return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        } finally {
            c.disconnect();
        }
    }
}
