package unnamed;

import android.content.Context;

import com.dralavia.videodownloaderforinstagram.R;

/**
 * Package names of the Facebook app and the browser entry, read once from the resources.
 */
public class PackageConfig {
    private static String facebookPackage;
    private static String browserPackage;

    public static String getFacebookPackage(Context context) {
        if (facebookPackage == null) {
            facebookPackage = context.getString(R.string.facebook_package);
        }
        return facebookPackage;
    }

    /**
     * Empty when the build has no browser (the drawer entry is then hidden).
     */
    public static String getBrowserPackage(Context context) {
        if (browserPackage == null) {
            browserPackage = context.getString(R.string.browser_package);
        }
        return browserPackage;
    }

    /**
     * Drops the cached names (on exit).
     */
    public static void clear() {
        facebookPackage = null;
        browserPackage = null;
    }
}
