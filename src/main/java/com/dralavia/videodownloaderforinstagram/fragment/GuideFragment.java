/*
 * Shows the guide screen: a native ad from GuideAdManager and two entries that each pick a
 * download module. A click logs an analytics event, stores module 0 or 1 on the User singleton and
 * saves it. After a short delay it then removes the float window, starts EmptyActivity and
 * finishes the host. The ad is shown when the view is created, resumed and refreshed in onResume,
 * paused in onPause, and shown again when an AdEvent of type 2 arrives.
 */
package com.dralavia.videodownloaderforinstagram.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dralavia.videodownloaderforinstagram.R;
import com.dralavia.videodownloaderforinstagram.activity.EmptyActivity;
import com.dralavia.videodownloaderforinstagram.vo.User;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.AdEvent;
import unnamed.Analytics;
import unnamed.DownloadTaskFactory;
import unnamed.GuideAdManager;

public class GuideFragment extends Fragment implements View.OnClickListener {
    private final int guideType = 1;

    private LinearLayout adLayout;
    /**
     * Has no message cases; it serves only to post openModule's delayed runnable onto the thread
     * that created it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

            }
        }
    };

    public static GuideFragment newInstance(int index) {
        GuideFragment fragment = new GuideFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guide, null);
        // Registering only once lets the view be rebuilt without a second EventBus registration;
        // onDestroy unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        adLayout = view.findViewById(R.id.guide_native_ad_layout);
        GuideAdManager.getInstance().showAd(getActivity(), adLayout);
        view.findViewById(R.id.guide_instagram).setOnClickListener(this);
        view.findViewById(R.id.guide_facebook).setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        GuideAdManager.getInstance().resume();
        GuideAdManager.getInstance().refresh(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        GuideAdManager.getInstance().pause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.guide_instagram:
                Analytics.logEvent(getContext(), "guide_fragment", "click guide instagram", "");
                openModule(0);
                break;
            case R.id.guide_facebook:
                Analytics.logEvent(getContext(), "guide_fragment", "click guide facebook", "");
                openModule(1);
                break;
        }
    }

    // 选中某个模块
    private void openModule(int module) {
        // The choice is saved before the delay, so it is stored even if the later activity switch
        // fails.
        User.getInstance(getContext()).setCurrentModule(module);
        User.getInstance(getContext()).save(getContext());
        // The 36 ms delay lets the click handler return first; the try block catches failures such
        // as the fragment having been detached by then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    DownloadTaskFactory.removeFloatWindow();
                    startActivity(new Intent(getActivity(), EmptyActivity.class));
                    getActivity().finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 36);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (!isAdded()) {
            return;
        }
        // A single item with id 1, configured by DownloadTaskFactory.
        MenuItem temp = menu.add(0, 1, 0, "");
        MenuItemCompat.setShowAsAction(temp, MenuItem.SHOW_AS_ACTION_ALWAYS);
        DownloadTaskFactory.setupMenuItem(getActivity(), temp);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AdEvent event) {
        // Only type 2 events concern this screen; the redraw is skipped without an activity or ad
        // layout.
        if (event.type == 2) {
            if (getActivity() != null && adLayout != null) {
                GuideAdManager.getInstance().showAd(getActivity(), adLayout);
            }
        }
    }
}
