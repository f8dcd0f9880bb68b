/*
 * Builds ordered lists of ad sources for each screen placement and hands each list to one shared
 * AdManager together with a placement config string. Each getter appends entries to the caller's
 * AdList in a fixed order. Each entry pairs a library constant with a one-letter tag and an
 * AdRequest whose id comes from a string resource, and some requests also carry a layout id or an
 * "old_id" extra. The config string normally comes from AdConfig under a placement key. When the
 * User record has debugging on and a non-empty override string, that override is used instead. Two
 * further helpers report download results to Analytics.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.bj.instantdownloader.R;
import com.dralavia.videodownloaderforinstagram.vo.User;

public class AdPlacements {

    /**
     * The single AdManager used by every placement getter; it stays null until the first ad list
     * is built through getHelper.
     */
    private static AdManager helper;

    /**
     * Creates the manager on the first call and returns that same instance on every later call.
     */
    private static AdManager getHelper() {
        if (helper == null) {
            helper = new AdManager();
        }
        return helper;
    }

    public static void preloadAds(Context context) {
    }

    /**
     * Entries go into adList in the order they are added here. The first and third use string
     * resources whose names contain ADMOB and carry an "old_id" extra, while the second uses a VK
     * resource. The list passed in is changed in place and then given to the manager.
     */
    public static AdList getFullAds(Context context, AdList adList) {
        // The request id comes from one string resource and the "old_id" extra holds a second one,
        // so both ids travel in the same request's extras.
        AdRequest adRequest = new AdRequest(context.getString(R.string.ADMOB_FULL_DOWNLOAD_HIGH));
        adRequest.getExtras().putString("old_id", context.getString(R.string.ADMOB_FULL_DOWNLOAD_HIGH_OLD));
        adList.add(new AdEntry(com.zjsoft.admob.a.d, "h", adRequest));
        adList.add(new AdEntry(com.zjsoft.vk.a.c, "n", new AdRequest(context.getString(R.string.VK_FULL_DOWNLOAD))));
        AdRequest adRequest2 = new AdRequest(context.getString(R.string.ADMOB_FULL_DOWNLOAD_REAL_TIME));
        adRequest2.getExtras().putString("old_id", context.getString(R.string.ADMOB_FULL_DOWNLOAD_REAL_TIME_OLD));
        adList.add(new AdEntry(com.zjsoft.admob.a.d, "r", adRequest2));


        // Debug override: when the User record has debugging enabled and its full-ad string is
        // non-empty, that string replaces the AdConfig value. TextUtils.isEmpty is true for null
        // as well as "", so a missing override falls back to AdConfig.
        if (User.getInstance(context).isDebugEnable && !TextUtils.isEmpty(User.getInstance(context).getFull())) {
            return getHelper().buildFullAds(User.getInstance(context).getFull(), adList);
        } else {
            // "AD_INTERSTITIAL" is the key looked up in AdConfig for this placement; each getter
            // passes its own key.
            return getHelper().buildFullAds(AdConfig.getFullConfig(context, "AD_INTERSTITIAL"), adList);
        }
    }

    /**
     * Same shape as getFullAds for the exit-video placement, except that none of its three
     * requests carries an "old_id" extra and the AdConfig key is "I_ExitVideo".
     */
    public static AdList getExitVideoAds(Context context, AdList adList) {
        adList.add(new AdEntry(com.zjsoft.admob.a.d, "h", new AdRequest(context.getString(R.string.ADMOB_FULL_EXIT_VIDEO_HIGH))));
        adList.add(new AdEntry(com.zjsoft.vk.a.c, "n", new AdRequest(context.getString(R.string.VK_FULL_EXIT_VIDEO))));
        adList.add(new AdEntry(com.zjsoft.admob.a.d, "r", new AdRequest(context.getString(R.string.ADMOB_FULL_EXIT_VIDEO_LOW))));

        if (User.getInstance(context).isDebugEnable && !TextUtils.isEmpty(User.getInstance(context).getFull())) {
            return getHelper().buildFullAds(User.getInstance(context).getFull(), adList);
        } else {
            return getHelper().buildFullAds(AdConfig.getFullConfig(context, "I_ExitVideo"), adList);
        }

    }

    /**
     * Card variant: four entries are appended and the config comes from AdConfig.getCardConfig.
     * Here the debug override reads getBigCard rather than getFull, and the result is built by
     * buildCardAds.
     */
    public static AdList getFunnyCardAds(Context context, AdList adList) {
        AdRequest adRequest = new AdRequest(context.getString(R.string.ADMOB_CARD_HOME_FUNNY_ADVANCE_HIGH));
        adRequest.getExtras().putString("old_id", context.getString(R.string.ADMOB_CARD_HOME_FUNNY_ADVANCE_HIGH_OLD));
        adList.add(new AdEntry(com.zjsoft.admob.a.c, "h", adRequest));
        adList.add(new AdEntry(com.zjsoft.vk.a.a, "n", new AdRequest(context.getString(R.string.VK_CARD_HOME_FUNNY))));
        AdRequest adRequest2 = new AdRequest(context.getString(R.string.ADMOB_CARD_HOME_FUNNY_ADVANCE_LOW));
        adRequest2.getExtras().putString("old_id", context.getString(R.string.ADMOB_CARD_HOME_FUNNY_ADVANCE_LOW_OLD));
        adList.add(new AdEntry(com.zjsoft.admob.a.c, "r", adRequest2));
        adList.add(new AdEntry(com.zjsoft.zjad.a.b, "n", new AdRequest("")));

        if (User.getInstance(context).isDebugEnable && !TextUtils.isEmpty(User.getInstance(context).getBigCard())) {
            return getHelper().buildCardAds(User.getInstance(context).getBigCard(), adList);
        } else {
            return getHelper().buildCardAds(AdConfig.getCardConfig(context, "R_N_Funny"), adList);
        }
    }

    /**
     * Each of the four requests also gets a "layout_id" extra set to native_ad_layout, so every
     * source in this list receives the same layout resource. Only the two requests with ADMOB
     * resource names get an "old_id".
     */
    public static AdList getDownloadCardAds(Context context, AdList adList) {
        AdRequest adRequest = new AdRequest(context.getString(R.string.ADMOB_CARD_DOWNLOAD_ADVANCE_HIGH));
        adRequest.getExtras().putInt("layout_id", R.layout.native_ad_layout);
        adRequest.getExtras().putString("old_id", context.getString(R.string.ADMOB_CARD_DOWNLOAD_ADVANCE_HIGH_OLD));
        adList.add(new AdEntry(com.zjsoft.admob.a.c, "h", adRequest));
        AdRequest adRequest2 = new AdRequest(context.getString(R.string.VK_CARD_DOWNLOAD));
        adRequest2.getExtras().putInt("layout_id", R.layout.native_ad_layout);
        adList.add(new AdEntry(com.zjsoft.vk.a.a, "n", adRequest2));
        AdRequest adRequest3 = new AdRequest(context.getString(R.string.ADMOB_CARD_DOWNLOAD_ADVANCE_LOW));
        adRequest3.getExtras().putInt("layout_id", R.layout.native_ad_layout);
        adRequest3.getExtras().putString("old_id", context.getString(R.string.ADMOB_CARD_DOWNLOAD_ADVANCE_LOW_OLD));
        adList.add(new AdEntry(com.zjsoft.admob.a.c, "r", adRequest3));
        AdRequest adRequest4 = new AdRequest("");
        adRequest4.getExtras().putInt("layout_id", R.layout.native_ad_layout);
        adList.add(new AdEntry(com.zjsoft.zjad.a.b, "n", adRequest4));

        if (User.getInstance(context).isDebugEnable && !TextUtils.isEmpty(User.getInstance(context).getBigCard())) {
            return getHelper().buildCardAds(User.getInstance(context).getBigCard(), adList);
        } else {
            return getHelper().buildCardAds(AdConfig.getCardConfig(context, "AD_R_N"), adList);
        }
    }

    /**
     * Exit-app cards put the ad_exit_app layout on all four requests and add no "old_id" extras.
     * The config key is "R_N_ExitApp".
     */
    public static AdList getExitAppCardAds(Context context, AdList adList) {
        AdRequest adRequest = new AdRequest(context.getString(R.string.ADMOB_CARD_EXIT_APP_HIGH));
        adRequest.getExtras().putInt("layout_id", R.layout.ad_exit_app);
        adList.add(new AdEntry(com.zjsoft.admob.a.c, "h", adRequest));
        AdRequest adRequest2 = new AdRequest(context.getString(R.string.VK_CARD_EXIT_APP));
        adRequest2.getExtras().putInt("layout_id", R.layout.ad_exit_app);
        adList.add(new AdEntry(com.zjsoft.vk.a.a, "n", adRequest2));
        AdRequest adRequest3 = new AdRequest(context.getString(R.string.ADMOB_CARD_EXIT_APP_LOW));
        adRequest3.getExtras().putInt("layout_id", R.layout.ad_exit_app);
        adList.add(new AdEntry(com.zjsoft.admob.a.c, "r", adRequest3));
        AdRequest adRequest4 = new AdRequest("");
        adRequest4.getExtras().putInt("layout_id", R.layout.ad_exit_app);
        adList.add(new AdEntry(com.zjsoft.zjad.a.b, "n", adRequest4));

        if (User.getInstance(context).isDebugEnable && !TextUtils.isEmpty(User.getInstance(context).getBigCard())) {
            return getHelper().buildCardAds(User.getInstance(context).getBigCard(), adList);
        } else {
            return getHelper().buildCardAds(AdConfig.getCardConfig(context, "R_N_ExitApp"), adList);
        }
    }

    /**
     * History ads use item_history_ad as the layout and are built through buildListAds with
     * AdConfig.getListConfig. The entries use different library constants from the card getters,
     * yet the debug override still reads getBigCard.
     */
    public static AdList getHistoryCardAds(Context context, AdList adList) {
        AdRequest adRequest = new AdRequest(context.getString(R.string.ADMOB_CARD_HISTORY_ADVANCE_HIGH));
        adRequest.getExtras().putInt("layout_id", R.layout.item_history_ad);
        adRequest.getExtras().putString("old_id", context.getString(R.string.ADMOB_CARD_HISTORY_ADVANCE_HIGH_OLD));
        adList.add(new AdEntry(com.zjsoft.admob.a.b, "h", adRequest));
        AdRequest adRequest2 = new AdRequest(context.getString(R.string.VK_CARD_HISTORY));
        adRequest2.getExtras().putInt("layout_id", R.layout.item_history_ad);
        adList.add(new AdEntry(com.zjsoft.vk.a.b, "n", adRequest2));
        AdRequest adRequest3 = new AdRequest(context.getString(R.string.ADMOB_CARD_HISTORY_ADVANCE_LOW));
        adRequest3.getExtras().putInt("layout_id", R.layout.item_history_ad);
        adRequest3.getExtras().putString("old_id", context.getString(R.string.ADMOB_CARD_HISTORY_ADVANCE_LOW_OLD));
        adList.add(new AdEntry(com.zjsoft.admob.a.b, "r", adRequest3));
        AdRequest adRequest4 = new AdRequest("");
        adRequest4.getExtras().putInt("layout_id", R.layout.item_history_ad);
        adList.add(new AdEntry(com.zjsoft.zjad.a.a, "n", adRequest4));

        if (User.getInstance(context).isDebugEnable && !TextUtils.isEmpty(User.getInstance(context).getBigCard())) {
            return getHelper().buildListAds(User.getInstance(context).getBigCard(), adList);
        } else {
            return getHelper().buildListAds(AdConfig.getListConfig(context, "R_N_History_1"), adList);
        }
    }

    /**
     * Same four-entry list as getHistoryCardAds, built from the HISTORY_1 string resources. The
     * AdConfig key is "AD_B" instead of "R_N_History_1".
     */
    public static AdList getHistory1CardAds(Context context, AdList adList) {
        AdRequest adRequest = new AdRequest(context.getString(R.string.ADMOB_CARD_HISTORY_1_ADVANCE_HIGH));
        adRequest.getExtras().putInt("layout_id", R.layout.item_history_ad);
        adRequest.getExtras().putString("old_id", context.getString(R.string.ADMOB_CARD_HISTORY_1_ADVANCE_HIGH_OLD));
        adList.add(new AdEntry(com.zjsoft.admob.a.b, "h", adRequest));
        AdRequest adRequest2 = new AdRequest(context.getString(R.string.VK_CARD_HISTORY_1));
        adRequest2.getExtras().putInt("layout_id", R.layout.item_history_ad);
        adList.add(new AdEntry(com.zjsoft.vk.a.b, "n", adRequest2));
        AdRequest adRequest3 = new AdRequest(context.getString(R.string.ADMOB_CARD_HISTORY_1_ADVANCE_LOW));
        adRequest3.getExtras().putInt("layout_id", R.layout.item_history_ad);
        adRequest3.getExtras().putString("old_id", context.getString(R.string.ADMOB_CARD_HISTORY_1_ADVANCE_LOW_OLD));
        adList.add(new AdEntry(com.zjsoft.admob.a.b, "r", adRequest3));
        AdRequest adRequest4 = new AdRequest("");
        adRequest4.getExtras().putInt("layout_id", R.layout.item_history_ad);
        adList.add(new AdEntry(com.zjsoft.zjad.a.a, "n", adRequest4));

        if (User.getInstance(context).isDebugEnable && !TextUtils.isEmpty(User.getInstance(context).getBigCard())) {
            return getHelper().buildListAds(User.getInstance(context).getBigCard(), adList);
        } else {
            return getHelper().buildListAds(AdConfig.getListConfig(context, "AD_B"), adList);
        }
    }

    /**
     * Reports a "download event" to Analytics with the host appended to the text. For example,
     * host "cdn" is sent as "download success : cdn", and a null host becomes "download success :
     * null" by Java string concatenation.
     */
    public static void logDownloadSuccess(Context context, String host) {
        Analytics.sendEvent(context, "download event", "download success : " + host);
    }

    /**
     * Counterpart of logDownloadSuccess that uses "download fail : " as the prefix.
     */
    public static void logDownloadFail(Context context, String host) {
        Analytics.sendEvent(context, "download event", "download fail : " + host);
    }
}
