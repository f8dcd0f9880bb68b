package com.dralavia.videodownloaderforinstagram.myview;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dralavia.videodownloaderforinstagram.R;

/**
 * The download button's menu: download image, download video (video posts only), repost and
 * share, built into the given container, which starts hidden.
 */
public class DownloadMenuView {
    private final LinearLayout container;

    public DownloadMenuView(Activity activity, LinearLayout container, int isVideo, View.OnClickListener listener) {
        this.container = container;
        addItem(activity, R.id.download_img, R.string.download_image, listener);
        if (isVideo == 1) {
            addItem(activity, R.id.download_video, R.string.download_video, listener);
        }
        addItem(activity, R.id.download_repost, R.string.repost, listener);
        addItem(activity, R.id.download_share, R.string.share, listener);
        container.setVisibility(View.GONE);
    }

    private void addItem(Activity activity, int id, int textId, View.OnClickListener listener) {
        Button button = new Button(activity);
        button.setId(id);
        button.setText(textId);
        button.setOnClickListener(listener);
        container.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows the menu when hidden, hides it when shown.
     */
    public void toggle() {
        container.setVisibility(container.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }
}
