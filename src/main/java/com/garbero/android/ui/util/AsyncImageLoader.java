package com.garbero.android.ui.util;

import android.graphics.drawable.Drawable;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Helper class for loading remote images. The images are loaded on a worker
 * thread and then passed to the GUI thread using the provided callback.
 * 
 */
public class AsyncImageLoader {

    private static final String TAG = AsyncImageLoader.class.getSimpleName();

    /**
     * Created without a Looper argument, so it posts to the thread that constructs this loader;
     * build the loader on the UI thread so callbacks run there.
     */
    private final Handler handler = new Handler();
    /**
     * At most three downloads run at once; further requests wait in the queue.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Keyed by id, not URL. Soft references let the system reclaim images under memory pressure,
     * after which the next request downloads again.
     */
    private Map<String, SoftReference<Drawable>> cache = new ConcurrentHashMap<String, SoftReference<Drawable>>();

    public AsyncImageLoader() {
    }

    /**
     * Cancels all active image requests.
     */
    public void cancel() {
        // After this the executor accepts no new tasks, so a later cache miss makes execute throw;
        // a new loader is needed.
        executor.shutdownNow();
    }

    /**
     * Loads the image identified by the given id from the given image URL and
     * passes it to the callback. If the image had already been used before,
     * it's loaded immediately; else, a worker thread is used.
     * 
     * @param id Image identifier used in cache.
     * @param imageUrl Web address of the image to be used by the callback.
     * @param callback Callback object to invoke when the image is loaded.
     */
    public void loadImage(String id, String imageUrl, Callback callback) {
        Drawable image = getCachedImage(id);
        // A cache hit invokes the callback synchronously on the caller's thread.
        if (image != null) {
            callback.onImageLoaded(image);
        } else {
            loadImageAsync(id, imageUrl, callback);
        }
    }

    /**
     * Returns the image with the given key, or null if it doesn't exist in the
     * cache.
     * 
     * @param id Key of the image.
     * @return The image identified by the key, or null if such image is not
     *         available.
     */
    private Drawable getCachedImage(String id) {
        SoftReference<Drawable> softRef = cache.get(id);
        return softRef == null ? null : softRef.get();
    }

    /**
     * Executes a given task asynchronously in the background using the
     * {@link #executor}.
     * 
     * @param id Key of the image to be loaded and used in cache.
     * @param imageUrl Absolute address of the resource.
     * @param callback The callback to be used when the download finishes.
     */
    private void loadImageAsync(final String id, final String imageUrl, final Callback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on a pool thread; two misses for the same id in flight both download.
                Drawable image = downloadImageIntoCache(id, imageUrl);
                // The callback runs on the handler's thread and receives null if the download
                // failed.
                handler.post(createCallbackRunnable(image, callback));
            }
        });
    }

    /**
     * Downloads the image from the given URL and stores it in the cache.
     * 
     * @param id Key to be used when storing the image.
     * @param imageUrl The URL to download the requested image from.
     * @return Image stored in the cache.
     */
    private Drawable downloadImageIntoCache(String id, String imageUrl) {
        Drawable image = downloadImageFromUrl(imageUrl);
        // A failed download stores a reference to null, which reads back as a miss, so the next
        // request retries.
        cache.put(id, new SoftReference<Drawable>(image));
        return image;
    }

    /**
     * Downloads an image from the URL specified.
     * 
     * @param imageUrl The URL to download the requested image from.
     * @return Image or null if it could not be downloaded.
     */
    private Drawable downloadImageFromUrl(String imageUrl) {
        Drawable drawable = null;
        try {
            URL imageURL = new URL(imageUrl);
            InputStream is = (InputStream) imageURL.getContent();
            if (is != null) {
                drawable = Drawable.createFromStream(is, "name");
            }
        } catch (MalformedURLException e) {
            // Do nothing; null is returned.
        } catch (IOException e) {
            // Also do nothing, as said before.
        }
        return drawable;
    }

    /**
     * Returns a new runnable that calls the given callback passing the given
     * image as its input parameter.
     * 
     * @param image The image to call the callback with.
     * @param callback The callback to be called.
     * @return Runnable object for use with message queues.
     */
    private Runnable createCallbackRunnable(final Drawable image, final Callback callback) {
        return new Runnable() {
            @Override
            public void run() {
                callback.onImageLoaded(image);
            }
        };
    }

    /**
     * Callback to be invoked when the requested image is available.
     */
    public interface Callback {
        void onImageLoaded(Drawable d);
    }

}
