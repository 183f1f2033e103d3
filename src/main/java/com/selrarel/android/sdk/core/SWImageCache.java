package com.selrarel.android.sdk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import androidx.collection.LruCache;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.jakewharton.disklrucache.DiskLruCache;
import com.selrarel.android.sdk.tools.SWLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SWImageCache is an implementation of volley {@link ImageLoader.ImageCache}
 * <p/>
 */
public class SWImageCache implements ImageLoader.ImageCache {

    /**
     * Instance (singleton)
     */
    private static SWImageCache _instance;

    /**
     * ImageLoader
     */
    private static ImageLoader imgLoader;

    /**
     * Map for downloading process
     */
    private ConcurrentHashMap<Integer, ImageLoader.ImageContainer> imageViewQueries = new ConcurrentHashMap<Integer, ImageLoader.ImageContainer>(30);

    // //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Constants
    // //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Prefix for validation http urls
     */
    private static final String prefixHttp = "http";

    /**
     * RAM cache size: one eighth of max application memory
     */
    private static final int DEFAULT_CACHE_SIZE = (int) Runtime.getRuntime().maxMemory() / 8;

    /**
     * image cache RAM
     */
    private RamImageCache ramCache = new RamImageCache();

    /**
     * Hard caching system handle
     */
    private DiskImageCache diskCache;

    private Handler handler;

    /**
     * Constructor
     */
    public SWImageCache() {
        // imgLoader is static and gets the first instance constructed as its cache, so later
        // instances reuse a loader backed by that first one.
        if (imgLoader == null) {
            imgLoader = new ImageLoader(SWSdk.getDefault().getRequestQueue(), this);
        }
    }

