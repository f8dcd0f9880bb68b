/*
 * Runs the app's main screen: a drawer, and a two-page tab pager whose first page depends on the
 * saved current module and a guide flag, and whose second page is the finished-file history.
 * onCreate configures the ad library and FileDownloader, initViews builds the drawer, tabs and
 * pages, and initLogic registers for EventBus, watches the clipboard for supported URLs, and runs
 * the privacy and storage checks. A Handler starts ad loaders in a chain of delayed messages, and
 * later resumes reload one ad type in turn. EventBus events switch pages, toggle red dots, or
 * finish the screen. The back key may first go to FacebookFragment, then to an exit-ad dialog, and
 * ends by either sending the task to the back or tearing down shared services.
 */
package com.dralavia.videodownloaderforinstagram;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.liulishuo.filedownloader.FileDownloader;
import com.dralavia.videodownloaderforinstagram.activity.EmptyActivity;
import com.dralavia.videodownloaderforinstagram.activity.SettingActivity;
import com.dralavia.videodownloaderforinstagram.base.BaseActivity;
import com.dralavia.videodownloaderforinstagram.common.dialog.AlertDialogBuilder;
import com.dralavia.videodownloaderforinstagram.fragment.DownloadFragment;
import com.dralavia.videodownloaderforinstagram.fragment.FacebookFragment;
import com.dralavia.videodownloaderforinstagram.fragment.FinishedFileFragment;
import com.dralavia.videodownloaderforinstagram.fragment.GuideFragment;
import com.dralavia.videodownloaderforinstagram.myview.MyViewPager;
import com.dralavia.videodownloaderforinstagram.service.FloatWindowService;
import com.dralavia.videodownloaderforinstagram.vo.User;
import com.zjsoft.baseadlib.AdLib;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.DebugLog;
import unnamed.MainPagerAdapter;
import unnamed.BannerAdLoader;
import unnamed.FullScreenAdLoader;
import unnamed.CardAdLoader;
import unnamed.ExitAdLoader;
import unnamed.HistoryDao;
import unnamed.LowStorageDialog;
import unnamed.ExitDialog;
import unnamed.LaunchChecker;
import unnamed.SwitchPageEvent;
import unnamed.CheckUrlEvent;
import unnamed.FinishMainEvent;
import unnamed.ClearFocusEvent;
import unnamed.MainResumeEvent;
import unnamed.HideFacebookGuideEvent;
import unnamed.HowtoEvent;
import unnamed.HistoryRedDotEvent;
import unnamed.FloatWindowTouchEvent;
import unnamed.FacebookHelper;
import unnamed.AdOptions;
import unnamed.Analytics;
import unnamed.MarketHelper;
import unnamed.TraceLog;
import unnamed.StorageChecker;
import unnamed.SessionManager;
import unnamed.PermissionHelper;
import unnamed.PrivacyPolicyChecker;
import unnamed.PackageConfig;
import unnamed.PrefsStore;
import unnamed.ToastHelper;
import unnamed.DownloadManager;
import unnamed.DownloadTaskFactory;
import unnamed.ActivityTracker;
import unnamed.AdConfig;

