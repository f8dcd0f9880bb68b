package unnamed;

import java.util.HashSet;
import java.util.Set;

/**
 * The files queued for download and not finished yet, by their save path.
 */
public class DownloadQueue {
    private static DownloadQueue instance;
    private final Set<String> keys = new HashSet<>();

    private DownloadQueue() {
    }

    public static synchronized DownloadQueue getInstance() {
        if (instance == null) {
            instance = new DownloadQueue();
        }
        return instance;
    }

    /**
     * Returns false when the key is already queued (its download is still running).
     */
    public synchronized boolean add(String key) {
        return keys.add(key);
    }

    public synchronized boolean contains(String key) {
        return keys.contains(key);
    }

    public synchronized void remove(String key) {
        keys.remove(key);
    }

    /**
     * Number of queued files not yet finished.
     */
    public synchronized int getLeftCount() {
        return keys.size();
    }
}
