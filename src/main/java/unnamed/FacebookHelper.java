package unnamed;

import android.content.Context;

import com.dralavia.videodownloaderforinstagram.R;

/**
 * Facebook variant flag and the Facebook app check.
 */
public class FacebookHelper {

    /**
     * Which of the two app variants this build is (a resource flag).
     */
    public static boolean isFacebookMode(Context context) {
        return context.getResources().getBoolean(R.bool.is_facebook_mode);
    }

    /**
     * True when the Facebook app is installed and has a launch intent.
     */
    public static boolean canOpenFacebookApp(Context context) {
        String pkg = PackageConfig.getFacebookPackage(context);
        return DownloadManager.isAppInstalled(context, pkg)
                && context.getPackageManager().getLaunchIntentForPackage(pkg) != null;
    }
}
