package unnamed;

import android.os.Environment;
import android.os.StatFs;

/**
 * Free internal storage.
 */
public class StorageChecker {

    /**
     * MB available on the data directory.
     */
    public float getAvailableMb() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong() / (1024f * 1024f);
    }
}
