/*
 * Holds one lazily created loader for the exit dialog's ad. load fills it from AdManager using the
 * exit-card placement, and isLoaded and getAdView report the result.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

/**
 * The exit dialog's card: the exit app placement (getExitAppCardAds).
 */
public class ExitAdLoader {
    private static ExitAdLoader instance;
    private View adView;

    public static ExitAdLoader getInstance() {
        if (instance == null) {
            instance = new ExitAdLoader();
        }
        return instance;
    }

    public void load(Activity activity) {
        adView = AdManager.load(activity, AdPlacements.getExitAppCardAds(activity, new AdList()));
    }

    public boolean isLoaded() {
        // The view is null until load runs, or when AdManager.load gave no view.
        return adView != null;
    }

    public View getAdView() {
        return adView;
    }
}
