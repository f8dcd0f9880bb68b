/*
 * Runs the download screen. The user pastes or types a post link, the page is fetched over HTTP,
 * and it is parsed into the shared htmlVo. The post is then shown as a preview card with a
 * floating menu to save, repost or share its files. htmlVo is the one current post that every
 * click, menu action and event handler reads; setupDownloadMenu creates it during initData, and it
 * is later replaced by parseHtml or rebuilt from a history record. HTTP callbacks and the
 * task-count events post messages to handler, which renders page state and the progress panel,
 * while DownloadStatusEvent moves the progress bar directly after filtering events down to the
 * current post's file paths.
 */
package com.dralavia.videodownloaderforinstagram.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.dralavia.videodownloaderforinstagram.MainActivity;
import com.dralavia.videodownloaderforinstagram.R;
import com.dralavia.videodownloaderforinstagram.activity.ImagePreActivity;
import com.dralavia.videodownloaderforinstagram.activity.MultiPreActivity;
import com.dralavia.videodownloaderforinstagram.base.BaseFragment;
import com.dralavia.videodownloaderforinstagram.common.EdittextPaste;
import com.dralavia.videodownloaderforinstagram.myview.DownloadMenuView;
import com.dralavia.videodownloaderforinstagram.service.FloatWindowService;
import com.dralavia.videodownloaderforinstagram.service.ServiceLauncher;
import com.dralavia.videodownloaderforinstagram.vo.FileInfo;
import com.dralavia.videodownloaderforinstagram.vo.HistoryVo;
import com.dralavia.videodownloaderforinstagram.vo.HtmlVo;
import com.dralavia.videodownloaderforinstagram.vo.Note;
import com.dralavia.videodownloaderforinstagram.vo.User;

import java.io.File;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.DebugLog;
import unnamed.AdManager;
import unnamed.HistoryDao;
import unnamed.AddDownloadEvent;
import unnamed.SwitchPageEvent;
import unnamed.ClipboardChangedEvent;
import unnamed.DownloadDeletedEvent;
import unnamed.DownloadStatusEvent;
import unnamed.ClearFocusEvent;
import unnamed.FacebookGuideEvent;
import unnamed.CheckUrlEvent;
import unnamed.PageEvent;
import unnamed.HowtoEvent;
import unnamed.RefreshTaskEvent;
import unnamed.PasteEvent;
import unnamed.InitHelper;
import unnamed.Analytics;
import unnamed.HtmlParser;
import unnamed.TraceLog;
import unnamed.DownloadQueue;
import unnamed.PermissionHelper;
import unnamed.FacebookGuide;
import unnamed.PrefsStore;
import unnamed.ToastHelper;
import unnamed.DownloadManager;
import unnamed.DownloadTaskFactory;
import unnamed.HttpClient;
import unnamed.StringResponseCallback;

/**
 * Fragment that is its own click listener for the paste, check, title, preview, copy, cancel,
 * guide and download buttons, dispatching them by view id in onClick.
 */
