package unnamed;

import android.app.Activity;

/**
 * Start of the download page.
 */
public class InitHelper {

    /**
     * Makes sure the download folder exists.
     */
    public static void setup(Activity activity) {
        DownloadManager.getSaveDir(activity);
    }
}
