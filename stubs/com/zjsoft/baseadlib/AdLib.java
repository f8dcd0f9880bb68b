// A plain stand-in for the outside ad service (com.zjsoft), not the real one: no network, and every
// ad is a local placeholder view.
package com.zjsoft.baseadlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Keeps the app's config, shows the ad privacy notice and "loads" placeholder ads.
 */
public class AdLib {

    /**
     * What the app hands to init.
     */
    public static class Config {
        public String configUrl;
        public String admobPublisherId;
        public Bundle options;
        public boolean debug;
    }

    private static Config config;

    public static void init(Context context, Config c) {
        config = c;
    }

    public static Config getConfig() {
        return config;
    }

    /**
     * A plain notice naming where the policy can be found; OK records the acceptance.
     */
    public static void showPrivacyNotice(final Activity activity, String where) {
        new AlertDialog.Builder(activity)
                .setMessage("The ad privacy policy can be found in " + where + ".")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.getSharedPreferences("adlib", Context.MODE_PRIVATE).edit()
                                .putBoolean("privacy_accepted", true).apply();
                    }
                })
                .show();
    }

    public static boolean isPrivacyAccepted(Context context) {
        return context.getSharedPreferences("adlib", Context.MODE_PRIVATE).getBoolean("privacy_accepted", false);
    }

    /**
     * Answers at once with a placeholder ad for the format: the request's "layout_id" layout
     * (its TextView ad_label, if any, says "Ad"), else a plain 100dp box saying "Ad".
     */
    public static View loadAd(Context context, String format, Bundle extras) {
        int layoutId = extras == null ? 0 : extras.getInt("layout_id", 0);
        if (layoutId != 0) {
            View view = LayoutInflater.from(context).inflate(layoutId, null);
            int labelId = context.getResources().getIdentifier("ad_label", "id", context.getPackageName());
            View label = labelId == 0 ? null : view.findViewById(labelId);
            if (label instanceof TextView) {
                ((TextView) label).setText("Ad");
            }
            return view;
        }
        TextView box = new TextView(context);
        box.setText("Ad");
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(0xFFEEEEEE);
        int height = (int) (100 * context.getResources().getDisplayMetrics().density);
        box.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        return box;
    }
}
