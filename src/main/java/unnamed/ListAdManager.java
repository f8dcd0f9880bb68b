package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import org.greenrobot.eventbus.EventBus;

/**
 * The history list's ad: the history card placement (getHistoryCardAds). AdEvent(0) tells the
 * list when it arrives.
 */
public class ListAdManager {
    private static ListAdManager instance;
    private View adView;
    private boolean paused;

    public static ListAdManager getInstance() {
        if (instance == null) {
            instance = new ListAdManager();
        }
        return instance;
    }

    public void load(Activity activity) {
        adView = AdManager.load(activity, AdPlacements.getHistoryCardAds(activity, new AdList()));
        if (adView != null) {
            EventBus.getDefault().post(new AdEvent(0));
        }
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