    /**
     * Get default SWImageCache {@link SWImageCache}
     *
     * @return SWImageCache
     */
    public static SWImageCache getDefault() {
        // Created on the first call; later calls return the same instance.
        if (_instance == null) {
            _instance = new SWImageCache();
        }
        return _instance;
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Hard cache methods
    // //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * set reference on disk cache
     *
     * @param context
     */
    protected void initRomCache(Context context) {
        // Until this runs, diskCache is null and getBitmap/putBitmap use the RAM cache only.
        this.diskCache = new DiskImageCache(context);
    }

    /**
     * @return the shared ImageLoader
     */
    protected ImageLoader getImgLoader() {
        return imgLoader;
    }

    /**
     * Class to manage Hard caching disk images
     */
    private class DiskImageCache implements ImageLoader.ImageCache {
        /**
         * Format used for reading/writing the cached file to disk
         */
        private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;
        /**
         * Cache instance
         */
        private DiskLruCache mDiskCache;
        /**
         * Hard caching folder
         */
        private final String IMAGE_CACHE_DIR = "img";
        /**
         * Buffer size for disk I/O
         */
        private final int IO_BUFFER_SIZE = 8 * 1024;
        /**
         * Compress quality
         */
        private int mCompressQuality = 70;
        /**
         * Cache version
         */
        private final int APP_VERSION = 1;
        /**
         * Amount of value per cache
         */
        private final int VALUE_COUNT = 1;

        /**
         * Constructor
         *
         * @param context
         */
        public DiskImageCache(Context context) {
            try {

                String cachePath = context.getCacheDir().getPath();
                File diskCacheDir = new File(cachePath + File.separator + IMAGE_CACHE_DIR);

                diskCacheDir.mkdirs();

                // keep 30 MB of free space, use at most 15 MB
                long availableSpace = diskCacheDir.getFreeSpace() - 31457280L;
                // Example: 40 MB free gives 40 - 30 = 10 MB; 100 MB free gives min(70, 15) = 15
                // MB; 25 MB free goes negative.
                availableSpace = Math.min(availableSpace, 15728640L);

                // At zero or below, mDiskCache stays null and putBitmap/getBitmap return early, so
                // the app runs with RAM caching only.
                if (availableSpace > 0) {
                    // Changing APP_VERSION makes DiskLruCache discard the existing entries.
                    // VALUE_COUNT 1 means each entry has one file, read and written at index 0.
                    this.mDiskCache = DiskLruCache.open(diskCacheDir, APP_VERSION, VALUE_COUNT, availableSpace);
                } else {
                    SWLog.w("DiskImageCache - Available space is null! No Hard Cache");
                }

            } catch (IOException e) {
                // An I/O failure also leaves mDiskCache null, disabling the disk layer.
                if (SWSdk.DEBUG) {
                    SWLog.e(e.toString());
                }
            }
        }

        /**
         * Write bitmap on disk cache subfolder [img]
         *
         * @param bitmap bitmap to write
         * @param editor target editor to apply change
         * @return true if writing succeded, else false.
         * @throws java.io.FileNotFoundException
         * @throws java.io.IOException
         */
        private boolean writeBitmapToFile(Bitmap bitmap, DiskLruCache.Editor editor) throws IOException, FileNotFoundException {
            OutputStream out = null;
            try {
                // Always JPEG at quality 70, so any alpha channel is lost on disk. The stream is
                // closed in finally even when compress throws.
                out = new BufferedOutputStream(editor.newOutputStream(0), IO_BUFFER_SIZE);
                return bitmap.compress(mCompressFormat, mCompressQuality, out);
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }

        @Override
        public void putBitmap(final String key, final Bitmap data) {

            if (mDiskCache == null) {
                return;
            }

            DiskLruCache.Editor editor = null;

            try {

                // Raw URLs contain characters DiskLruCache rejects in keys; the 32-char hex MD5 is
                // a valid key of fixed length.
                editor = this.mDiskCache.edit(getTrackCoverNameMD5(key));

                // edit returns null while another edit of the same key is open; that write is
                // skipped.
                if (editor == null) {
                    return;
                }

                // Commit publishes the entry only after a full compress; abort drops the partial
                // file so no half-written image is ever readable.
                if (writeBitmapToFile(data, editor)) {
                    this.mDiskCache.flush();
                    editor.commit();
                    if (SWSdk.DEBUG) {
                        Log.d("cache_test_DISK_", "image put on disk cache " + key);
                    }
                } else {
                    editor.abort();
                    if (SWSdk.DEBUG) {
                        Log.d("cache_test_DISK_", "ERROR on: image put on disk cache " + key);
                    }
                }

            } catch (IOException e) {
                if (SWSdk.DEBUG) {
                    Log.d("cache_test_DISK_", "ERROR on: image put on disk cache " + key);
                }
                // abort can itself throw; that is ignored so the failure stays inside this method.
                try {
                    if (editor != null) {
                        editor.abort();
                    }
                } catch (IOException ignored) {
                }
            }
        }

        @Override
        public Bitmap getBitmap(String key) {
            if (mDiskCache == null) {
                return null;
            }
            Bitmap bitmap = null;
            DiskLruCache.Snapshot snapshot = null;
            try {

                // Null when the key was never committed or was evicted.
                snapshot = this.mDiskCache.get(getTrackCoverNameMD5(key));

                if (snapshot == null) {
                    return null;
                }

                final InputStream in = snapshot.getInputStream(0);
                if (in != null) {
                    final BufferedInputStream buffIn = new BufferedInputStream(in, IO_BUFFER_SIZE);
                    // decodeStream returns null for data it cannot decode, which callers treat as
                    // a cache miss.
                    bitmap = BitmapFactory.decodeStream(buffIn);
                }
            } catch (final IOException e) {
                if (SWSdk.DEBUG) {
                    SWLog.e(e.toString());
                }
            } finally {
                // Closing the snapshot closes its streams, including after a decode error.
                if (snapshot != null) {
                    snapshot.close();
                }
            }
            if (SWSdk.DEBUG) {
                Log.d("cache_test_DISK_", bitmap == null ? "" : "image read from disk " + key);
            }
            return bitmap;
        }

        /**
         * Clear image on cache
         */
        public void clearCache() {
            if (SWSdk.DEBUG) {
                Log.d("cache_test_DISK_", "disk cache CLEARED");
            }
            try {
                mDiskCache.delete();
            } catch (IOException e) {
                if (SWSdk.DEBUG) {
                    SWLog.e(e.toString());
                }
            }
        }

    }


    // //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // RAM Cache methods
    // //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Ram caching system handle
     */
    private class RamImageCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

        /**
         * Constructor
         */
        public RamImageCache() {
            // The limit is in bytes, because sizeOf returns bytes: a 256 MB heap limit gives 32
            // MB.
            super(DEFAULT_CACHE_SIZE);
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Example: 100x100 ARGB_8888 has 400 row bytes, so 400 * 100 = 40,000 bytes.
            return value.getRowBytes() * value.getHeight();
        }

        @Override
        protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
        }

        @Override
        public Bitmap getBitmap(String url) {
            Bitmap bitmap = get(url);
            // A recycled bitmap counts as a miss, so callers never get one that cannot be drawn.
            if (bitmap != null && !bitmap.isRecycled()) {
                return bitmap;
            }
            return null;
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            // LruCache.put throws NullPointerException on a null key or value, hence the guard.
            if (url == null || bitmap == null) {
                return;
            }
            put(url, bitmap);
        }
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Core methods
    // //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Look up image in ram cache, then in disk cache
     *
     * @param url Url
     * @return Bitmap
     */
    @Override
    public Bitmap getBitmap(String url) {
        // RAM first. A disk hit is copied into RAM so the next lookup skips disk reading and
        // decoding.
        Bitmap bitmap = ramCache.get(url);

        if (bitmap == null) {
            //Checking disk cache
            if (diskCache != null) {
                bitmap = diskCache.getBitmap(url);
                if (bitmap != null) {
                    ramCache.putBitmap(url, bitmap);
                }
            }
        }
        return bitmap;
    }

    /**
     * Add bitmap to ram and disk cache
     *
     * @param url    Url used as key
     * @param bitmap Bitmap to store
     */
    @Override
    public void putBitmap(final String url, final Bitmap bitmap) {
        // The RAM write finishes before putBitmap returns, so the image loader finds the bitmap at
        // once; the JPEG compression and disk write run on a new thread, off the caller's.
        ramCache.put(url, bitmap);
        final Runnable run = new Runnable() {

            @Override
            public void run() {
                if (diskCache != null) {
                    diskCache.putBitmap(url, bitmap);
                }
            }
        };

        final Thread threadLoadImage = new Thread(run);
        threadLoadImage.start();

    }

    /**
     * Same as the variant with a bitmap config, using {@link Bitmap.Config#RGB_565}
     *
     * @param imageView             ImageView to show loaded image
     * @param coverURL              Url of image
     * @param defaultImageResourceId Default image
     * @param width                 Scaling width
     * @param height                Scaling height
     * @param imageListener         Listener
     */
    public void loadImageView(final ImageView imageView, final String coverURL, final int defaultImageResourceId, final int width, final int height,
                              final ImageLoader.ImageListener imageListener) {

        // RGB_565 takes 2 bytes per pixel instead of 4 and has no alpha, halving the RAM cost per
        // image.
        loadImageView(imageView, coverURL, defaultImageResourceId, width, height, Bitmap.Config.RGB_565, imageListener);

    }

    /**
     * Shows the default image, then loads the cover through the shared ImageLoader (RAM cache,
     * then disk cache, then the network) into the view; a load still running for the same view is
     * cancelled. Volley's ImageLoader decodes in RGB_565, so bitmapConfig is not applied.
     *
     * @param imageView             ImageView to show loaded image
     * @param coverURL              Url of image
     * @param defaultImageResourceId Default image
     * @param width                 Scaling width
     * @param height                Scaling height
     * @param bitmapConfig          BitmapConfig for this image
     * @param imageListener         Listener
     */
    public void loadImageView(final ImageView imageView, final String coverURL, final int defaultImageResourceId, final int width, final int height,
                              final Bitmap.Config bitmapConfig, final ImageLoader.ImageListener imageListener) {
        imageView.setImageResource(defaultImageResourceId);
        if (coverURL == null || !coverURL.startsWith(prefixHttp)) {
            return;
        }
        ImageLoader.ImageContainer previous = imageViewQueries.remove(imageView.hashCode());
        if (previous != null) {
            previous.cancelRequest();
        }
        imageViewQueries.put(imageView.hashCode(), imgLoader.get(coverURL, new SwImageListener(imageView, imageListener), width, height));
    }

    /**
     * MD5 of the given string in base 16, left-padded with zeros
     * to 32 chars (used as disk cache file name)
     *
     * @param wsUrl
     * @return string
     */
    public String getTrackCoverNameMD5(final String wsUrl) {
        String wsPathMd5 = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the name depends on it for non-ASCII
            // URLs.
            byte[] digest = messageDigest.digest(wsUrl.getBytes());
            BigInteger bigInt = new BigInteger(1, digest);
            // toString drops leading zeros: a digest starting with 0x0a gives 31 hex digits, and
            // the loop restores the missing 0.
            wsPathMd5 = bigInt.toString(16);
            // Hash value (MD5) must be 32 chars long :)
            while (wsPathMd5.length() < 32) {
                wsPathMd5 = "0" + wsPathMd5;
            }

        } catch (NoSuchAlgorithmException e) {
            // Null when MD5 is unavailable.
            return null;
        }
        return wsPathMd5;
    }

