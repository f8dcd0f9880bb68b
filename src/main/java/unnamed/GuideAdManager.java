package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import org.greenrobot.eventbus.EventBus;

/**
 * The guide page's card. No placement of its own exists, so it uses the home card placement
 * (getFunnyCardAds). AdEvent(2) tells the page when an ad arrives.
 */
public class GuideAdManager {
    private static GuideAdManager instance;
    private View adView;
    private boolean paused;

    public static GuideAdManager getInstance() {
        if (instance == null) {
            instance = new GuideAdManager();
        }
        return instance;
    }

    /**
     * Shows the ad in the layout, loading it first when nothing is loaded yet.
     */
    public void showAd(Activity activity, LinearLayout layout) {
        if (activity == null || layout == null) {
            return;
        }
        if (adView == null) {
            refresh(activity);
        }
        AdManager.show(adView, layout);
    }

    /**
     * Loads a new ad.
     */
    public void refresh(Activity activity) {
        if (activity == null) {
            return;
        }
        adView = AdManager.load(activity, AdPlacements.getFunnyCardAds(activity, new AdList()));
        if (adView != null) {
            EventBus.getDefault().post(new AdEvent(2));
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }
}
