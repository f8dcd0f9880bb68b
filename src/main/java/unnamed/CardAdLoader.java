package unnamed;

import android.app.Activity;
import android.view.View;

/**
 * The home card: the funny card placement (getFunnyCardAds).
 */
public class CardAdLoader {
    private static CardAdLoader instance;
    private View adView;

    public static CardAdLoader getInstance() {
        if (instance == null) {
            instance = new CardAdLoader();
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
        adView = AdManager.load(activity, AdPlacements.getFunnyCardAds(activity, new AdList()));
    }
}
