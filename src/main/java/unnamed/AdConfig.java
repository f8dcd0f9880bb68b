package unnamed;

import android.content.Context;

/**
 * Per-placement ad configs. There is no remote config here: every config is empty, so each
 * placement keeps its whole list.
 */
public class AdConfig {

    public static String getFullConfig(Context context, String key) {
        return "";
    }

    public static String getCardConfig(Context context, String key) {
        return "";
    }

    public static String getListConfig(Context context, String key) {
        return "";
    }

    public static boolean useSecondPublisherId(Context context) {
        return false;
    }
}
