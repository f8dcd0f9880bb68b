/*
 * Hosts a JavaScript-enabled WebView that opens the address in the string resource. Every
 * navigated URL and every loaded resource URL goes to checkUrl with the current page URL. The
 * fragment is subscribed to EventBus from onCreateView to onDestroyView, where the WebView is also
 * destroyed. A how-to event of type 1 shows this module's help dialog.
 */
package com.dralavia.videodownloaderforinstagram.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dralavia.videodownloaderforinstagram.R;
import com.dralavia.videodownloaderforinstagram.common.dialog.AlertDialogBuilder;
import com.dralavia.videodownloaderforinstagram.vo.User;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.DownloadDialogManager;
import unnamed.HowtoEvent;

/**
 * Module 1's page: the site's mobile web page. Media links that the page loads are offered for
 * download through DownloadDialogManager.
 */
public class FacebookFragment extends Fragment {
    private WebView webView;

    /**
     * Builds the fragment with its position stored as the "index" argument.
     */
    public static FacebookFragment newInstance(int index) {
        FacebookFragment fragment = new FacebookFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * An empty public constructor is needed so the system can recreate the fragment.
     */
    public FacebookFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_facebook, container, false);
        webView = view.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                checkUrl(view, url);
                // Navigation stays inside the WebView.
                return false;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                // Resource loads are checked as well as navigations, so links the page fetches
                // without navigating also reach checkUrl.
                checkUrl(view, url);
            }
        });
        webView.loadUrl(getString(R.string.facebook_url));
        // The check keeps an already registered subscriber from registering again, which EventBus
        // rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        return view;
    }

    /**
     * Offers a media link for download; the first dialog shown sets User's Facebook-video-dialog
     * flag.
     */
    private void checkUrl(WebView view, String url) {
        Activity activity = getActivity();
        // Resource callbacks can arrive after the fragment has left its activity; in that case
        // nothing is checked.
        if (activity == null) {
            return;
        }
        DownloadDialogManager.getInstance().checkAndDownload(activity, url, view.getUrl(), "facebook");
        // The flag is set and stored once, the first time a checked link is pending in the
        // manager.
        if (DownloadDialogManager.getInstance().isPending(url)
                && !User.getInstance(activity).isHasShowFacebookVideoDialog()) {
            User.getInstance(activity).setHasShowFacebookVideoDialog(true);
            User.getInstance(activity).save(activity);
        }
    }

    /**
     * Goes back inside the web page; false when it has no history left.
     */
    public boolean goBack() {
        // webView is null after onDestroyView, so the caller then gets false.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(HowtoEvent event) {
        // Type 1 is this module's how-to.
        if (event.type != 1 || getActivity() == null) {
            return;
        }
        AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
        builder.setMessage(R.string.howto_facebook);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register call in onCreateView, so a recreated view registers again
        // without duplicates.
        EventBus.getDefault().unregister(this);
        if (webView != null) {
            // Clearing the field after destroy keeps goBack from touching the destroyed WebView.
            webView.destroy();
            webView = null;
        }
    }
}