public class MainActivity extends BaseActivity
        implements View.OnClickListener {
    /**
     * True from the start of onResume until onPause. It is static, so other classes can read it
     * without a reference to the activity.
     */
    public static boolean isResumed = false;
    /**
     * Read in initViews before the first page is chosen: the guide page is built only while this
     * is false. It is set true at the end of initViews and in every onResume, and it is cleared
     * only in exitApp.
     */
    public static boolean isMainShown = false;
    public static boolean isAdDebugEnabled = false;
    /**
     * Counts resumes after an instance's first one. It is static, so the three-way ad rotation in
     * onResume carries on across new instances in the same process.
     */
    private static int resumeCount = 0;
    private DrawerLayout drawerLayout;
    private MyViewPager viewPager;
    private TabLayout tabLayout;
    private TextView versionTextView;

    private ImageView navMenuRedDot;
    private ImageView facebookRedDot;
    private ClipboardManager clipboardManager;
    private ClipboardManager.OnPrimaryClipChangedListener clipChangedListener;
    /**
     * Message codes for messageHandler: MSG_INIT_PAGE starts the float window service,
     * MSG_SHOW_NOTICE shows the low-storage dialog, and the three MSG_LOAD_AD codes form the
     * ad-loading chain.
     */
    private final int MSG_INIT_PAGE = 0;
    private final int MSG_SHOW_NOTICE = 2;
    private final int MSG_LOAD_AD_FIRST = 5;
    private final int MSG_LOAD_AD_SECOND = 6;
    private final int MSG_LOAD_AD_THIRD = 7;

    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * creates the activity, the main thread. The ad chain, the storage notice and the module
     * restart all run through it.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INIT_PAGE:
                    startFloatWindowService();
                    break;
                case MSG_SHOW_NOTICE:
                    // 内部空间通知
                    new LowStorageDialog().show(MainActivity.this, ((msg.arg1) + ""));
                    break;
                // First link of the chain: banner, then 300 ms later the card ad, then 300 ms
                // later the exit ad. The three loads are spaced out instead of all starting in one
                // frame.
                case MSG_LOAD_AD_FIRST:
                    try {
                        // The banner is requested only in module 0, or once the video dialog flag
                        // in User is set.
                        if (User.getInstance(MainActivity.this).getCurrentModule() == 0 ||
                                User.getInstance(MainActivity.this).isHasShowFacebookVideoDialog()) {
                            BannerAdLoader.getInstance().load(MainActivity.this);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Sitting in finally, this keeps the chain going even when reading User or
                        // loading the banner throws, so the card and exit ads are still requested.
                        messageHandler.sendEmptyMessageDelayed(MSG_LOAD_AD_SECOND, 300);
                    }
                    break;
                case MSG_LOAD_AD_SECOND:
                    try {
                        CardAdLoader.getInstance().load(MainActivity.this);
                    } finally {
                        // The finally here also schedules the exit ad, whatever the card load
                        // does.
                        messageHandler.sendEmptyMessageDelayed(MSG_LOAD_AD_THIRD, 300);
                    }
                    break;
                case MSG_LOAD_AD_THIRD:
                    ExitAdLoader.getInstance().load(MainActivity.this);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Per instance, so every new MainActivity starts the full ad chain on its first resume instead
     * of taking part in the rotation.
     */
    private boolean isFirstResume = true;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so the next onResume reads the new intent's share_url extra
        // and not the old one.
        setIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // created but never executed
        try {
            new AsyncTask<Integer, Integer, String>() {
                @Override
                protected String doInBackground(Integer... params) {
                    return null;
                }
            };
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onCreate(savedInstanceState);
        // The ad library is set up here, before any loader is asked to load in onResume. The
        // config URL follows the facebook-mode check, and the publisher id follows AdConfig.
        AdLib.Config config =
                new AdLib.Config();
        if (FacebookHelper.isFacebookMode(this)) {
            config.configUrl = "https://ads.example/fb_downloader";
        } else {
            config.configUrl = "https://ads.example/instaget";
        }
        if (AdConfig.useSecondPublisherId(this)) {
            config.admobPublisherId = "pub-YOUR_PUBLISHER_ID_1";
        } else {
            config.admobPublisherId = "pub-YOUR_PUBLISHER_ID_2";
        }
        config.options = AdOptions.get(MainActivity.this);
        config.debug = false;
        AdLib.init(this, config);
        // Binds the FileDownloader service only when it is not already connected, so recreating
        // the activity does not bind twice.
        if (!FileDownloader.getImpl().isServiceConnected()) {
            FileDownloader.getImpl().bindService();
        }
        if (!FileDownloader.isEnabledAvoidDropFrame()) {
            FileDownloader.enableAvoidDropFrame();
        }
        // Sets, in milliseconds, how often FileDownloader batches its download callbacks onto the
        // UI thread.
        FileDownloader.setGlobalPost2UIInterval(15);
    }

    @Override
    public void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        findViewById(R.id.nav_menu).setOnClickListener(this);
        navMenuRedDot = (ImageView) findViewById(R.id.nav_menu_red_dot);
        // Only the open callback acts. Opening the drawer drops the keyboard and focus, so a text
        // field on a page does not keep the input while the menu is showing.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int i) {

            }

            @Override
            public void onDrawerSlide(View view, float v) {

            }

            // On opening the drawer, hides the soft keyboard and broadcasts ClearFocusEvent.
            @Override
            public void onDrawerOpened(View view) {
                DownloadTaskFactory.hideKeyboard(MainActivity.this, viewPager);
                EventBus.getDefault().post(new ClearFocusEvent());
            }

            @Override
            public void onDrawerClosed(View view) {

            }
        });
        tabLayout = (TabLayout) findViewById(R.id.tablayout);
        viewPager = (MyViewPager) findViewById(R.id.viewpager);

        ImageView iv = (ImageView) findViewById(R.id.nav_backg);
        Glide.with(this)
                .load(R.drawable.ic_nav_cover)
                .into(iv);

        findViewById(R.id.ly_nav_instagram).setOnClickListener(this);
        findViewById(R.id.ly_nav_facebook).setOnClickListener(this);
        // The browser entry is hidden when PackageConfig has no browser package. It gets a click
        // listener only when shown, so onClick's ly_nav_browser case always has a package to open.
        if (TextUtils.isEmpty(PackageConfig.getBrowserPackage(this))) {
            findViewById(R.id.ly_nav_browser).setVisibility(View.GONE);
        } else {
            findViewById(R.id.ly_nav_browser).setVisibility(View.VISIBLE);
            findViewById(R.id.ly_nav_browser).setOnClickListener(this);
        }
        facebookRedDot = (ImageView) findViewById(R.id.nav_facebook_red_dot);
        findViewById(R.id.ly_nav_history).setOnClickListener(this);
        findViewById(R.id.ly_nav_howto).setOnClickListener(this);

        findViewById(R.id.ly_nav_video_editor).setOnClickListener(this);
        findViewById(R.id.ly_nav_video_player).setOnClickListener(this);
        findViewById(R.id.ly_nav_music_player).setOnClickListener(this);
        findViewById(R.id.ly_nav_setting).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_version)).setText(DownloadManager.getVersionName(this));

        // In debug mode the version label turns into a button for the ad test dialogs.
        // refreshAdInfoText then swaps its text for the version plus any saved ad overrides.
        if (User.getInstance(this).isDebugEnable) {
            versionTextView = (TextView) findViewById(R.id.tv_version);
            versionTextView.setOnClickListener(this);
            refreshAdInfoText();
        }


        // Must be set before initLogic adds the clipboard listener, because that method calls
        // clipboardManager directly.
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        // init viewpager
        Intent intent = getIntent();
        // A launch from the floating window sets isMainShown early, so the guide page below is
        // skipped and the normal module page is built.
        if (intent != null) {
            String from = intent.getStringExtra("from");
            if (!TextUtils.isEmpty(from) && from.equals("from_touch_floating_window")) {
                isMainShown = true;
            }
        }

        ArrayList<String> titleList = new ArrayList<>();
        ArrayList<Fragment> fragmentList = new ArrayList<>();

        // 大括号需要展示的情况下 第一个tag为 Download，第二个为History
        if (FacebookHelper.isFacebookMode(this) && User.getInstance(this).isHasShowFacebookVideoDialog() && !isMainShown) {
            titleList.add(getString(R.string.nav_download));
            fragmentList.add(GuideFragment.newInstance(0));
            viewPager.setEnableScroll(true);
        } else {
            switch (User.getInstance(this).getCurrentModule()) {
                case 0:
                    titleList.add(getString(R.string.instagram));
                    fragmentList.add(new DownloadFragment());
                    viewPager.setEnableScroll(true);
                    break;
                case 1:
                    titleList.add(getString(R.string.facebook));
                    fragmentList.add(FacebookFragment.newInstance(0));
                    viewPager.setEnableScroll(false);
                    break;
                default:
                    break;
            }
        }
        // History is always appended last. With a first page it sits at index 1, which is what the
        // red-dot and title-colour code expects.
        titleList.add(getString(R.string.nav_history));
        fragmentList.add(FinishedFileFragment.newInstance(0));

        MainPagerAdapter adapter = new MainPagerAdapter(getSupportFragmentManager(), fragmentList, titleList);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // The offscreen limit equals the page count (2 in the usual case), so every page stays
        // alive while the other one is showing.
        viewPager.setOffscreenPageLimit(titleList.size());

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Position 0 resets the history tab's title colour. Position 1 clears a pending
                // history red dot and colours the title as selected. Each page change also hides
                // the keyboard.
                if (position == 0) {
                    //tabLayout切换到第一个时重置tab title颜色
                    updateTabTitleColor(false);
                    Analytics.logEvent(MainActivity.this, "click tab", "Instagram", "");
                } else if (position == 1) {
                    //隐藏历史 tab 小红点
                    if (User.getInstance(MainActivity.this).isShowRedDot()) {
                        EventBus.getDefault().post(new HistoryRedDotEvent(false));
                    }
                    // tab layout 切换到第二个时 设置 tab title 颜色
                    updateTabTitleColor(true);
                    Analytics.logEvent(MainActivity.this, "click tab", "History", "");
                }
                DownloadTaskFactory.hideKeyboard(MainActivity.this, viewPager);
            }

        });
        // 显示历史 tab 小红点
        if (User.getInstance(this).isShowRedDot()) {
            // Posts the red dot to subscribers when User still has one pending, for example after
            // a download finished while the screen was closed.
            EventBus.getDefault().post(new HistoryRedDotEvent(true));
        }

        // 根据跳转信息显示历史列表
        if (intent != null) {
            String from = intent.getStringExtra("from");
            if (!TextUtils.isEmpty(from)) {
                // Launches from the intent dialog or a notification open the history page through
                // the same event the drawer uses.
                if (from.equals("from_intent_dialog") || from.equals("from_notification")) {
                    EventBus.getDefault().post(new SwitchPageEvent(1));
                }
            }
        }
        // Set at the very end, so a later recreation of this screen skips the guide page.
        isMainShown = true;
    }

    @Override
    public void initLogic() {
        TraceLog.write(MainActivity.this, "进入主页面oncreate" + buildDeviceInfo());

        messageHandler.sendEmptyMessageDelayed(MSG_INIT_PAGE, 500);
        // 通过eventbus传递事件
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        SessionManager.getInstance().attach(this);

        // On every clipboard change, reads the text and acts only on URLs that DownloadManager
        // supports. A URL already in HistoryDao is only logged. A new one goes out as
        // CheckUrlEvent for the download page to parse.
        clipChangedListener =
                new ClipboardManager.OnPrimaryClipChangedListener() {
                    @Override
                    public void onPrimaryClipChanged() {
                        String clipText =
                                DownloadManager.getClipboardText(MainActivity.this, clipboardManager);
                        if (DownloadManager.isSupportedUrl(MainActivity.this, clipText)) {
                            if (!HistoryDao.getInstance().contains(MainActivity.this, clipText)) {
                                EventBus.getDefault().post(new CheckUrlEvent(clipText));
                                Analytics.logEvent(MainActivity.this, "主页面", "通过粘贴板进入checkurl", "");
                            } else {
                                Analytics.logEvent(MainActivity.this, "主页面", "已经存在URL,不再进行解析", "");
                            }
                        }
                    }
                };
        clipboardManager.addPrimaryClipChangedListener(clipChangedListener);

        // A user still marked new stays new only while the PrefsStore count is 0. For example, a
        // count of 3 clears the flag and saves it.
        if (User.getInstance(this).isNewUser()) {
            int firstOpen = new PrefsStore(this).getCount();
            User.getInstance(this).setNewUser(firstOpen == 0);
            User.getInstance(this).save(this);
        }

        // display ad privacy policy first
        if (PermissionHelper.requestPermission(this, null)) {
            // start show privacy policy dialog
            if (!new PrivacyPolicyChecker().isAccepted(this)) {
                AdLib.showPrivacyNotice(this, "\"" + getString(R.string.setting) + "\" - \"" + getString(R.string.ad_privacy_policy) + "\"");
            }
        }

        // The guide red dots on the menu button and the drawer entry are shown only to returning
        // users who still have the guide flag set.
        if (User.getInstance(this).isGuideFacebook() && !User.getInstance(this).isNewUser()) {
            navMenuRedDot.setVisibility(View.VISIBLE);
            facebookRedDot.setVisibility(View.VISIBLE);
        }

        // Below 10 MB free, the notice goes through the handler, with arg1 holding the amount cut
        // to an int. For example, 7.8 MB sends arg1 7, and the dialog receives "7".
        float availableStorage = new StorageChecker().getAvailableMb();
        if (availableStorage < 10) {
            // show 内存不足提示
            Message msg = Message.obtain();
            msg.what = MSG_SHOW_NOTICE;
            msg.arg1 = (int) availableStorage;
            messageHandler.sendMessage(msg);
            Analytics.logEvent(this, "内部空间检测", "内存小于10M");
        }

        new LaunchChecker().check(this);
    }

    @Override
    protected void onResume() {
        // Both flags are set before MainResumeEvent goes out, so any subscriber reading them sees
        // the resumed state.
        isResumed = true;
        isMainShown = true;
        EventBus.getDefault().post(new MainResumeEvent());

        // The extra is taken off the intent, so a later resume does not post it again. It goes
        // out 500 ms later, not during this call.
        final String url = getIntent().getStringExtra("share_url");
        if (!TextUtils.isEmpty(url)) {
            getIntent().removeExtra("share_url");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new CheckUrlEvent(url));
                }
            }, 500);
        }
        super.onResume();
        TraceLog.write(MainActivity.this, "进入主页面onResume");

        // The first resume of an instance starts the ad chain after 300 ms. Later resumes reload
        // one ad type picked by resumeCount % 3. For example, counts 0, 1 and 2 reload the banner
        // (module 0 only, plus the exit ad if it is not loaded yet), then the card, then the
        // full-screen ad, and count 3 starts over with the banner.
        if (isFirstResume) {
            isFirstResume = false;

            messageHandler.sendEmptyMessageDelayed(MSG_LOAD_AD_FIRST,
                    300);
        } else {
            switch (resumeCount % 3) {
                case 0:
                    if (User.getInstance(this).getCurrentModule() == 0) {
                        BannerAdLoader.getInstance().reload(this);
                    }
                    if (!ExitAdLoader.getInstance().isLoaded()) {
                        ExitAdLoader.getInstance().load(this);
                    }
                    break;
                case 1:
                    CardAdLoader.getInstance().reload(this);
                    break;
                case 2:
                    FullScreenAdLoader.getInstance().reload(this);
                    break;
                default:
                    break;
            }
            resumeCount++;
        }
        // 当前为历史 tab 时去掉小红点
        if (viewPager.getCurrentItem() == 1) {
            if (User.getInstance(this).isShowRedDot()) {
                EventBus.getDefault().post(new HistoryRedDotEvent(false));
            }
        }

    }


    @Override
    protected void onPause() {
        super.onPause();
        // The flag is cleared after super.onPause, so other classes see the activity as not
        // resumed from here on.
        isResumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //反注册EventBus
        EventBus.getDefault().unregister(this);

        // remove clipboard change listener
        if (clipboardManager != null && clipChangedListener != null) {
            clipboardManager.removePrimaryClipChangedListener(clipChangedListener);
        }
        clipChangedListener = null;

        TraceLog.write(MainActivity.this, "maintab destory");

        // Frees Glide's memory cache and drops this activity from ActivityTracker as the screen
        // goes away.
        Glide.get(this).clearMemory();
        ActivityTracker.getInstance().remove(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only reached in debug mode, since tv_version gets this listener only there.
            case R.id.tv_version:
                showAdTypeDialog();
                break;
            case R.id.nav_menu:
                Analytics.logEvent(this, "首页-抽屉", "点击菜单", "");
                drawerLayout.openDrawer(Gravity.START);
                break;
            case R.id.ly_nav_instagram:
                drawerLayout.closeDrawers();
                Analytics.logEvent(this, "首页-抽屉", "点击下载", "");
                switchModule(0);
                break;
            case R.id.ly_nav_facebook:
                drawerLayout.closeDrawers();
                Analytics.logEvent(this, "首页-抽屉", "点击facebook", "");

                // When the Facebook app can be opened, this opens it. The first time, it also
                // clears the guide flag and posts HideFacebookGuideEvent to remove both red dots.
                // Otherwise the in-app module 1 is selected.
                if (FacebookHelper.canOpenFacebookApp(this)) {
                    if (User.getInstance(this).isGuideFacebook()) {
                        User.getInstance(this).setGuideFacebook(false);
                        User.getInstance(this).save(this);
                        // 收起facebook小红点
                        EventBus.getDefault().post(new HideFacebookGuideEvent());
                    }
                    DownloadManager.openApp(this, PackageConfig.getFacebookPackage(this));
                } else {
                    switchModule(1);
                }

                break;
            case R.id.ly_nav_music_player:
                drawerLayout.closeDrawers();
                Analytics.logEvent(this, "首页-抽屉", "点击music player", "");
                // DownloadManager.openApp is given a fixed package name, here and for the video
                // player below.
                DownloadManager.openApp(this, "musicplayer.musicapps.music.mp3player");
                break;
            case R.id.ly_nav_video_player:
                drawerLayout.closeDrawers();
                Analytics.logEvent(this, "首页-抽屉", "点击video player", "");
                DownloadManager.openApp(this, "video.player.videoplayer");
                break;
            case R.id.ly_nav_video_editor:
                drawerLayout.closeDrawers();
                //点击判断是否安装了instashot app
                if (DownloadManager.isAppInstalled(this, "com.camerasideas.instashot")) {
                    Intent intent = getPackageManager().getLaunchIntentForPackage("com.camerasideas.instashot");
                    if (intent != null) {
                        startActivity(intent);
                    } else {
                        MarketHelper.getInstance().openUrl(this, "https://play.google.com/store/apps/details?id=com.camerasideas.instashot");
                    }
                } else {
                    MarketHelper.getInstance().openUrl(this, "https://play.google.com/store/apps/details?id=com.camerasideas.instashot");
                }
                Analytics.logEvent(this, "首页-抽屉", "点击video editor", "");
                break;
            case R.id.ly_nav_browser:
                drawerLayout.closeDrawers();
                Analytics.logEvent(this, "首页-抽屉", "点击browser", "");
                DownloadManager.openApp(this, PackageConfig.getBrowserPackage(this));
                break;
            case R.id.ly_nav_history:
                drawerLayout.closeDrawers();
                // Going through SwitchPageEvent instead of calling setCurrentItem directly lets
                // the handler also clear the history red dot.
                EventBus.getDefault().post(new SwitchPageEvent(1));
                Analytics.logEvent(this, "首页-抽屉", "点击历史", "");
                break;
            case R.id.ly_nav_howto:
                drawerLayout.closeDrawers();
                // Both modules jump to page 0 before posting HowtoEvent with the module
                // number. Other module values do nothing.
                switch (User.getInstance(this).getCurrentModule()) {
                    case 0:
                        viewPager.setCurrentItem(0);
                        EventBus.getDefault().post(new HowtoEvent(0));
                        Analytics.logEvent(this, "首页-抽屉", "点击查看howtoInstagram");
                        break;
                    case 1:
                        viewPager.setCurrentItem(0);
                        EventBus.getDefault().post(new HowtoEvent(1));
                        Analytics.logEvent(this, "首页-抽屉", "点击查看howtoFacebook");
                        break;
                    default:
                        break;
                }
                break;
            case R.id.ly_nav_setting:
                drawerLayout.closeDrawers();
                startActivity(new Intent(this, SettingActivity.class));
                Analytics.logEvent(this, "首页-抽屉", "点击Setting", "");
                break;
            default:
                break;
        }
    }

    /**
     * If the module is already current, this only moves from history (page 1) back to page 0. Any
     * other module is saved to User, and the screen is rebuilt through EmptyActivity so initViews
     * can make new pages. For example, in module 0 on history, switchModule(0) shows page 0, while
     * switchModule(1) saves 1 and restarts.
     */
    private void switchModule(int mod) {
        if (User.getInstance(this).getCurrentModule() == mod) {    // 不需要切换
            if (viewPager.getCurrentItem() == 1) {
                switch (mod) {
                    case 0:
                        viewPager.setCurrentItem(0);
                        break;
                    case 1:
                        viewPager.setCurrentItem(0);
                        break;
                    default:
                        break;
                }
            }
        } else {
            User.getInstance(this).setCurrentModule(mod);
            User.getInstance(this).save(this);
            restartWithEmptyActivity();
        }
    }

    private void restartWithEmptyActivity() {
        // Runs 36 ms later on messageHandler, so the current click or event handler finishes
        // first. The float window is removed before the new activity starts, and this one then
        // finishes.
        messageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DownloadTaskFactory.removeFloatWindow();

                startActivity(new Intent(MainActivity.this, EmptyActivity.class));
                finish();
            }
        }, 36);
    }

    /**
     * Starts FloatWindowService only while no float window is enabled. startService can throw, for
     * example when a service may not be started from the background. The error is sent to
     * Analytics and swallowed.
     */
    private void startFloatWindowService() {
        if (!DownloadTaskFactory.isFloatWindowEnabled()) {
            try {
                startService(new Intent(this, FloatWindowService.class));
            } catch (Exception e) {
                Analytics.logException(MainActivity.this, "maintab-initservice-2", e, false);
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles SwitchPageEvent. viewPager is null until initViews has run, so an early event is
     * dropped. Moving to page 1 also clears a pending history red dot.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SwitchPageEvent e) {
        // 为了保险，静默处理
        if (viewPager == null) {
            return;
        }
        viewPager.setCurrentItem(e.page);
        //切换到历史tab时去掉小红点
        if (e.page == 1) {
            if (User.getInstance(this).isShowRedDot()) {
                EventBus.getDefault().post(new HistoryRedDotEvent(false));
            }
        }
    }

    /**
     * 接收事件后关闭当前界面
     *
     * @param e 关闭主界面
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FinishMainEvent e) {
        // finish is overridden below, so this exit is also written to the trace log.
        finish();
    }

    /**
     * 显示或隐藏历史 tab 小红点
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(HistoryRedDotEvent e) {
        try {
            if (!e.show) {
                User.getInstance(this).setShowRedDot(false);
                User.getInstance(this).save(this);
            }
            TabLayout.Tab tab = tabLayout.getTabAt(1);
            View customView = tab.getCustomView();
            if (customView == null) {
                customView = LayoutInflater.from(this)
                        .inflate(R.layout.tab_layout_reddot, null);
                customView.findViewById(R.id.red_dot).setVisibility(e.show ? View.VISIBLE : View.GONE);
                tab.setCustomView(customView);
            } else {
                customView.findViewById(R.id.red_dot).setVisibility(e.show ? View.VISIBLE : View.GONE);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * A touch on the floating window selects module 0, which either just shows page 0 or saves the
     * module and restarts.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FloatWindowTouchEvent e) {
        // 为了保险，静默处理
        if (viewPager == null) {
            return;
        }

        //浮窗点击切换ins
        DebugLog.log("touch float window event");

        switchModule(0);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(HideFacebookGuideEvent e) {
        // The views are null before initViews, so an early event is ignored.
        if (drawerLayout == null || navMenuRedDot == null
                || facebookRedDot == null) {
            return;
        }
        navMenuRedDot.setVisibility(View.GONE);
        facebookRedDot.setVisibility(View.GONE);
    }

    /**
     * 设置第二个 tab 标题是否为选中状态的颜色
     */
    private void updateTabTitleColor(boolean selected) {
        try {
            TabLayout.Tab tab = tabLayout.getTabAt(1);
            View customView = tab.getCustomView();
            if (customView != null) {
                ((TextView) customView.findViewById(R.id.title))
                        .setTextColor(getResources().getColor(
                                selected ? R.color.colorTabSelected : R.color.colorTab));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every exit path ends here: exitApp, the module restart and FinishMainEvent. Each one logs a
     * trace line after finishing.
     */
    @Override
    public void finish() {
        super.finish();
        TraceLog.write(MainActivity.this, "退出程序");
    }

    /**
     * 设备信息内容
     *
     * @return 设备信息内容
     */
    private String buildDeviceInfo() {
        StringBuffer sb = new StringBuffer();
        try {
            sb.append("\n\n");
            sb.append(getString(R.string.feedback_mail_text));
            sb.append("(App " + DownloadManager.getVersionName(this));
            sb.append(",Model " + android.os.Build.MODEL);
            sb.append(",OS v" + android.os.Build.VERSION.RELEASE);
            sb.append(",Screen ");
            DisplayMetrics dm = getResources().getDisplayMetrics();
            sb.append(dm.widthPixels + "x" + dm.heightPixels);
            sb.append(", ");
            Locale locale = getResources().getConfiguration().locale;
            sb.append(locale.getLanguage() + " _ " + locale.getCountry());
            sb.append(", ");
            sb.append(TimeZone.getDefault().getDisplayName(false,
                    TimeZone.SHORT));
            sb.append(")");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * In module 1 on page 0, the first FacebookFragment found among the attached fragments gets
     * the back press first. If goBack returns true it is consumed. In every other case the exit
     * flow in handleBackPress runs.
     */
    @Override
    public void onBackPressed() {
        if (User.getInstance(this).getCurrentModule() == 1
                && viewPager.getCurrentItem() == 0) {
            FacebookFragment fragment = null;
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if (fragments != null) {
                for (Fragment fg : fragments) {
                    if (fg != null && fg instanceof FacebookFragment) {
                        fragment = (FacebookFragment) fg;
                        break;
                    }
                }
            }
            if (fragment != null && fragment.goBack()) {
                return;
            }
            handleBackPress();
        } else {
            handleBackPress();
        }
    }

    /**
     * The exit dialog is shown only when the exit ad is loaded. Its exit button and the back key
     * both lead to exitOrMinimize, and the back key dismisses the dialog first. Other keys return
     * false and go to the dialog as usual.
     */
    private void handleBackPress() {
        if (ExitAdLoader.getInstance().isLoaded()) {
            ExitDialog dialog = new ExitDialog(this,
                    new ExitDialog.OnExitListener() {
                        @Override
                        public void onExit() {
                            exitOrMinimize();
                        }
                    });
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog.dismiss();
                        exitOrMinimize();
                        return true;
                    }
                    return false;
                }
            });
            dialog.show();
        } else {
            exitOrMinimize();
        }
    }

    /**
     * The first exit clears the new-user flag. With a float window enabled, the task only moves to
     * the back and downloads and services keep running. Otherwise the app is torn down.
     */
    private void exitOrMinimize() {
        if (User.getInstance(this).isNewUser()) {
            User.getInstance(this).setNewUser(false);
            User.getInstance(this).save(this);
        }

        if (DownloadTaskFactory.isFloatWindowEnabled()) { // 展示浮框 按物理键回到桌面
            moveTaskToBack(true);
        } else { // 非浮框展示时退出
            exitApp();
        }
    }

    /**
     * Clears isMainShown so the next launch may build the guide page again. It releases the
     * session and PackageConfig data, unbinds the FileDownloader service, and destroys the
     * full-screen ad, all before finishing.
     */
    private void exitApp() {
        MainActivity.isMainShown = false;
        PackageConfig.clear();
        SessionManager.getInstance().release();
        FileDownloader.getImpl().unBindService();

        FullScreenAdLoader.getInstance().destroy();
        FullScreenAdLoader.getInstance().clear(MainActivity.this);

        finish();
    }

    /**
     * 切换广告类型的测试对话框
     */
    private void showAdTypeDialog() {
        AlertDialogBuilder builder = new AlertDialogBuilder(this);
        builder.setTitle("切换广告类型测试");
        builder.setItems(new String[]{"卡片", "全屏"},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {
                            case 0:
                                showBigCardAdDialog();
                                break;
                            case 1:
                                showFullScreenAdDialog();
                                break;
                            default:
                                break;
                        }
                        dialog.dismiss();
                    }
                });

        builder.show();
    }

    /**
     * 切换卡片广告的测试对话框
     */
    private void showBigCardAdDialog() {
        AlertDialogBuilder builder = new AlertDialogBuilder(this);
        builder.setTitle("切换卡片测试");
        builder.setItems(new String[]{"所有广告", "Admob Advance", "VK", "Self"},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        String adType = "";
                        switch (which) {
                            case 0:
                                adType = "";
                                break;
                            case 1:
                                adType = "[\"a-n-h\",\"a-n-r\"]";
                                break;
                            case 2:
                                adType = "[\"vk\"]";
                                break;
                            case 3:
                                adType = "[\"s\"]";
                                break;
                            default:
                                break;
                        }
                        User.getInstance(MainActivity.this).setBigCard(adType);
                        User.getInstance(MainActivity.this).save(MainActivity.this);
                        refreshAdInfoText();
                        ToastHelper.show(
                                MainActivity.this,
                                "广告已切换，请杀死程序以清除缓存，再测试",
                                Toast.LENGTH_LONG);
                        dialog.dismiss();
                    }
                });

        builder.show();
    }

    /**
     * 切换全屏广告的测试对话框
     */
    private void showFullScreenAdDialog() {
        AlertDialogBuilder builder = new AlertDialogBuilder(this);
        builder.setTitle("切换全屏测试");
        builder.setItems(new String[]{"所有广告", "Admob", "VK"},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        String adType = "";
                        switch (which) {
                            case 0:
                                adType = "";
                                break;
                            case 1:
                                adType = "[\"a-i-h\",\"a-i-r\"]";
                                break;
                            case 2:
                                adType = "[\"vk\"]";
                                break;
                            default:
                                break;
                        }
                        User.getInstance(MainActivity.this).setFull(adType);
                        User.getInstance(MainActivity.this).save(MainActivity.this);
                        refreshAdInfoText();
                        ToastHelper.show(
                                MainActivity.this,
                                "广告已切换，请杀死程序以清除缓存，再测试",
                                Toast.LENGTH_LONG);
                        dialog.dismiss();
                    }
                });

        builder.show();
    }

    /**
     * Does nothing unless the debug version label was set up. It writes the version, then one line
     * per non-empty override. For example, with only a card override the text is "<version>\n卡片
     * <override>\n".
     */
    private void refreshAdInfoText() {
        if (versionTextView == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(DownloadManager.getVersionName(this));
        sb.append("\n");
        if (!TextUtils.isEmpty(User.getInstance(this).getBigCard())) {
            sb.append("卡片 ");
            sb.append(User.getInstance(this).getBigCard());
            sb.append("\n");
        }
        if (!TextUtils.isEmpty(User.getInstance(this).getFull())) {
            sb.append("全屏 ");
            sb.append(User.getInstance(this).getFull());
            sb.append("\n");
        }
        versionTextView.setText(sb.toString());
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_main_tab;
    }
}
