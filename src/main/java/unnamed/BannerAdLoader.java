/*
 * Holds one banner view for the download page, loaded from the download card placement through
 * AdManager.load, which asks the ad service for the list's first entry. load keeps a loaded view,
 * reload always asks again, and AdManager.showBanner calls load before showing getAdView.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

/**
 * The download page's banner: the download card placement (getDownloadCardAds).
 */
public class BannerAdLoader {
    private static BannerAdLoader instance;
    private View adView;
    private boolean paused;

    public static BannerAdLoader getInstance() {
        if (instance == null) {
            instance = new BannerAdLoader();
        }
        return instance;
    }

    /**
     * Loads once; a loaded ad is kept.
     */
    public void load(Activity activity) {
        if (adView == null) {
            reload(activity);
        }
    }

    public void reload(Activity activity) {
        // A null result (no activity, or an empty placement list) leaves adView null, so the next
        // load call tries again.
        adView = AdManager.load(activity, AdPlacements.getDownloadCardAds(activity, new AdList()));
    }

    public View getAdView() {
        return adView;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }
}
