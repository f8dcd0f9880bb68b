package unnamed;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zjsoft.baseadlib.AdLib;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Orders placements' ad lists by their configs, shows the download page's banner, and holds the
 * small helpers the loaders share.
 */
public class AdManager {
    private static AdManager instance;

    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public AdList buildFullAds(String config, AdList adList) {
        return build(config, adList);
    }

    public AdList buildCardAds(String config, AdList adList) {
        return build(config, adList);
    }

    public AdList buildListAds(String config, AdList adList) {
        return build(config, adList);
    }

    /**
     * The config is a JSON array of entry keys: keeps the named entries in the config's order.
     * An empty or unreadable config keeps the list as it is.
     */
    private AdList build(String config, AdList adList) {
        if (TextUtils.isEmpty(config)) {
            return adList;
        }
        try {
            JSONArray keys = new JSONArray(config);
            AdList result = new AdList();
            for (int i = 0; i < keys.length(); i++) {
                String key = keys.getString(i);
                for (AdEntry entry : adList) {
                    if (key.equals(entry.getKey())) {
                        result.add(entry);
                    }
                }
            }
            return result;
        } catch (JSONException e) {
            return adList;
        }
    }

    /**
     * Shows the banner loader's ad in the layout, loading it first when nothing is loaded yet.
     */
    public void showBanner(Activity activity, LinearLayout layout) {
        BannerAdLoader loader = BannerAdLoader.getInstance();
        if (loader.getAdView() == null) {
            loader.load(activity);
        }
        show(loader.getAdView(), layout);
    }

    public void pause() {
        BannerAdLoader.getInstance().pause();
    }

    public void resume() {
        BannerAdLoader.getInstance().resume();
    }

    /**
     * Asks the ad service for the list's first entry; null when there is none.
     */
    static View load(Activity activity, AdList adList) {
        if (activity == null || adList == null || adList.isEmpty()) {
            return null;
        }
        AdEntry entry = adList.get(0);
        return AdLib.loadAd(activity, entry.getType(), entry.getRequest().getExtras());
    }

    /**
     * Puts the ad view alone into the container, taking it from any old parent.
     */
    static void show(View adView, ViewGroup container) {
        if (adView == null || container == null) {
            return;
        }
        container.removeAllViews();
        if (adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        container.addView(adView);
    }
}
