package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * The second history list ad (placement getHistory1CardAds). Nothing loads it yet, so hasAd()
 * stays false.
 */
public class NativeAdManager {
    private static NativeAdManager instance;
    private View adView;
    private boolean paused;

    public static NativeAdManager getInstance() {
        if (instance == null) {
            instance = new NativeAdManager();
        }
        return instance;
    }

    public boolean hasAd() {
        return adView != null;
    }

    /**
     * Puts the loaded ad into the container (an ad row of the list).
     */
    public void showAd(Activity activity, ViewGroup container) {
        AdManager.show(adView, container);
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }
}