    /**
     * MD5 of the given string in base 32, left-padded with zeros
     * to 32 chars
     *
     * @param wsUrl
     * @return string
     */
    public String getTracklistCoverNameMD5(String wsUrl) {
        String wsPathMd5 = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] digest = messageDigest.digest(wsUrl.getBytes());
            BigInteger bigInt = new BigInteger(1, digest);
            // 128 bits need at most 26 base-32 digits (32^26 = 2^130), so the result always has at
            // least 6 leading zeros. It never matches the base-16 name of the same URL.
            wsPathMd5 = bigInt.toString(32);
            // Hash value (MD5) must be 32 chars long :)
            while (wsPathMd5.length() < 32) {
                wsPathMd5 = "0" + wsPathMd5;
            }

        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        return wsPathMd5;
    }

    /**
     * MD5 of the given string in base 18, left-padded with zeros
     * to 32 chars
     *
     * @param wsUrl
     * @return string
     */
    public String getAlbumCoverNameMD5(String wsUrl) {
        String wsPathMd5 = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] digest = messageDigest.digest(wsUrl.getBytes());
            BigInteger bigInt = new BigInteger(1, digest);
            // 128 bits need at most 31 base-18 digits (18^31 is about 2^129.3), so there is always
            // at least one leading zero.
            wsPathMd5 = bigInt.toString(18);
            // Hash value (MD5) must be 32 chars long :)
            while (wsPathMd5.length() < 32) {
                wsPathMd5 = "0" + wsPathMd5;
            }

        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        return wsPathMd5;
    }

    /**
     * SwImageListener as listener above
     */
    private class SwImageListener implements ImageLoader.ImageListener {

        /**
         * Weak so a pending request does not keep the view, and the screen holding it, alive.
         */
        private WeakReference<ImageView> imageView;

        /**
         * Weak too: the caller must keep its own reference to the listener, or the callback may
         * never be delivered.
         */
        private WeakReference<ImageLoader.ImageListener> listener;

        SwImageListener(ImageView imageView, ImageLoader.ImageListener listener) {
            this.imageView = new WeakReference<ImageView>(imageView);
            this.listener = new WeakReference<ImageLoader.ImageListener>(listener);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // imageViewQueries is keyed by the ImageView's hashCode, so the entry can only be
            // found while the view is still reachable.
            deleteQueriesEntry();
            if (listener.get() != null) {
                listener.get().onErrorResponse(error);
            }
        }

        @Override
        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
            deleteQueriesEntry();

            // Volley's ImageLoader first calls onResponse with a null bitmap on a cache miss.
            // Those calls are skipped, so the view and listener see only real images.
            if (response.getBitmap() != null && this.imageView != null && this.imageView.get() != null) {
                this.imageView.get().setImageBitmap(response.getBitmap());
            }

            if (response.getBitmap() != null && this.listener != null && this.listener.get() != null) {
                this.listener.get().onResponse(response, isImmediate);
            }
        }

        private void deleteQueriesEntry() {
            if (this.imageView != null && imageView.get() != null) {
                imageViewQueries.remove(this.imageView.get().hashCode());
            }
        }

    }

}
