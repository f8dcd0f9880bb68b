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
    private AdList adList;
    private View adView;
    private boolean paused;

    public static ListAdManager getInstance() {
        if (instance == null) {
            instance = new ListAdManager();
        }
        return instance;
    }

    public void load(Activity activity) {
        adList = AdPlacements.getHistoryCardAds(activity, new AdList());
        adView = AdManager.load(activity, adList);
        if (adView != null) {
            EventBus.getDefault().post(new AdEvent(0));
        }
    }

    public boolean hasAd() {
        return adView != null;
    }

    /**
     * Puts the loaded ad into the container (an ad row of the list). A view sits in one row only,
     * so a row gets its own view while the loaded one is in another row; a row keeps what it has.
     */
    public void showAd(Activity activity, ViewGroup container) {
        if (adView == null || container == null || container.getChildCount() > 0) {
            return;
        }
        AdManager.show(adView.getParent() == null ? adView : AdManager.load(activity, adList), container);
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }
}
