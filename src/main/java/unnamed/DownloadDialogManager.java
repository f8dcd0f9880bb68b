/*
 * Shows a confirmation dialog when a URL looks like downloadable audio or video, and tracks which
 * URLs already have a dialog open. checkAndDownload filters URLs by extension and calls
 * showDownloadDialog. That method looks the URL up in the download history and builds a dialog
 * whose buttons start a download or online playback after a permission check; the URL is then
 * recorded as pending. The watch, cancel and download buttons and the cancel listener all remove
 * the URL from the pending list, so the same URL can be offered again once its dialog closes. A
 * single static instance holds that list.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.bj.instantdownloader.R;
import com.dralavia.videodownloaderforinstagram.common.dialog.AlertDialogBuilder;
import com.dralavia.videodownloaderforinstagram.vo.FileInfo;
import com.dralavia.videodownloaderforinstagram.vo.HistoryVo;

import java.util.ArrayList;

public class DownloadDialogManager {
    private static DownloadDialogManager instance;
    /**
     * URLs whose dialog is currently showing. ArrayList compares with equals, and remove drops
     * only the first matching element.
     */
    private ArrayList<String> pendingUrls = new ArrayList<>();
    private DownloadDialogManager(){

    }

    /**
     * Re-creates the list if it is null, then appends. Duplicates are allowed, but
     * showDownloadDialog only adds a URL after isPending reports it absent.
     */
    public void addPending(String url){
        if(pendingUrls == null){
            pendingUrls = new ArrayList<>();
        }
        pendingUrls.add(url);
    }

    public boolean isPending(String url){
        if(pendingUrls != null){
            return pendingUrls.contains(url);
        }
        return false;
    }

    public void removePending(String url){
        if(pendingUrls != null){
            pendingUrls.remove(url);
        }
    }

    /**
     * Lazily creates the single instance; because the constructor is private, this is the only way
     * to obtain one.
     */
    public static DownloadDialogManager getInstance(){
        if(instance == null){
            instance = new DownloadDialogManager();
        }
        return instance;
    }

    /**
     * Nothing is shown for an empty URL, any URL containing "youtube" in any case, or an extension
     * shorter than two characters. Audio extensions get type 4 with "audio/mp3", video extensions
     * get type 2 with "video/mp4", and all other extensions are ignored. For example, a URL ending
     * in ".mp4" yields "mp4", which reaches showDownloadDialog as type 2 if FileTypeChecker treats
     * it as video.
     */
    public void checkAndDownload(final Activity activity, final String url, final String resLink, String vp_website){
        if(!TextUtils.isEmpty(url) && !UrlChecker.getInstance().isYoutubeLink(url)){
            // MimeTypeMap.getFileExtensionFromUrl returns an empty string when it finds no
            // extension, and the next check rejects that.
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            if(!TextUtils.isEmpty(extension) && extension.length() >= 2){
                // file type 4 is audio, 2 is video
                if(FileTypeChecker.getInstance().isAudio(extension)){
                    showDownloadDialog(activity, url, resLink, 4, "audio/mp3", null, vp_website);
                }else if(FileTypeChecker.getInstance().isVideo(extension)){
                    showDownloadDialog(activity, url, resLink, 2, "video/mp4", null, vp_website);
                }
            }
        }
    }

    /**
     * Type 2 means video, as in checkAndDownload. Any other type gets a title plus the file name
     * as the message, while video gets a "found" message and a watch button.
     */
    public void showDownloadDialog(final Activity activity, final String url, final String resLink, final int type, final String mimeType, final String title, String vp_website) {
        try {
            // A history record for this link decides the positive button's text and which FileInfo
            // the watch button plays.
            final HistoryVo history = HistoryDao.getInstance().findByDownloadLink(activity, url);
            // only videos may be offered again once they are in the history
            if (history != null && type != 2) {
                ToastHelper.show(activity, activity.getString(R.string.lib_have_download), Toast.LENGTH_LONG);
                return;
            }

            // The name is computed once before the dialog, so the message, the watch path and the
            // download all use the same value.
            final String fileName = DownloadManager.createFileName(activity, url, type, mimeType, title, vp_website);

            AlertDialogBuilder builder = new AlertDialogBuilder(activity);
            builder.setCancelable(false);

            if (type != 2) {
                builder.setTitle(activity.getString(R.string.nav_download));
                builder.setMessage(fileName);
            } else {
                builder.setMessage(activity.getString(R.string.lib_video_found));

                //watch
                builder.setNeutralButton(activity.getString(R.string.watch), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removePending(url);
                        Analytics.sendEventWithLabel(activity, "browser dialog", "watch onLine", "");
                        // Without a history record, a FileInfo is filled from this dialog's
                        // values. With one, the stored record is converted instead, so playback
                        // uses its saved details.
                        FileInfo file = new FileInfo();
                        if(history == null){
                            file.setFileType(type);
                            file.setResLink(resLink);
                            file.setDownloadLink(url);
                            file.setFileName(fileName);
                        }else{
                            file = DownloadTaskFactory.toFileInfo(activity, history);
                        }
                        // The callback below can capture only final locals, and file is reassigned
                        // above, so a final copy is taken.
                        final FileInfo info = file;
                        // A true result from requestPermission is treated as permission already
                        // held, so playback runs at once. Otherwise onGranted runs it later.
                        if(PermissionHelper.requestPermission(activity, new PermissionHelper.PermissionCallback() {
                            @Override
                            public void onGranted() {
                                //如果权限授予成功了，那么就操作延迟的操作
                                DownloadManager.watchOnline(activity, info);
                            }
                        })){
                            DownloadManager.watchOnline(activity, file);
                        }
                    }
                });
            }

            //touch cancel
            builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    removePending(url);
                    Analytics.sendEventWithLabel(activity, "browser dialog", "touch cancel", "");
                    dialog.dismiss();
                }
            });

            //download or download again
            String positiveButtonString = history == null ? activity.getString(R.string.viewpager_tab_download) : activity.getString(R.string.download_again);
            builder.setPositiveButton(positiveButtonString, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    removePending(url);
                    dialog.dismiss();
                    // Same permission pattern as the watch button: the download starts now if
                    // requestPermission returns true, otherwise in onGranted. Both paths log
                    // "download" for a new link or "download again" for one found in history, then
                    // show a toast.
                    if(PermissionHelper.requestPermission(activity, new PermissionHelper.PermissionCallback() {
                        @Override
                        public void onGranted() {
                            //如果权限授予成功了，那么就操作延迟的操作
                            DownloadTaskFactory.startDownload(activity, url, resLink, type, fileName);
                            if(history == null) {
                                Analytics.sendEventWithLabel(activity, "browser dialog", "download", "");
                            } else {
                                Analytics.sendEventWithLabel(activity, "browser dialog", "download again", "");
                            }
                            ToastHelper.show(activity, activity.getString(R.string.start_downloading), Toast.LENGTH_LONG);
                        }
                    })){
                        DownloadTaskFactory.startDownload(activity, url, resLink, type, fileName);
                        if(history == null) {
                            Analytics.sendEventWithLabel(activity, "browser dialog", "download", "");
                        } else {
                            Analytics.sendEventWithLabel(activity, "browser dialog", "download again", "");
                        }
                        ToastHelper.show(activity, activity.getString(R.string.start_downloading), Toast.LENGTH_LONG);
                    }
                }
            });

            //auto cancel
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Analytics.sendEventWithLabel(activity, "browser dialog", "auto cancel", "");
                    removePending(url);
                }
            });
            // The pending check stops a second dialog from opening for a URL whose dialog is still
            // up. The URL is marked only after show returns.
            if (!isPending(url)) {
                builder.show();
                addPending(url);
                Analytics.sendEventWithLabel(activity, "browser dialog", "dialog show", "");
            }
        } catch (Exception e) {
            // Any Exception or Error during the lookup or dialog building clears the pending mark,
            // so the URL is not blocked from a later dialog.
            removePending(url);
            e.printStackTrace();
        } catch (Error e) {
            removePending(url);
            e.printStackTrace();
        }
    }

}