public class DownloadFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Codes for handler's msg.what; each names one UI update that handleMessage performs, so
     * background callbacks never touch views themselves.
     */
    private final int MSG_PAGE_LOADED = 1;
    private final int MSG_LOAD_FAILED = 2;
    private final int MSG_UNSUPPORTED_URL = 3;
    private final int MSG_IMAGE_SAVED = 4;
    private final int MSG_VIDEO_SAVED = 5;
    private final int MSG_SCROLL_TO_INPUT = 8;
    private final int MSG_NETWORK_ERROR = 10;
    private final int MSG_NOT_FOUND = 11;
    private final int MSG_PROGRESS = 12;
    /**
     * Kinds carried in arg2 of an MSG_PROGRESS message: a task was added for a URL, a task was
     * deleted for a URL, or only the remaining-task count changed.
     */
    private final int PROGRESS_ADD = 1;
    private final int PROGRESS_DONE = 2;
    private final int PROGRESS_UPDATE = 3;

    // type 0: image, 1: video, 8: multiple items
    private HtmlVo htmlVo;
    /**
     * Version code saved at the previous launch, read once in initData; MSG_PAGE_LOADED compares
     * it with the current code so the how-to card, shown after a version change, is hidden when a
     * post is displayed.
     */
    private int lastVersionCode;

    private ScrollView scrollView;
    private EdittextPaste urlEditText;
    private TextView checkUrlText;
    private CardView howtoCard;
    private CardView guideFacebookCard;
    private CardView imageCard;
    private ImageView imageView;
    private RelativeLayout videoLayout;
    private ImageView multiIcon;
    private FloatingActionButton downloadFab;
    private TextView tagText;
    private LinearLayout copyLayout;
    private Button copyAllButton;
    private Button copyHashtagButton;
    private LinearLayout fabItemLayout;
    private DownloadMenuView downloadMenu;
    private RelativeLayout progressLayout;
    private ProgressBar downloadProgressBar;
    private TextView progressText;
    private TextView totalTaskText;
    private TextView savedTipText;
    private LinearLayout adLayout;
    private LinearLayout loadingLayout;

    @Override
    public void findViews() {
        TraceLog.write(getContext(), "download fragment findView");
        // Static flag shared with FloatWindowService; it is set here and in onResume and cleared
        // in onDestroy.
        FloatWindowService.isDownloadPageOpen = true;

        scrollView = (ScrollView) findView(R.id.scroll);
        urlEditText = (EdittextPaste) findView(R.id.url);
        checkUrlText = (TextView) findView(R.id.tv_check_url);
        imageCard = (CardView) findView(R.id.ly_img);
        imageView = (ImageView) findView(R.id.image);
        videoLayout = (RelativeLayout) findView(R.id.ly_video);
        multiIcon = (ImageView) findView(R.id.multi_icon);
        downloadFab = (FloatingActionButton) findView(R.id.fab_download);
        tagText = (TextView) findView(R.id.tag);
        copyLayout = (LinearLayout) findView(R.id.ly_copy);
        copyHashtagButton = (Button) findView(R.id.tv_copy_hashtag);
        copyAllButton = (Button) findView(R.id.tv_copy_all);
        fabItemLayout = (LinearLayout) findView(R.id.ly_fab_item);
        loadingLayout = (LinearLayout) findView(R.id.ly_loading);
        progressLayout = (RelativeLayout) findView(R.id.ly_progress);
        downloadProgressBar = (ProgressBar) findView(R.id.progress_download);
        progressText = (TextView) findView(R.id.tv_progress);
        totalTaskText = (TextView) findView(R.id.tv_total_task);
        adLayout = (LinearLayout) findView(R.id.ly_ad);
        // The guide card is inflated only for users still flagged for it who are not new users;
        // clicking the card clears the flag for good.
        if (User.getInstance(getContext()).isGuideFacebook() && !User.getInstance(getContext()).isNewUser()) {
            showGuideFacebook();
        }
        savedTipText = (TextView) findView(R.id.tv_tip_saved);
        // String.replace swaps every occurrence of "download" in the tip for the chosen folder, so
        // a folder of "Movies/Saved" appears wherever that word stood; when no folder is set, the
        // layout's own text stays.
        if (!TextUtils.isEmpty(User.getInstance(getContext()).getDownloadDir())) {
            savedTipText.setText(getString(R.string.tip_file_saved).replace("download", User.getInstance(getContext()).getDownloadDir()));
        }
        findView(R.id.paste).setOnClickListener(this);
        findView(R.id.check).setOnClickListener(this);
        tagText.setOnClickListener(this);
        downloadFab.setOnClickListener(this);
        imageView.setOnClickListener(this);
        videoLayout.setOnClickListener(this);
        copyHashtagButton.setOnClickListener(this);
        copyAllButton.setOnClickListener(this);
        findView(R.id.tv_cancel).setOnClickListener(this);
    }

    @Override
    public void initData() {
        if (!isAdded()) {
            return;
        }
        // EventBus throws when the same subscriber registers twice, so the check keeps a repeated
        // initData call from failing; onDestroy unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        InitHelper.setup(activityRef.get());

        // Must run before anything reads htmlVo, because it creates an empty HtmlVo when none
        // exists and later code reads htmlVo.url with no null check.
        setupDownloadMenu();
        // The label of checkUrlText also decides what the check button does: while it shows
        // how_to_up, onClick posts a HowtoEvent instead of submitting. Empty text sets that label,
        // a supported URL switches it to check_url, and unsupported non-empty text leaves the
        // previous label in place.
        urlEditText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String url = s.toString();
                if (TextUtils.isEmpty(url)) {
                    checkUrlText.setText(getString(R.string.how_to_up));
                } else if (DownloadManager.isSupportedUrl(activityRef.get(), url)) {
                    checkUrlText.setText(getString(R.string.check_url));
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
        // The keyboard's Done action submits the typed text unless it is the literal string
        // "null"; returning true consumes Done even when nothing is submitted, while other actions
        // return false and fall through.
        urlEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String url = urlEditText.getText().toString();
                    if (url != null && !url.equals("null")) {
                        submitUrl(url);
                    }
                    return true;
                }
                return false;
            }
        });

        // The first launch after a version change shows the how-to card and stores the new code
        // instead of reading the clipboard. Example: with 12 saved and 13 current, the card shows
        // and 13 is saved, so the next launch compares 13 with 13 and takes the clipboard branch.
        PrefsStore p = new PrefsStore(activityRef.get());
        lastVersionCode = p.getSavedVersionCode();
        int versionCode = DownloadManager.getVersionCode(activityRef.get());

        if (lastVersionCode != versionCode) {
            showHowto();
            p.saveVersionCode(versionCode);
            Analytics.sendEvent(activityRef.get(), "下载页面", "显示howto卡片", "");
        } else {
            // A supported link on the clipboard that is already in history is restored from its
            // stored record without a network fetch; a link not found there goes through
            // pasteFromClipboard, which fetches the page.
            String clipContent = DownloadManager.getClipboardText(activityRef.get());
            if (!TextUtils.isEmpty(clipContent) && DownloadManager.isSupportedUrl(activityRef.get(), clipContent)) {
                // Only the first matching record is used, and only for types 0, 1 and 8; a record
                // of any other type leaves the screen unchanged.
                List<HistoryVo> list = HistoryDao.getInstance().findByUrl(getContext(), clipContent);
                if (list != null && list.size() != 0) {
                    HistoryVo historyVo = list.get(0);
                    if (historyVo != null) {
                        int type = historyVo.getType();
                        if (type == 0 || type == 1 || type == 8) {
                            htmlVo = new HtmlVo();
                            htmlVo.url = historyVo.getUrl();
                            htmlVo.hashTag = historyVo.getHashTags();
                            htmlVo.resLink = historyVo.getResLink();
                            htmlVo.title = historyVo.getTitle();
                            htmlVo.imageUrl = historyVo.getImgUrl();
                            // Image posts need nothing more. Video posts also carry the video URL,
                            // and multi-item posts take their note list from the FileInfo built
                            // from the record, which later code indexes from note 0.
                            switch (historyVo.getType()) {
                                case 1:
                                    htmlVo.videoUrl = historyVo.getVideoUrl();
                                    break;
                                case 8:
                                    FileInfo fileInfo = DownloadTaskFactory.toFileInfo(getContext(), historyVo);
                                    htmlVo.videoUrl = historyVo.getVideoUrl();
                                    htmlVo.noteArray = fileInfo.noteArray;
                                    break;
                            }
                            // A restored post whose files are not all on disk is queued again, and
                            // the RefreshTaskEvent reaches this fragment's own subscriber, which
                            // refreshes the remaining-task count. Either way the page is rendered
                            // through MSG_PAGE_LOADED.
                            if (!DownloadTaskFactory.isDownloaded(getContext(), historyVo)) {
                                DownloadTaskFactory.startDownload(getContext(), htmlVo);
                                EventBus.getDefault().post(new RefreshTaskEvent());
                            }
                            handler.sendEmptyMessage(MSG_PAGE_LOADED);
                        }
                    }
                } else {
                    pasteFromClipboard();
                    Analytics.sendEvent(activityRef.get(), "下载页面", "打开app第一次检测剪切板", "");
                }
            }
        }
    }

    /**
     * The banner is only requested while the activity reference and the ad container exist; it is
     * called from onResume and when a PageEvent of type 2 arrives.
     */
    private void showAd() {
        if (activityRef != null && activityRef.get() != null && adLayout != null) {
            AdManager.getInstance().showBanner(getActivity(), adLayout);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is raised again on every resume, not only in findViews.
        FloatWindowService.isDownloadPageOpen = true;
        AdManager.getInstance().resume();
        showAd();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dropping focus on pause keeps the input from holding the keyboard while the page is not
        // shown.
        urlEditText.clearFocus();
        AdManager.getInstance().pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees Glide's in-memory cache of preview images and stops event delivery; the
        // registration happened in initData, and the static page flag is cleared.
        Glide.get(getContext()).clearMemory();
        EventBus.getDefault().unregister(this);
        FloatWindowService.isDownloadPageOpen = false;
        TraceLog.write(getContext(), "download fragment onDestroy");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Paste hides the old preview and resets the text colour to black, since
            // MSG_UNSUPPORTED_URL turns it red, before the clipboard content is submitted.
            case R.id.paste:// PASTE
                imageCard.setVisibility(View.GONE);
                urlEditText.setTextColor(getResources().getColor(R.color.black));
                pasteFromClipboard();
                Analytics.sendEvent(activityRef.get(), "下载页面", "粘贴按钮", "");
                DownloadTaskFactory.hideKeyboard(getContext(), urlEditText);
                break;
            case R.id.check:
                DownloadTaskFactory.hideKeyboard(getContext(), urlEditText);
                imageCard.setVisibility(View.GONE);

                // The button's current label chooses the action, as set by the TextWatcher in
                // initData; otherwise the typed text is submitted.
                if (TextUtils.equals(checkUrlText.getText(), getString(R.string.how_to_up))) {
                    EventBus.getDefault().post(new HowtoEvent(0));
                    Analytics.sendEvent(activityRef.get(), "下载页面", "how to按钮", "");
                } else {
                    Editable e = urlEditText.getText();
                    if (e != null && !e.equals("null") && !e.equals("")) {
                        submitUrl(e.toString());
                    }
                    Analytics.sendEvent(activityRef.get(), "下载页面", "checkurl按钮", "");
                }
                break;
            case R.id.tag:
                Analytics.sendEvent(activityRef.get(), "下载页面", "点击标题", "");
                // Tapping the title expands it to 100 lines; MSG_PAGE_LOADED collapses it back to
                // 3.
                if (tagText != null) {
                    tagText.setMaxLines(100);
                }
                break;
            case R.id.image:
            case R.id.ly_video:
                // openPreview runs either at once, when requestPermission returns true, or later
                // from onGranted, so both paths lead to the same preview.
                if (PermissionHelper.requestPermission(activityRef.get(), new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        openPreview();
                    }
                })) {
                    openPreview();
                }
                break;
            case R.id.tv_copy_hashtag:
                // The copy actions read fields of htmlVo, so they rely on a loaded post. The
                // hashtag text is built from the URL, title and hashtag string, while copy-all
                // copies the title alone.
                DownloadManager.copyToClipboard(getActivity(), "hashtags", DownloadTaskFactory.getHashtags(getContext(), htmlVo.url, htmlVo.title, htmlVo.hashTag));
                if (isAdded()) {
                    ToastHelper.show(activityRef.get(), getString(R.string.toast_has_copy_hashtags), Toast.LENGTH_SHORT);

                }
                Analytics.sendEvent(activityRef.get(), "下载页面", "copyHashtag按钮", "");
                break;
            case R.id.tv_copy_all:
                DownloadManager.copyToClipboard(getActivity(), "content", htmlVo.title);
                if (isAdded()) {
                    ToastHelper.show(activityRef.get(), getString(R.string.toast_has_copy_content), Toast.LENGTH_SHORT);
                }
                Analytics.sendEvent(activityRef.get(), "下载页面", "copyall按钮", "");
                break;
            case R.id.tv_cancel:
                // cancel download tasks
                FileDownloader.getImpl().pauseAll();
                progressLayout.setVisibility(View.GONE);
                Analytics.sendEvent(activityRef.get(), "下载页面", "点击取消下载", "");
                break;
            case R.id.guide_facebook_layout:
                Analytics.sendEvent(activityRef.get(), "下载页面", "点击Facebook function 按钮", "");

                DownloadManager.openLink(getContext(), FacebookGuide.getLink(getContext()));

                // The guide flag is cleared and saved only while it is still set; the
                // FacebookGuideEvent then reaches this fragment's subscriber, which hides the
                // card.
                if (User.getInstance(getContext()).isGuideFacebook()) {
                    User.getInstance(getContext()).setGuideFacebook(false);
                    User.getInstance(getContext()).save(getContext());
                    EventBus.getDefault().post(new FacebookGuideEvent());
                }
                break;
            case R.id.fab_download:
                Analytics.sendEvent(activityRef.get(), "下载页面", "点击分享按钮", "");
                // Same pattern as the preview: the menu toggles at once when requestPermission
                // returns true, otherwise from onGranted.
                if (PermissionHelper.requestPermission(activityRef.get(), new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        if (downloadMenu != null) {
                            downloadMenu.toggle();
                        }
                    }
                })) {
                    if (downloadMenu != null) {
                        downloadMenu.toggle();
                    }
                }
                break;
        }

    }

    /**
     * Records the post in history if it is absent, then opens the saved file when it exists or
     * queues the download when it does not. Type 0 opens ImagePreActivity, type 1 hands the video
     * to DownloadManager.openVideo, and type 8 opens MultiPreActivity only when every item is on
     * disk. Any other type does nothing beyond the history entry.
     */
    private void openPreview() {
        if (!HistoryDao.getInstance().contains(activityRef.get(), htmlVo.url)) {
            HistoryDao.getInstance().add(activityRef.get(), htmlVo);
        }
        switch (htmlVo.getType()) {
            case 0:
                File file = new File(htmlVo.getImagePath(activityRef.get()));
                if (file.exists()) {
                    Intent intent = new Intent(activityRef.get(), ImagePreActivity.class);
                    intent.putExtra("fileInfo", DownloadTaskFactory.toFileInfo(getActivity(), toHistoryVo(htmlVo)));
                    activityRef.get().startActivity(intent);
                } else {
                    DownloadTaskFactory.startDownload(getContext(), htmlVo);
                }
                break;
            case 1:
                file = new File(htmlVo.getVideoPath(activityRef.get()));
                if (file.exists()) {
                    DownloadManager.openVideo(activityRef.get(), DownloadTaskFactory.toFileInfo(getActivity(), toHistoryVo(htmlVo)));
                } else {
                    DownloadTaskFactory.startDownload(getContext(), htmlVo);
                }
                break;
            case 8:
                if (isAllDownloaded()) {
                    Intent intent = new Intent(activityRef.get(), MultiPreActivity.class);
                    intent.putExtra("fileInfo", DownloadTaskFactory.toFileInfo(getActivity(), toHistoryVo(htmlVo)));
                    startActivity(intent);
                } else {
                    DownloadTaskFactory.startDownload(getContext(), htmlVo);
                }
                break;
        }
    }

    /**
     * Reads the clipboard, shows its text in the input and submits it; a detached fragment returns
     * at once. Any exception from reading or submitting is reported to Analytics and swallowed, so
     * a failed paste leaves the screen as it was.
     */
    private void pasteFromClipboard() {
        if (!isAdded()) {
            return;
        }
        try {
            String url = DownloadManager.getClipboardText(getActivity());
            if (url != null && !url.equals("null")) {
                urlEditText.setText(url);
                urlEditText.setTextColor(getResources().getColor(R.color.black));
                submitUrl(url);
            }
        } catch (Exception e) {
            Analytics.reportError(activityRef.get(), "tools-getStringFromClipboard", e, false);
            e.printStackTrace();
        }

    }

    /**
     * Shared by the Done key, the check button, pasteFromClipboard and CheckUrlEvent. htmlVo.url
     * is written before the URL is validated, so an unsupported link also becomes the current URL,
     * and the same link arriving again through ClipboardChangedEvent or CheckUrlEvent is then
     * ignored.
     */
    private synchronized void submitUrl(String url) {
        if (!isAdded()) {
            return;
        }
        hideHowto();

        imageCard.setVisibility(View.GONE);
        htmlVo.url = url;
        // The soft keyboard is hidden through the input's window token whatever the outcome of the
        // check below.
        InputMethodManager inputMethodManager = (InputMethodManager) activityRef.get().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(urlEditText.getWindowToken(), 0);
        if (DownloadManager.isSupportedUrl(activityRef.get(), url)) {
            try {
                // setText fires the TextWatcher again, so the label follows the submitted URL; an
                // exception here is only logged, so the fetch still runs.
                urlEditText.setText(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
            fetchPage(url);
        } else {
            Analytics.sendEvent(activityRef.get(), "下载页面", "用户提供的URL格式不正确:" + url, "");
            handler.sendEmptyMessage(MSG_UNSUPPORTED_URL);
        }
    }

    /**
     * Skips the network for a URL already in history: it shows a toast, posts SwitchPageEvent(1)
     * and returns. Otherwise it may start the floating-window service, shows the loading layout
     * and issues an HTTP GET whose outcome is routed to handler messages.
     */
    private void fetchPage(final String url) {
        if (HistoryDao.getInstance().contains(getContext(), url)) {
            ToastHelper.show(getContext(), getString(R.string.lib_have_download), Toast.LENGTH_SHORT);
            EventBus.getDefault().post(new SwitchPageEvent(1));
            return;
        }
        // The service starts only when the float-window feature is on, the ad-debug switch is off
        // and the overlay permission is held; a failed start is logged and the fetch continues.
        if (DownloadTaskFactory.isFloatWindowEnabled() && !MainActivity.isAdDebugEnabled && PermissionHelper.hasFloatPermission(activityRef.get())) {
            try {
                new ServiceLauncher().start(activityRef.get());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        showLoading();
        HttpClient.get().url(url).build().execute(new StringResponseCallback() {

            @Override
            public String parseResponse(Response response, int id) {
                if (response == null) {
                    return "";
                }
                if (response.code() == 200) {
                    return super.parseResponse(response, id);
                } else {
                    return "" + response.code();
                }
            }

            @Override
            public void onError(Call call, Exception e, int i) {
                if (!isAdded()) {
                    Analytics.sendSimpleEvent(activityRef.get(), "下载页面-okhttp", "获取页面数据失败-onFailure");
                    return;
                }
                handler.sendEmptyMessage(MSG_LOAD_FAILED);
                Analytics.sendSimpleEvent(activityRef.get(), "下载页面-okhttp", "获取页面数据失败-onFailure");
                if (e != null && e.getMessage() != null && e.getMessage().contains("404")) {
                    handler.sendEmptyMessage(MSG_NOT_FOUND);
                    Analytics.sendEvent(activityRef.get(), "下载页面-okhttp", "404 主题已经不存在", "");
                } else {
                    handler.sendEmptyMessage(MSG_NETWORK_ERROR);
                }
            }

            @Override
            public void onResponse(String response, int i) {
                // After the fragment is detached, the result is only logged and no view work is
                // scheduled.
                if (!isAdded()) {
                    Analytics.sendSimpleEvent(activityRef.get(), "下载页面-okhttp", "获取页面数据成功-onFailure");
                    return;
                }
                boolean isSuccessLoad = true;
                // A length over 3 separates a page body from the strings parseResponse makes for
                // other outcomes: "404" has length 3 and "" has 0, so both fall to the else
                // branch. There "404" gives the not-found toast, while "" or a code such as "500"
                // gives the network-error snackbar. A body of 3 characters or fewer takes the same
                // branch.
                if (response != null && response.length() > 3) {
                    Analytics.sendEvent(activityRef.get(), "下载页面-okhttp", "获取页面数据成功", "");
                    Analytics.sendEvent(activityRef.get(), "下载页面-okhttp", "下载任务添加完毕，开始解析网页数据", "");
                    // parseHtml replaces htmlVo before MSG_PAGE_LOADED renders it; a page without
                    // a preview image sends MSG_LOAD_FAILED instead.
                    isSuccessLoad = parseHtml(url, response);
                    Analytics.sendEvent(activityRef.get(), "下载页面-okhttp", "网页数据解析完毕", "");

                    if (isSuccessLoad) {
                        handler.sendEmptyMessage(MSG_PAGE_LOADED);
                        Analytics.sendEvent(activityRef.get(), "下载页面-okhttp", "解析数据成功", "");
                    } else {
                        handler.sendEmptyMessage(MSG_LOAD_FAILED);
                        Analytics.sendEvent(activityRef.get(), "下载页面-okhttp", "解析数据失败", "");
                    }
                } else {
                    handler.sendEmptyMessage(MSG_LOAD_FAILED);
                    if (TextUtils.equals(response, "404")) {
                        handler.sendEmptyMessage(MSG_NOT_FOUND);
                        Analytics.sendEvent(activityRef.get(), "下载页面-okhttp", "404 主题已经不存在", "");
                    } else {
                        handler.sendEmptyMessage(MSG_NETWORK_ERROR);
                        Analytics.sendSimpleEvent(activityRef.get(), "下载页面-okhttp", "获取页面数据失败");
                    }
                }
            }
        });
    }

    /**
     * Replaces htmlVo with the parser's result; when there is none, htmlVo stays a new empty
     * HtmlVo, since the later handlers read htmlVo.url. Success requires a non-null result with a
     * non-empty imageUrl, so a page without a preview image counts as a failed load.
     */
    private synchronized boolean parseHtml(String baseUrl, String html) {
        if (!isAdded()) {
            return false;
        }
        HtmlParser parser = new HtmlParser(activityRef.get(), baseUrl, html);

        htmlVo = new HtmlVo();
        HtmlVo parsed = parser.parse();
        if (parsed != null) {
            htmlVo = parsed;
        }

        return !TextUtils.isEmpty(htmlVo.imageUrl);
    }

    /**
     * Builds the floating download menu from htmlVo; MSG_PAGE_LOADED calls it again so the items
     * match each newly loaded post. isVideo is 1 for a video post and for a multi-item post whose
     * first note is a video, else 0, so type 8 needs a non-empty noteArray. removeAllViews drops
     * the previous menu's items so they do not pile up.
     */
    private void setupDownloadMenu() {
        if (!isAdded()) {
            return;
        }
        if (htmlVo == null) {
            htmlVo = new HtmlVo();
        }
        int isVideo = 0;
        switch (htmlVo.getType()) {
            case 1:
                isVideo = 1;
                break;
            case 8:
                isVideo = htmlVo.noteArray.get(0).isVideo() ? 1 : 0;
                break;
        }

        fabItemLayout.removeAllViews();
        // Each action first adds the post to history, then either reports an existing file or
        // queues a download; the listener ends by toggling the menu closed.
        downloadMenu = new DownloadMenuView(activityRef.get(), fabItemLayout, isVideo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isAdded()) {
                    return;
                }
                switch (v.getId()) {
                    // For type 1 only the cover image is fetched, through startImageDownload; for
                    // type 8 only the first note's image decides the saved toast.
                    case R.id.download_img:
                        Analytics.sendEvent(activityRef.get(), "下载页面", "点击下载图片按钮", "");
                        if (!HistoryDao.getInstance().contains(activityRef.get(), htmlVo.url)) {
                            HistoryDao.getInstance().add(activityRef.get(), htmlVo);
                        }
                        switch (htmlVo.getType()) {
                            case 0:
                                File file = new File(htmlVo.getImagePath(activityRef.get()));
                                if (file.exists()) {
                                    handler.sendEmptyMessage(MSG_IMAGE_SAVED);
                                    Analytics.sendEvent(activityRef.get(), "下载页面", "下载图片成功（图片已存在）", "");
                                } else {
                                    DownloadTaskFactory.startDownload(getContext(), htmlVo);
                                }
                                break;
                            case 1:
                                File file1 = new File(htmlVo.getImagePath(activityRef.get()));
                                if (file1.exists()) {
                                    handler.sendEmptyMessage(MSG_IMAGE_SAVED);
                                    Analytics.sendEvent(activityRef.get(), "下载页面", "下载图片成功（图片已存在）", "");
                                } else {
                                    DownloadTaskFactory.startImageDownload(getContext(), htmlVo, true);
                                }
                                break;
                            case 8:
                                boolean isAllSaved = true;
                                Note note = htmlVo.noteArray.get(0);
                                File imageFile = new File(note.getImagePath(activityRef.get()));
                                if (imageFile.exists()) {
                                    handler.sendEmptyMessage(MSG_IMAGE_SAVED);
                                    Analytics.sendEvent(activityRef.get(), "下载页面", "下载图片成功（图片已存在）", "");
                                } else {
                                    isAllSaved = false;
                                    DownloadTaskFactory.startImageDownload(getContext(), htmlVo, true);
                                }
                                // The whole post is queued whenever any item's file is missing.
                                if (!isAllSaved || !isAllDownloaded()) {
                                    DownloadTaskFactory.startDownload(getContext(), htmlVo);
                                }
                                break;
                        }
                        break;
                    // When the file exists, repost receives its absolute path, a flag that is true
                    // for video, and the title; a missing file queues the whole post instead. For
                    // type 8 the first note chooses between its video and image.
                    case R.id.download_repost:

                        Analytics.sendEvent(activityRef.get(), "下载页面", "点击repost按钮", "");

                        if (!HistoryDao.getInstance().contains(activityRef.get(), htmlVo.url)) {
                            HistoryDao.getInstance().add(activityRef.get(), htmlVo);
                        }
                        switch (htmlVo.getType()) {
                            case 0:
                                File file = new File(htmlVo.getImagePath(activityRef.get()));
                                if (file.exists()) {
                                    DownloadManager.repost(activityRef.get(), file.getAbsolutePath(), false, htmlVo.title);

                                } else {
                                    DownloadTaskFactory.startDownload(getContext(), htmlVo);
                                }
                                break;
                            case 1:
                                File videoFile = new File(htmlVo.getVideoPath(activityRef.get()));
                                if (videoFile.exists()) {
                                    DownloadManager.repost(activityRef.get(), videoFile.getAbsolutePath(), true, htmlVo.title);
                                } else {
                                    DownloadTaskFactory.startDownload(getContext(), htmlVo);
                                }
                                break;
                            case 8:
                                Note note = htmlVo.noteArray.get(0);
                                if (note.isVideo()) {
                                    File videoFile1 = new File(note.getVideoPath(activityRef.get()));
                                    if (videoFile1.exists()) {
                                        DownloadManager.repost(activityRef.get(), videoFile1.getAbsolutePath(), true, htmlVo.title);
                                    } else {
                                        DownloadTaskFactory.startDownload(getContext(), htmlVo);
                                    }
                                } else {
                                    File file1 = new File(note.getImagePath(activityRef.get()));
                                    if (file1.exists()) {
                                        DownloadManager.repost(activityRef.get(), file1.getAbsolutePath(), false, htmlVo.title);
                                    } else {
                                        DownloadTaskFactory.startDownload(getContext(), htmlVo);
                                    }
                                }
                                break;
                        }
                        break;
                    // Share needs the single file for types 0 and 1 and every item for type 8;
                    // until then the tap queues the download instead.
                    case R.id.download_share:
                        Analytics.sendEvent(activityRef.get(), "下载页面", "点击share按钮", "");

                        if (!HistoryDao.getInstance().contains(activityRef.get(), htmlVo.url)) {
                            HistoryDao.getInstance().add(activityRef.get(), htmlVo);
                        }
                        switch (htmlVo.getType()) {
                            case 0:
                                File file = new File(htmlVo.getImagePath(activityRef.get()));
                                if (file.exists()) {
                                    DownloadManager.share(getContext(), DownloadTaskFactory.toFileInfo(getActivity(), toHistoryVo(htmlVo)));
                                } else {
                                    DownloadTaskFactory.startDownload(getContext(), htmlVo);
                                }
                                break;
                            case 1:
                                file = new File(htmlVo.getVideoPath(activityRef.get()));
                                if (file.exists()) {
                                    DownloadManager.share(getContext(), DownloadTaskFactory.toFileInfo(getActivity(), toHistoryVo(htmlVo)));
                                } else {
                                    DownloadTaskFactory.startDownload(getContext(), htmlVo);
                                }
                                break;
                            case 8:
                                if (isAllDownloaded()) {
                                    DownloadManager.share(getContext(), DownloadTaskFactory.toFileInfo(getActivity(), toHistoryVo(htmlVo)));
                                } else {
                                    DownloadTaskFactory.startDownload(getContext(), htmlVo);
                                }
                                break;
                        }
                        break;

                    // Acts only for types 1 and 8; for an image post the tap just adds the history
                    // entry and closes the menu. For type 8 the first note's video decides the
                    // saved toast, and the post is queued whenever anything is missing.
                    case R.id.download_video:
                        Analytics.sendEvent(activityRef.get(), "下载页面", "下载视频按钮", "");
                        if (!HistoryDao.getInstance().contains(activityRef.get(), htmlVo.url)) {
                            HistoryDao.getInstance().add(activityRef.get(), htmlVo);
                        }
                        switch (htmlVo.getType()) {
                            case 1:
                                File file = new File(htmlVo.getVideoPath(activityRef.get()));
                                if (file.exists()) {
                                    handler.sendEmptyMessage(MSG_VIDEO_SAVED);
                                    Analytics.sendEvent(activityRef.get(), "下载页面", "下载视频成功（视频已存在）", "");
                                } else {
                                    DownloadTaskFactory.startDownload(getContext(), htmlVo);
                                }
                                break;
                            case 8:
                                boolean isAllSaved = true;
                                Note note = htmlVo.noteArray.get(0);
                                File videoFile = new File(note.getVideoPath(activityRef.get()));
                                if (videoFile.exists()) {
                                    handler.sendEmptyMessage(MSG_VIDEO_SAVED);
                                    Analytics.sendEvent(activityRef.get(), "下载页面", "下载视频成功（视频已存在）", "");
                                } else {
                                    isAllSaved = false;
                                    DownloadTaskFactory.startDownload(getContext(), htmlVo);
                                }
                                if (!isAllSaved || !isAllDownloaded()) {
                                    DownloadTaskFactory.startDownload(getContext(), htmlVo);
                                }
                                break;
                        }
                        break;
                }
                // Runs for every item, so any tap on the menu also closes it.
                downloadMenu.toggle();
            }
        });
    }

    /**
     * Converts the current post into the HistoryVo form that toFileInfo takes for preview and
     * share; it copies the URL fields, title, hashtags, resource link and type, but no note list.
     */
    private HistoryVo toHistoryVo(HtmlVo htmlVo) {
        HistoryVo historyVo = new HistoryVo();
        historyVo.setUrl(htmlVo.url);
        historyVo.setImgUrl(htmlVo.imageUrl);
        historyVo.setVideoUrl(htmlVo.videoUrl);
        historyVo.setTitle(htmlVo.title);
        historyVo.setHashTags(htmlVo.hashTag);
        historyVo.setResLink(htmlVo.resLink);
        historyVo.setType(htmlVo.getType());

        return historyVo;
    }

    /**
     * Schedules the scroll only while the preview card is visible; 500 ms later
     * MSG_SCROLL_TO_INPUT clears the input's focus and scrolls to 146 dp.
     */
    private void scheduleScrollToInput() {
        if (imageCard != null && imageCard.getVisibility() == View.VISIBLE && handler != null) {
            handler.sendEmptyMessageDelayed(MSG_SCROLL_TO_INPUT, 500);
        }
    }

    /**
     * Shown by fetchPage. The failure paths hide it through MSG_LOAD_FAILED, which is sent ahead
     * of MSG_NOT_FOUND and MSG_NETWORK_ERROR, since those two do not hide it.
     */
    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        if (!isAdded()) {
            return;
        }
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * The first call inflates the ViewStub and keeps the card; later calls only make it visible.
     * The two guide images are loaded through Glide on every call, each guarded in case its view
     * is absent.
     */
    private void showHowto() {
        if (howtoCard == null) {
            DownloadTaskFactory.inflateStub(getView(), R.id.ly_howto_stub, R.id.ly_howto);
            howtoCard = (CardView) findView(R.id.ly_howto);
        } else {
            howtoCard.setVisibility(View.VISIBLE);
        }
        ImageView iv1 = (ImageView) findView(R.id.iv_howto1_1);
        ImageView iv2 = (ImageView) findView(R.id.iv_howto2);
        if (iv1 != null) {
            Glide.with(getContext()).load(R.drawable.howto1).into(iv1);
        }
        if (iv2 != null) {
            Glide.with(getContext()).load(R.drawable.howto2_2).into(iv2);
        }
    }

    /**
     * Before the card has been inflated, hiding goes through hideStub on the stub ids; after that
     * the kept card is set to GONE.
     */
    private void hideHowto() {
        if (howtoCard == null) {
            DownloadTaskFactory.hideStub(getView(), R.id.ly_howto_stub, R.id.ly_howto);
        } else {
            howtoCard.setVisibility(View.GONE);
        }
    }

    /**
     * Same lazy-stub pattern as the how-to card; the listener is this fragment, so a tap lands in
     * the guide_facebook_layout case of onClick.
     */
    private void showGuideFacebook() {
        if (guideFacebookCard == null) {
            DownloadTaskFactory.inflateStub(getView(), R.id.guide_facebook_stub, R.id.guide_facebook_layout);
            guideFacebookCard = (CardView) findView(R.id.guide_facebook_layout);
        } else {
            guideFacebookCard.setVisibility(View.VISIBLE);
        }
        if (guideFacebookCard != null) {
            guideFacebookCard.setOnClickListener(this);
        }
    }

    private void hideGuideFacebook() {
        if (guideFacebookCard == null) {
            DownloadTaskFactory.hideStub(getView(), R.id.guide_facebook_stub, R.id.guide_facebook_layout);
        } else {
            guideFacebookCard.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ClipboardChangedEvent event) {
        // Clipboard changes re-run the paste unless the text equals the current post URL, so
        // copying the link already on screen starts no second fetch.
        if (!TextUtils.equals(event.text, htmlVo.url)) {
            pasteFromClipboard();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(HowtoEvent event) {
        // Only type 0 is handled here: the preview is hidden and the how-to shown, then after 1000
        // ms the view scrolls to 180 dp when the saved-folder tip is visible, or to 130 dp
        // otherwise.
        if (event.type != 0) {
            return;
        }
        if (handler != null) {
            imageCard.setVisibility(View.GONE);
            showHowto();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (savedTipText.getVisibility() == View.VISIBLE) {
                        scrollView.smoothScrollTo(0, DownloadManager.dpToPx(activityRef.get(), 180.0f));
                    } else {
                        scrollView.smoothScrollTo(0, DownloadManager.dpToPx(activityRef.get(), 130.0f));
                    }
                }
            }, 1000);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PasteEvent event) {
        pasteFromClipboard();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CheckUrlEvent event) {
        // Same duplicate guard as for clipboard changes: a URL equal to the current post is not
        // submitted again.
        if (!TextUtils.equals(event.url, htmlVo.url)) {
            submitUrl(event.url);
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AddDownloadEvent event) {
        if (activityRef == null || activityRef.get() == null || totalTaskText == null || progressLayout == null || event.history == null) {
            return;
        }
        FileInfo fileInfo = DownloadTaskFactory.toFileInfo(getContext(), event.history);
        // The status is looked up for this file's link and path. For toLaunchPool and
        // toFileDownloadService no PROGRESS_ADD message is sent.
        byte status = FileDownloader.getImpl().getStatus(fileInfo.getDownloadLink(), fileInfo.getFilePath());
        DebugLog.log("add download event", "url = " + event.history.getUrl(), "status = " + status);
        if (status != FileDownloadStatus.toFileDownloadService && status != FileDownloadStatus.toLaunchPool) {
            sendProgressMessage(PROGRESS_ADD, event.history.getUrl());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RefreshTaskEvent event) {
        // Refreshes only the remaining-task count; the guards skip it before the views are bound
        // or after the activity is gone.
        if (activityRef == null || activityRef.get() == null || totalTaskText == null || progressLayout == null) {
            return;
        }
        sendProgressMessage(PROGRESS_UPDATE, "");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DownloadDeletedEvent event) {
        if (activityRef == null || activityRef.get() == null || totalTaskText == null || progressLayout == null) {
            return;
        }
        // The deleted task's URL travels in obj; when it matches the current post, the handler
        // hides the panel and resets the button to the download icon.
        sendProgressMessage(PROGRESS_DONE, event.url);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DownloadStatusEvent event) {
        // event.path is a local file path, compared below with the post's paths. For type 8 any
        // note's video or image path matches, type 1 needs the video path and type 0 the image
        // path; any other type passes with no path check.
        final String url = event.path;
        if (TextUtils.isEmpty(url) || htmlVo == null || activityRef == null || activityRef.get() == null || progressLayout == null) {
            return;
        }

        boolean isDownload = false;
        // Sent before the post filter, so the remaining-task count refreshes when any file is
        // completed, not only files of this post.
        if (event.status == FileDownloadStatus.completed) {
            sendProgressMessage(PROGRESS_UPDATE, "");
        }


        int type = htmlVo.getType();
        if (type == 8) {
            for (Note note : htmlVo.noteArray) {
                if (note.isVideo()) {
                    if (url.equals(note.getVideoPath(activityRef.get()))) {
                        isDownload = true;
                        break;
                    }
                } else {
                    if (url.equals(note.getImagePath(activityRef.get()))) {
                        isDownload = true;
                        break;
                    }
                }
            }
            if (!isDownload) {
                return;
            }
        } else {
            switch (type) {
                case 1:
                    if (!url.equals(htmlVo.getVideoPath(activityRef.get()))) {
                        return;
                    }
                    break;
                case 0:
                    if (!url.equals(htmlVo.getImagePath(activityRef.get()))) {
                        return;
                    }
                    break;
            }
        }
        // Start-like states initialise the panel only when it is hidden, so a retry during a
        // running download does not reset the bar; they also schedule the scroll to the preview.
        switch (event.status) {
            case FileDownloadStatus.pending:
            case FileDownloadStatus.connected:
            case FileDownloadStatus.retry:
            case FileDownloadStatus.started:
                // show the progress bar only when it is hidden
                if (progressLayout.getVisibility() != View.GONE && progressLayout.getVisibility() != View.INVISIBLE) {
                    break;
                }
                progressLayout.setVisibility(View.VISIBLE);
                // Example: 512000 of 2048000 bytes gives 512000 * 100.0 / 2048000 = 25.0, shown as
                // 25%; an unknown total or no bytes yet stays at 0. The 100.0 makes the arithmetic
                // floating point, so soFarBytes * 100 cannot overflow an int.
                int p = 0;
                if (event.totalBytes > 0 && event.soFarBytes > 0) {
                    p = (int) (event.soFarBytes * 100.0 / event.totalBytes);
                }
                downloadProgressBar.setProgress(p);
                progressText.setText(p + "%");
                // scroll to load progress
                scheduleScrollToInput();
                break;
            // Progress events reopen a hidden panel; for types 0 and 1 the bar follows the event
            // directly, because the path filter above already matched the single file.
            case FileDownloadStatus.progress:
            case FileDownloadStatus.blockComplete:
                int progress = 0;
                if (event.totalBytes > 0 && event.soFarBytes > 0) {
                    progress = (int) (event.soFarBytes * 100.0 / event.totalBytes);
                }
                if (progressLayout.getVisibility() == View.GONE || progressLayout.getVisibility() == View.INVISIBLE) {
                    progressLayout.setVisibility(View.VISIBLE);
                }
                switch (htmlVo.getType()) {
                    case 0:
                    case 1:
                        downloadProgressBar.setProgress(progress);
                        progressText.setText(progress + "%");
                        break;
                    case 8:
                        // the first file not yet on disk is the one being downloaded
                        String path = "";
                        for (Note note : htmlVo.noteArray) {
                            if (note.isVideo()) {
                                path = note.getVideoPath(getContext());
                            } else {
                                path = note.getImagePath(getContext());
                            }
                            if (!new File(path).exists()) {
                                break;
                            }
                        }
                        // When every file already exists, the loop ends on the last note's path.
                        // Example: notes A on disk, B missing, then C: path stops at B, so only
                        // B's events move the bar.
                        if (path.equals(event.path)) {
                            downloadProgressBar.setProgress(progress);
                            progressText.setText(progress + "%");
                        }
                        break;
                }
                break;
            case FileDownloadStatus.paused:
            case FileDownloadStatus.error:
            case FileDownloadStatus.INVALID_STATUS:
            case FileDownloadStatus.toLaunchPool:
            case FileDownloadStatus.toFileDownloadService:
                // Any stopped, failed or requeued state hides the panel; a later start event shows
                // it again.
                progressLayout.setVisibility(View.GONE);
                break;
            case FileDownloadStatus.completed:
                // On completion, types 0 and 1 switch the button to the share icon, show the saved
                // toast and put the local file in the preview. A video post uses its saved cover
                // image when it exists, otherwise it passes Glide the video path.
                switch (htmlVo.getType()) {
                    case 0:
                        progressLayout.setVisibility(View.GONE);
                        downloadFab.setImageResource(R.drawable.ic_share_white_24dp);
                        handler.sendEmptyMessage(MSG_IMAGE_SAVED);
                        Glide.with(getContext()).load(htmlVo.getImagePath(activityRef.get())).into(imageView);
                        scheduleScrollToInput();
                        break;
                    case 1:
                        progressLayout.setVisibility(View.GONE);
                        downloadFab.setImageResource(R.drawable.ic_share_white_24dp);
                        handler.sendEmptyMessage(MSG_VIDEO_SAVED);
                        File file = new File(htmlVo.getImagePath(activityRef.get()));
                        if (file.exists()) {
                            Glide.with(getContext()).load(file).into(imageView);
                        } else {
                            Glide.with(getContext()).load(htmlVo.getVideoPath(activityRef.get())).into(imageView);
                        }
                        scheduleScrollToInput();
                        break;
                    case 8:
                        File imageFile = new File(htmlVo.getImagePath(activityRef.get()));
                        if (imageFile.exists()) {
                            Glide.with(getContext()).load(imageFile).into(imageView);
                        } else {
                            Glide.with(getContext()).load(htmlVo.imageUrl).into(imageView);
                        }
                        // For type 8 the panel is hidden and the share icon set only when every
                        // note's file exists. The two flags mark which kinds the loop saw and are
                        // read only when it finished without a break, so they tell whether the
                        // post holds any video or image; two images and one video give both
                        // toasts.
                        isDownload = true;
                        boolean isImageDownloaded = false;
                        boolean isVideoDownloaded = false;
                        for (Note note : htmlVo.noteArray) {
                            File file1;
                            if (note.isVideo()) {
                                file1 = new File(note.getVideoPath(activityRef.get()));
                                isVideoDownloaded = true;
                            } else {
                                file1 = new File(note.getImagePath(activityRef.get()));
                                isImageDownloaded = true;
                            }
                            if (!file1.exists()) {
                                isDownload = false;
                                break;
                            }
                        }
                        if (isDownload) {
                            progressLayout.setVisibility(View.GONE);
                            downloadFab.setImageResource(R.drawable.ic_share_white_24dp);
                            if (isVideoDownloaded) {
                                handler.sendEmptyMessage(MSG_VIDEO_SAVED);
                            }
                            if (isImageDownloaded) {
                                handler.sendEmptyMessage(MSG_IMAGE_SAVED);
                            }
                            scheduleScrollToInput();
                        }
                        break;
                }
                break;

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PageEvent event) {
        // Type 2 page events redisplay the banner and scroll to the preview card when one is
        // shown.
        if (event.type == 2) {
            showAd();
            scheduleScrollToInput();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ClearFocusEvent event) {
        if (urlEditText != null) {
            urlEditText.clearFocus();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FacebookGuideEvent event) {
        // The guide card is hidden only while a context exists, because the hide methods work on
        // this fragment's view.
        if (getContext() == null) {
            return;
        }
        hideGuideFacebook();
    }

    /**
     * A Handler built with no arguments binds to the looper of the thread that creates the
     * fragment; isAdded is checked once for every message, since views may be gone by delivery
     * time.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (!isAdded()) {
                return;
            }
            switch (msg.what) {
                case MSG_PAGE_LOADED:
                    if (!isAdded()) {
                        return;
                    }

                    int versionCode = DownloadManager.getVersionCode(activityRef.get());
                    // The how-to card shown after a version change stays until the first post is
                    // rendered; on other launches it is left alone here, since submitUrl hides it
                    // already.
                    if (lastVersionCode != versionCode) {
                        hideHowto();
                    }
                    // Every view is reset to its default first, so leftovers from a previous post
                    // of another type do not stay visible; the type switch then shows the video
                    // badge, the multi-item icon, or both.
                    savedTipText.setVisibility(View.GONE);
                    imageCard.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.bg_trans);
                    videoLayout.setVisibility(View.GONE);
                    multiIcon.setVisibility(View.GONE);
                    switch (htmlVo.getType()) {
                        case 1:
                            videoLayout.setVisibility(View.VISIBLE);
                            break;
                        case 8:
                            multiIcon.setVisibility(View.VISIBLE);
                            if (htmlVo.noteArray.get(0).isVideo()) {
                                videoLayout.setVisibility(View.VISIBLE);
                            }
                            break;
                    }
                    // The button shows share once every file exists and download otherwise,
                    // matching what the menu actions will do.
                    if (isAllDownloaded()) {
                        downloadFab.setImageResource(R.drawable.ic_share_white_24dp);
                    } else {
                        downloadFab.setImageResource(R.drawable.ic_file_download_white_24dp);
                    }
                    // A saved local image is preferred; otherwise the remote image URL loads with
                    // a transparent placeholder and error image, so a failed load leaves the card
                    // blank.
                    File file = new File(htmlVo.getImagePath(activityRef.get()));
                    if (file.exists()) {
                        Glide.with(getContext()).load(file).into(imageView);
                    } else {
                        Glide.with(getContext()).load(htmlVo.imageUrl).placeholder(R.drawable.bg_trans).error(R.drawable.bg_trans).into(imageView);
                    }
                    copyLayout.setVisibility(View.GONE);
                    tagText.setVisibility(View.GONE);
                    // The copy row and title appear only when a title exists, and the hashtag
                    // button only when hashtags exist; if formatting the title throws, the raw
                    // title is shown instead.
                    if (!TextUtils.isEmpty(htmlVo.title)) {
                        copyLayout.setVisibility(View.VISIBLE);
                        tagText.setVisibility(View.VISIBLE);
                        try {
                            tagText.setText(DownloadTaskFactory.formatTitle(getContext(), htmlVo.title, htmlVo.hashTag));
                        } catch (Exception e) {
                            e.printStackTrace();
                            tagText.setText(htmlVo.title);
                        }
                        copyAllButton.setVisibility(View.VISIBLE);
                        copyHashtagButton.setVisibility(TextUtils.isEmpty(htmlVo.hashTag) ? View.GONE : View.VISIBLE);
                    }
                    // The menu is rebuilt for the new type, the spinner hidden, the scroll
                    // scheduled and the title collapsed to 3 lines until it is tapped.
                    setupDownloadMenu();
                    hideLoading();
                    scheduleScrollToInput();

                    if (tagText != null) {
                        tagText.setMaxLines(3);
                    }
                    break;
                case MSG_LOAD_FAILED:
                    // Hides the spinner and panel; MSG_NOT_FOUND or MSG_NETWORK_ERROR may follow
                    // with the user feedback.
                    hideLoading();
                    progressLayout.setVisibility(View.GONE);
                    break;
                case MSG_UNSUPPORTED_URL:
                    hideLoading();
                    progressLayout.setVisibility(View.GONE);
                    // Red text marks the rejected URL until paste resets it to black; the toast
                    // lists the supported sources.
                    urlEditText.setTextColor(getResources().getColor(R.color.red));
                    ToastHelper.show(activityRef.get().getApplicationContext(), getString(R.string.support_download_from), Toast.LENGTH_SHORT);
                    break;
                case MSG_IMAGE_SAVED:
                    hideLoading();
                    // The panel is hidden only for an image post here, because video and
                    // multi-item posts may still have other files downloading.
                    if (htmlVo.getType() == 0) {
                        progressLayout.setVisibility(View.GONE);
                    }
                    ToastHelper.show(activityRef.get().getApplicationContext(), getString(R.string.toast_img_save_finish), Toast.LENGTH_SHORT);
                    break;
                case MSG_VIDEO_SAVED:
                    hideLoading();
                    if (htmlVo.getType() == 1) {
                        progressLayout.setVisibility(View.GONE);
                    }
                    ToastHelper.show(activityRef.get().getApplicationContext(), getString(R.string.toast_video_save_finish), Toast.LENGTH_SHORT);
                    break;
                case MSG_SCROLL_TO_INPUT:
                    urlEditText.clearFocus();
                    scrollView.smoothScrollTo(0, DownloadManager.dpToPx(activityRef.get(), 146.0f));
                    break;
                case MSG_NETWORK_ERROR:
                    try {
                        // The snackbar's Retry action reads the clipboard again rather than the
                        // text field. If building the snackbar throws, a toast shows the same
                        // text, and a failure of that is only reported.
                        Snackbar snackbar = Snackbar.make(checkUrlText, getString(R.string.toast_network_error), Snackbar.LENGTH_LONG);
                        snackbar.setAction(getString(R.string.retry), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Analytics.sendEvent(getContext(), "下载页面",
                                        "点击retry", "");
                                pasteFromClipboard();
                            }
                        });
                        snackbar.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Analytics.reportError(getActivity(), "DownloadFragment/snackBar", e, false);
                        try {
                            ToastHelper.show(activityRef.get().getApplicationContext(), getString(R.string.toast_network_error), Toast.LENGTH_SHORT);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                            Analytics.reportError(getActivity(), "DownloadFragment/toast network error", e2, false);
                        }
                    }
                    break;
                case MSG_NOT_FOUND:
                    // The spinner was already hidden by the MSG_LOAD_FAILED sent before this
                    // message.
                    ToastHelper.show(activityRef.get().getApplicationContext(), getString(R.string.toast_404), Toast.LENGTH_LONG);
                    break;
                case MSG_PROGRESS:
                    if (progressLayout == null || downloadProgressBar == null || progressText == null || totalTaskText == null) {
                        return;
                    }
                    // arg1 holds the remaining-task count taken when the message was built, arg2
                    // the progress kind, and obj the task URL.
                    int leftTaskNumber = msg.arg1;
                    switch (msg.arg2) {
                        case PROGRESS_ADD:
                            // With no tasks left the panel hides. Otherwise it resets to 0% with
                            // the count only when the added task belongs to the current post;
                            // tasks for other posts change nothing here.
                            if (leftTaskNumber == 0) {
                                progressLayout.setVisibility(View.GONE);
                            } else {
                                if (msg.obj != null && msg.obj.toString().equals(htmlVo.url)) {
                                    progressLayout.setVisibility(View.VISIBLE);
                                    downloadProgressBar.setProgress(0);
                                    progressText.setText("0%");
                                    totalTaskText.setText(getString(R.string.number_of_left, leftTaskNumber));

                                }
                            }
                            break;
                        case PROGRESS_UPDATE:
                            // A count change alone either hides the panel at zero or rewrites the
                            // remaining-task text.
                            if (leftTaskNumber == 0) {
                                progressLayout.setVisibility(View.GONE);
                            } else {
                                totalTaskText.setText(getString(R.string.number_of_left, leftTaskNumber));
                            }
                            break;
                        case PROGRESS_DONE:
                            // A deleted task for the current post hides the panel and restores the
                            // download icon, since its files may no longer be on disk; the count
                            // is then updated as for any deletion.
                            if (msg.obj != null && msg.obj.toString().equals(htmlVo.url)) {
                                progressLayout.setVisibility(View.GONE);
                                downloadFab.setImageResource(R.drawable.ic_file_download_white_24dp);
                            }

                            if (leftTaskNumber == 0) {
                                progressLayout.setVisibility(View.GONE);
                            } else {
                                totalTaskText.setText(getString(R.string.number_of_left, leftTaskNumber));
                            }
                            break;
                    }
                    break;
            }
        }
    };

    private synchronized void sendProgressMessage(int type, String id) {
        // Message.obtain takes a pooled message. Example: with 3 tasks left after the current
        // post's task is deleted, arg1 is 3 and arg2 PROGRESS_DONE, so the handler hides the
        // panel, resets the icon and shows the count 3.
        Message message = Message.obtain();
        message.arg1 = DownloadQueue.getInstance().getLeftCount();
        message.arg2 = type;
        message.obj = id;
        message.what = MSG_PROGRESS;
        handler.sendMessage(message);
    }

    /**
     * True when the current post's files all exist: the image path for type 0, the video path for
     * type 1, and every note's video or image for type 8; any other type counts as downloaded.
     * Example: with 3 notes and the second missing, the loop stops after two checks and returns
     * false.
     */
    private boolean isAllDownloaded() {
        boolean isDownloaded = true;
        switch (htmlVo.getType()) {
            case 0:
                File file = new File(htmlVo.getImagePath(activityRef.get()));
                if (!file.exists()) {
                    isDownloaded = false;
                }
                break;
            case 1:
                file = new File(htmlVo.getVideoPath(activityRef.get()));
                if (!file.exists()) {
                    isDownloaded = false;
                }
                break;
            case 8:
                for (Note note : htmlVo.noteArray) {
                    File file1;
                    if (note.isVideo()) {

                        file1 = new File(note.getVideoPath(getContext()));

                    } else {
                        file1 = new File(note.getImagePath(getContext()));
                    }
                    if (!file1.exists()) {
                        isDownloaded = false;
                        break;
                    }
                }
                break;
        }
        return isDownloaded;
    }

    /**
     * Ids of the two toolbar items added in onCreateOptionsMenu.
     */
    private final int MENU_ID_INSTAGRAM = 1;

    private final int MENU_ID_HELP = 2;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the app-launch item is handled; true is returned for every item, so the help item
        // does no more here. The app opens only when installed and the overlay permission is held;
        // otherwise permission is requested and the app opens on grant, a denial does nothing, and
        // a missing app gets a toast.
        if (item.getItemId() == MENU_ID_INSTAGRAM) {
            if (DownloadManager.isAppInstalled(getContext(), "com.instagram.android")) {
                if (PermissionHelper.hasFloatPermission(getContext())) {
                    DownloadManager.openApp(getContext(), "com.instagram.android");
                } else {
                    PermissionHelper.requestFloatPermission(getContext(), new PermissionHelper.FloatPermissionCallback() {
                        @Override
                        public void onGranted() {
                            DownloadManager.openApp(getContext(), "com.instagram.android");
                        }

                        @Override
                        public void onDenied() {

                        }
                    });
                }
            } else {
                ToastHelper.show(getActivity(), getString(R.string.not_install_instagram_tip), Toast.LENGTH_SHORT);
            }
            Analytics.sendEvent(getActivity(), "首页", "点击顶部instagram", "");
        }
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The help item is added first and set up by setupHelpMenu; the app-launch item follows
        // with its icon, and both are always shown in the bar.
        MenuItem helpItem = menu.add(0, MENU_ID_HELP, 0, "");
        MenuItemCompat.setShowAsAction(helpItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        DownloadTaskFactory.setupHelpMenu(getActivity(), helpItem);
        MenuItem item = menu.add(0, MENU_ID_INSTAGRAM, 0, R.string.instagram);
        item.setIcon(R.drawable.ic_icon_instagram);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);


        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public int getLayoutId() {
        // Layout inflated by BaseFragment, which findViews then binds.
        return R.layout.fragment_download;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the framework never calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }
}
