/*
 * Keeps one shared interstitial loader. reload builds the placement list from getFullAds, then
 * loads its view through AdManager and keeps both. destroy drops only the view, and clear drops
 * both.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * The interstitial placement (getFullAds).
 */
public class FullScreenAdLoader {
    private static FullScreenAdLoader instance;
    private AdList adList;
    private View adView;

    public static FullScreenAdLoader getInstance() {
        if (instance == null) {
            instance = new FullScreenAdLoader();
        }
        return instance;
    }

    public void reload(Activity activity) {
        // A new AdList is built on each reload, replacing the previous list and view.
        adList = AdPlacements.getFullAds(activity, new AdList());
        adView = AdManager.load(activity, adList);
    }

    /**
     * Drops the loaded ad.
     */
    public void destroy() {
        adView = null;
    }

    /**
     * Drops the built list as well.
     */
    public void clear(Context context) {
        adList = null;
        adView = null;
    }
}
