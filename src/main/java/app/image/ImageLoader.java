/*
 * Resolves image URLs, remote or asset, to files through DataLoader and records them in a
 * URL-keyed cache. getImage runs on the caller's thread, while loadImageAsync queues requests for
 * a single LoaderThread that handles them in turn and hands each file to its callback. When not
 * connected, the cache is bypassed and the non-temp file is returned without any download. Cached
 * files are temp files, which deleteTempFiles removes.
 */
package app.image;

import app.callback.Callback1;
import app.core.DataLoader;
import app.core.Logger;
import app.core.NetworkUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ImageLoader {
    /**
     * Created lazily by getInstance and then reused, so the cache is shared by all callers.
     */
    private static ImageLoader instance = null;

    private HashMap<String, CacheEntry> cache = new HashMap<>();
    private LoaderThread loaderThread = null;

    /**
     * Remote URLs are stored under host plus path; local ones use the URL itself as the name. Any
     * failure, including a malformed URI, gives null.
     */
    private DataLoader.CacheFile loadImageFile(ImageRequest imageRequest, boolean temp) {
        try {
            DataLoader.CacheFile file;
            if (!imageRequest.local) {
                file = DataLoader.internalFileSimple(getFilePath(imageRequest.url), temp);
            } else {
                file = DataLoader.internalFileSimple(imageRequest.url, temp);
            }
            return file;
        } catch (Exception e) {
            Logger.errorWithException(ImageLoader.class.getSimpleName(), "getImageFile", e);
        }
        return null;
    }

    public static ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    private DataLoader.CacheFile loadImage(ImageRequest imageRequest) {
        try {
            // Offline, nothing is added to the cache and no download is tried.
            if (!NetworkUtils.isConnected()) {
                return loadImageFile(imageRequest, false);
            }

            DataLoader.CacheFile file;
            if (!cache.containsKey(imageRequest.url)) {
                file = loadImageFile(imageRequest, true);
                if (file == null) {
                    return null;
                }

                // The entry is recorded before the download, so any later request for this URL
                // takes the cached-file branch and does not download again. A failed download or
                // copy drops it again, so a later request retries. The file is a temp file (state 1).
                cache.put(imageRequest.url, new CacheEntry(1, file));

                if (!imageRequest.local) {
                    // A failed URL test ends with null rather than an empty file.
                    if (!NetworkUtils.makeUrlTest(imageRequest.url)) {
                        cache.remove(imageRequest.url);
                        return null;
                    }
                    if (!DataLoader.downloadFile(imageRequest.url, file)) {
                        cache.remove(imageRequest.url);
                    }
                } else if (!DataLoader.copyAssetToFile(imageRequest.url, file)) {
                    cache.remove(imageRequest.url);
                }
            } else {
                // A hit returns the recorded file with no network work.
                file = cache.get(imageRequest.url).file;
            }

            return file;
        } catch (Exception e) {
            // The entry is dropped so the URL is fetched again next time.
            cache.remove(imageRequest.url);
            Logger.errorWithException(ImageLoader.class.getSimpleName(), "ImageLoader.doInBackground", e);
        }
        return null;
    }

    public void deleteTempFiles() {
        for (CacheEntry entry : cache.values()) {
            // Only state 1 is deleted, which is the temp state loadImage records.
            if (entry.state == 1) {
                entry.file.delete();
            }
        }
    }

    /**
     * Example: a URL with host h and path /img/a.png gives h/img/a.png; query and fragment are
     * dropped.
     */
    public String getFilePath(String url) throws URISyntaxException {
        URI uri = new URI(url);
        return uri.getHost() + uri.getPath();
    }

    /**
     * A null or empty URL gives null at once; otherwise the load blocks the caller.
     */
    public DataLoader.CacheFile getImage(String url, boolean local, int width) {
        if (url != null && url.isEmpty() == false) {
            return loadImage(new ImageRequest(url, local, width, null));
        } else
            return null;
    }

    /**
     * For a null or empty URL the callback gets null at once on the caller's thread; otherwise it
     * runs later on the loader thread.
     */
    public synchronized void loadImageAsync(String url, boolean local, int width, Callback1<DataLoader.CacheFile> cb) {
        if (url != null && url.isEmpty() == false) {
            ImageRequest imageRequest = new ImageRequest(url, local, width, cb);
            if (loaderThread == null) {
                loaderThread = new LoaderThread(imageRequest);
            } else {
                loaderThread.enqueue(imageRequest);
            }
        }
        else {
            if (cb != null) {
                cb.invoke(null);
            }
        }
    }

    private class CacheEntry {
        /**
         * 1 marks a temp file; it is the only state set here.
         */
        int state;
        DataLoader.CacheFile file;

        private CacheEntry(int state, DataLoader.CacheFile file) {
            this.state = state;
            this.file = file;
        }
    }

    private class ImageRequest {
        String url;
        boolean local;
        int width;
        Callback1<DataLoader.CacheFile> callback;

        private ImageRequest(String url, boolean local, int width, Callback1<DataLoader.CacheFile> callback) {
            this.url = url;
            this.local = local;
            this.width = width;
            this.callback = callback;
        }
    }

    private class LoaderThread extends Thread {
        // Filled by callers on other threads while this thread drains it.
        private List<ImageRequest> requests = Collections.synchronizedList(new ArrayList<ImageRequest>());

        private LoaderThread(ImageRequest imageRequest) {
            // Queued before start, so the first hasWork check finds work.
            enqueue(imageRequest);
            start();
        }

        private void enqueue(ImageRequest imageRequest) {
            requests.add(imageRequest);
        }

        /**
         * The check and clearing loaderThread share loadImageAsync's lock, so no request is queued
         * on a thread that has finished; the next loadImageAsync starts a new thread.
         */
        private boolean hasWork() {
            synchronized (ImageLoader.this) {
                if (requests.size() > 0) {
                    return true;
                }
                loaderThread = null;
                return false;
            }
        }

        @Override
        public void run() {
            // Requests are handled in order and removed once their callback has run or failed.
            while (hasWork()) {
                try {
                    // The head stays in the list until handled, which keeps hasWork true
                    // meanwhile.
                    ImageRequest imageRequest = requests.get(0);
                    DataLoader.CacheFile file = ImageLoader.this.loadImage(imageRequest);
                    if (imageRequest.callback != null) {
                        imageRequest.callback.invoke(file);
                    }
                } catch (Exception e) {
                    // A failing load or callback is only logged; the request is still removed and
                    // the next one handled.
                    Logger.errorWithException(LoaderThread.class.getSimpleName(), "run", e);
                }
                requests.remove(0);
            }
        }
    }
}
