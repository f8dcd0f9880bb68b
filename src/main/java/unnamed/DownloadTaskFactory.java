package unnamed;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;

import com.dralavia.videodownloaderforinstagram.R;
import com.dralavia.videodownloaderforinstagram.service.FloatWindowService;
import com.dralavia.videodownloaderforinstagram.vo.FileInfo;
import com.dralavia.videodownloaderforinstagram.vo.HistoryVo;
import com.dralavia.videodownloaderforinstagram.vo.HtmlVo;
import com.dralavia.videodownloaderforinstagram.vo.Note;
import com.dralavia.videodownloaderforinstagram.vo.User;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * View helpers of the download page, the FileInfo of a history row, and the downloads of a post's
 * files with FileDownloader.
 */
public class DownloadTaskFactory {
    private static final Pattern HASHTAG = Pattern.compile("#[\\p{L}\\p{N}_]+");

    public static void hideKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Inflates the stub the first time, later only shows the view it inflated.
     */
    public static void inflateStub(View root, int stubId, int inflatedId) {
        if (root == null) {
            return;
        }
        View stub = root.findViewById(stubId);
        if (stub instanceof ViewStub) {
            ((ViewStub) stub).inflate();
        } else {
            View inflated = root.findViewById(inflatedId);
            if (inflated != null) {
                inflated.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hides the stub's view if it was inflated.
     */
    public static void hideStub(View root, int stubId, int inflatedId) {
        if (root == null) {
            return;
        }
        View inflated = root.findViewById(inflatedId);
        if (inflated != null) {
            inflated.setVisibility(View.GONE);
        }
    }

    /**
     * The title with each #word coloured.
     */
    public static CharSequence formatTitle(Context context, String title, String hashTag) {
        SpannableString text = new SpannableString(title);
        int color = ContextCompat.getColor(context, R.color.colorTabSelected);
        Matcher matcher = HASHTAG.matcher(title);
        while (matcher.find()) {
            text.setSpan(new ForegroundColorSpan(color), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }

    /**
     * The post's hashtags, else the #words of the title joined by spaces.
     */
    public static String getHashtags(Context context, String url, String title, String hashTag) {
        if (!TextUtils.isEmpty(hashTag)) {
            return hashTag;
        }
        List<String> tags = new ArrayList<>();
        if (title != null) {
            Matcher matcher = HASHTAG.matcher(title);
            while (matcher.find()) {
                tags.add(matcher.group());
            }
        }
        return TextUtils.join(" ", tags);
    }

    /**
     * The help item opens the how-to of the current module.
     */
    public static void setupHelpMenu(final Activity activity, MenuItem item) {
        item.setTitle(R.string.how_to_up);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                EventBus.getDefault().post(new HowtoEvent(User.getInstance(activity).getCurrentModule()));
                return true;
            }
        });
    }

    /**
     * An empty promo slot: hidden.
     */
    public static void setupMenuItem(Activity activity, MenuItem item) {
        item.setVisible(false);
    }

    public static void logError(Context context, String msg) {
        Analytics.sendEvent(context, "error", msg);
        DebugLog.log(msg);
    }

    public static boolean isFloatWindowEnabled() {
        return FloatWindowService.isShowing();
    }

    public static void removeFloatWindow() {
        FloatWindowService.removeWindow();
    }

    /**
     * The FileInfo of a history row: its type, local path, media link, image link, date and items.
     */
    public static FileInfo toFileInfo(Context context, HistoryVo vo) {
        FileInfo info = new FileInfo();
        info.setFileType(vo.getType());
        info.setUrl(vo.getUrl());
        info.setTitle(vo.getTitle());
        info.setResLink(vo.getResLink());
        info.setDate(vo.getDate());
        info.setImageLink(vo.getImgUrl());
        switch (vo.getType()) {
            case 0:
                info.setFilePath(DownloadManager.getSavePath(context, vo.getImgUrl(), ".jpg"));
                info.setDownloadLink(vo.getImgUrl());
                break;
            case 1:
                info.setFilePath(DownloadManager.getSavePath(context, vo.getVideoUrl(), ".mp4"));
                info.setDownloadLink(vo.getVideoUrl());
                break;
            case 8:
                info.noteArray = getNotes(context, vo);
                if (!info.noteArray.isEmpty()) {
                    Note first = info.noteArray.get(0);
                    info.setFilePath(first.isVideo() ? first.getVideoPath(context) : first.getImagePath(context));
                    info.setDownloadLink(first.isVideo() ? first.videoUrl : first.imageUrl);
                }
                break;
            case 2:
            case 4:
                info.setFileName(vo.getTitle());
                info.setFilePath(new File(DownloadManager.getSaveDir(context), vo.getTitle()).getAbsolutePath());
                info.setDownloadLink(vo.getVideoUrl());
                break;
        }
        return info;
    }

    /**
     * True when every file of the row is on disk.
     */
    public static boolean isDownloaded(Context context, HistoryVo vo) {
        return allExist(getFiles(context, vo.getType(), vo.getImgUrl(), vo.getVideoUrl(), getNotes(context, vo), vo.getTitle()));
    }

    /**
     * Records the post in the history and queues each of its files that is not on disk yet.
     */
    public static void startDownload(Context context, HtmlVo htmlVo) {
        Map<String, String> files = getFiles(context, htmlVo.getType(), htmlVo.imageUrl, htmlVo.videoUrl, htmlVo.noteArray, htmlVo.title);
        queue(context, getHistory(context, htmlVo), files, files, true);
    }

    /**
     * Queues only the post's cover image (the first item's image of a multi-item post).
     * notify: post AddDownloadEvent for it.
     */
    public static void startImageDownload(Context context, HtmlVo htmlVo, boolean notify) {
        Map<String, String> files = getFiles(context, htmlVo.getType(), htmlVo.imageUrl, htmlVo.videoUrl, htmlVo.noteArray, htmlVo.title);
        String imageUrl = htmlVo.getType() == 8 ? htmlVo.noteArray.get(0).imageUrl : htmlVo.imageUrl;
        Map<String, String> cover = new LinkedHashMap<>();
        putFile(cover, DownloadManager.getSavePath(context, imageUrl, ".jpg"), imageUrl);
        queue(context, getHistory(context, htmlVo), files, cover, notify);
    }

    /**
     * Saves a media link (type 2 video, 4 audio) as fileName in the download folder, recording it
     * in the history by its link.
     */
    public static void startDownload(Activity activity, String url, String resLink, int type, String fileName) {
        HistoryVo history = HistoryDao.getInstance().findByDownloadLink(activity, url);
        if (history == null) {
            HistoryVo vo = new HistoryVo();
            vo.setType(type);
            vo.setUrl(url);
            vo.setVideoUrl(url);
            vo.setResLink(resLink);
            vo.setTitle(fileName);
            HistoryDao.getInstance().add(activity, vo);
            history = HistoryDao.getInstance().findByDownloadLink(activity, url);
            if (history == null) {
                history = vo;
            }
        }
        Map<String, String> files = new LinkedHashMap<>();
        files.put(new File(DownloadManager.getSaveDir(activity), fileName).getAbsolutePath(), url);
        queue(activity, history, files, files, true);
    }

    /**
     * The post's history row, added first when it is new.
     */
    private static HistoryVo getHistory(Context context, HtmlVo htmlVo) {
        List<HistoryVo> list = HistoryDao.getInstance().findByUrl(context, htmlVo.url);
        if (!list.isEmpty()) {
            return list.get(0);
        }
        return HistoryDao.getInstance().add(context, htmlVo);
    }

    /**
     * Starts a download for each of toLoad that is missing and not already queued. postFiles are all
     * files of the post: when they all exist the post is finished.
     */
    private static void queue(Context context, HistoryVo history, Map<String, String> postFiles, Map<String, String> toLoad, boolean notify) {
        Context app = context.getApplicationContext();
        TaskListener listener = new TaskListener(app, history, postFiles);
        List<BaseDownloadTask> tasks = new ArrayList<>();
        for (Map.Entry<String, String> file : toLoad.entrySet()) {
            if (!new File(file.getKey()).exists() && DownloadQueue.getInstance().add(file.getKey())) {
                tasks.add(FileDownloader.getImpl().create(file.getValue()).setPath(file.getKey()).setListener(listener));
            }
        }
        if (tasks.isEmpty()) {
            return;
        }
        // Posted while the tasks are queued but not started, so the page counts them.
        if (notify) {
            EventBus.getDefault().post(new AddDownloadEvent(history));
        }
        for (BaseDownloadTask task : tasks) {
            task.start();
        }
    }

    /**
     * Saved path to media link for each file of a post or media-link row, in download order.
     */
    private static Map<String, String> getFiles(Context context, int type, String imageUrl, String videoUrl, List<Note> notes, String title) {
        Map<String, String> files = new LinkedHashMap<>();
        switch (type) {
            case 0:
                putFile(files, DownloadManager.getSavePath(context, imageUrl, ".jpg"), imageUrl);
                break;
            case 1:
                putFile(files, DownloadManager.getSavePath(context, videoUrl, ".mp4"), videoUrl);
                putFile(files, DownloadManager.getSavePath(context, imageUrl, ".jpg"), imageUrl);
                break;
            case 8:
                for (Note note : notes) {
                    if (note.isVideo()) {
                        putFile(files, note.getVideoPath(context), note.videoUrl);
                    } else {
                        putFile(files, note.getImagePath(context), note.imageUrl);
                    }
                }
                break;
            case 2:
            case 4:
                if (!TextUtils.isEmpty(title)) {
                    putFile(files, new File(DownloadManager.getSaveDir(context), title).getAbsolutePath(), videoUrl);
                }
                break;
        }
        return files;
    }

    private static void putFile(Map<String, String> files, String path, String link) {
        if (!TextUtils.isEmpty(link)) {
            files.put(path, link);
        }
    }

    private static boolean allExist(Map<String, String> files) {
        for (String path : files.keySet()) {
            if (!new File(path).exists()) {
                return false;
            }
        }
        return true;
    }

    private static boolean anyQueued(Map<String, String> files) {
        for (String path : files.keySet()) {
            if (DownloadQueue.getInstance().contains(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The items of a multi-item row, from its notes or else from the stored row of its post.
     */
    private static ArrayList<Note> getNotes(Context context, HistoryVo vo) {
        String json = vo.getNotes();
        if (TextUtils.isEmpty(json) && vo.getType() == 8) {
            List<HistoryVo> list = HistoryDao.getInstance().findByUrl(context, vo.getUrl());
            if (list != null && !list.isEmpty()) {
                json = list.get(0).getNotes();
            }
        }
        ArrayList<Note> notes = new ArrayList<>();
        if (TextUtils.isEmpty(json)) {
            return notes;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                Note note = new Note();
                note.imageUrl = object.optString("imageUrl");
                note.videoUrl = object.optString("videoUrl");
                note.video = object.optBoolean("video");
                notes.add(note);
            }
        } catch (JSONException e) {
            Analytics.reportException(context, "DownloadTaskFactory/notes", e, false);
        }
        return notes;
    }

    /**
     * Reports each callback of a post's downloads as DownloadStatusEvent and keeps DownloadQueue,
     * the history list and the red dot up to date as files end.
     */
    private static class TaskListener extends FileDownloadListener {
        private final Context context;
        private final HistoryVo history;
        private final Map<String, String> postFiles;

        TaskListener(Context context, HistoryVo history, Map<String, String> postFiles) {
            this.context = context;
            this.history = history;
            this.postFiles = postFiles;
        }

        private void postStatus(BaseDownloadTask task, byte status) {
            EventBus.getDefault().post(new DownloadStatusEvent(task.getPath(), status,
                    task.getLargeFileSoFarBytes(), task.getLargeFileTotalBytes()));
        }

        /**
         * The file left the queue: removed before the status is posted, so the page counts the
         * files still left.
         */
        private void end(BaseDownloadTask task, byte status) {
            DownloadQueue.getInstance().remove(task.getPath());
            postStatus(task, status);
            EventBus.getDefault().post(new RefreshTaskEvent());
        }

        private String host(BaseDownloadTask task) {
            return Uri.parse(task.getUrl()).getHost();
        }

        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            postStatus(task, FileDownloadStatus.pending);
        }

        @Override
        protected void started(BaseDownloadTask task) {
            postStatus(task, FileDownloadStatus.started);
        }

        @Override
        protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
            postStatus(task, FileDownloadStatus.connected);
        }

        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            postStatus(task, FileDownloadStatus.progress);
        }

        @Override
        protected void blockComplete(BaseDownloadTask task) {
            postStatus(task, FileDownloadStatus.blockComplete);
        }

        @Override
        protected void retry(BaseDownloadTask task, Throwable ex, int retryingTimes, int soFarBytes) {
            postStatus(task, FileDownloadStatus.retry);
        }

        @Override
        protected void completed(BaseDownloadTask task) {
            end(task, FileDownloadStatus.completed);
            EventBus.getDefault().post(new FileUpdateEvent(history.getUrl()));
            // Once per post: only the callback of its last file to end sees them all on disk and
            // none still queued (files land on disk before their callbacks run).
            if (postFiles.containsKey(task.getPath()) && allExist(postFiles) && !anyQueued(postFiles)) {
                EventBus.getDefault().post(new DownloadFinishedEvent(history));
                User.getInstance(context).setShowRedDot(true);
                User.getInstance(context).save(context);
                EventBus.getDefault().post(new HistoryRedDotEvent(true));
                AdPlacements.logDownloadSuccess(context, host(task));
            }
        }

        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            end(task, FileDownloadStatus.paused);
        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            end(task, FileDownloadStatus.error);
            AdPlacements.logDownloadFail(context, host(task));
        }

        @Override
        protected void warn(BaseDownloadTask task) {
            end(task, FileDownloadStatus.warn);
        }
    }
}
