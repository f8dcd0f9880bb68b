/*
 * Collects the download feature's helpers: package version lookup, clipboard reading and writing,
 * post-link matching, dp conversion and app launching. It also decides where media lands:
 * getSaveDir picks the folder, and getSavePath and createFileName build names inside it, which the
 * downloader code in DownloadTaskFactory uses as its target paths. Saved files reach other apps as
 * FileProvider content URIs with a read grant. The open, share, play and repost intents all go
 * through start, so a missing handler is reported to Analytics instead of thrown.
 */
package unnamed;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.dralavia.videodownloaderforinstagram.R;
import com.dralavia.videodownloaderforinstagram.vo.FileInfo;
import com.dralavia.videodownloaderforinstagram.vo.Note;
import com.dralavia.videodownloaderforinstagram.vo.User;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * App, clipboard and file helpers: where files are saved, and the intents that open, share or
 * repost them.
 */
public class DownloadManager {
    /**
     * getUriForFile throws IllegalArgumentException for a path outside the roots configured for
     * this authority, so saved files must stay under those roots.
     */
    private static final String AUTHORITY = "com.dralavia.videodownloaderforinstagram.fileprovider";
    /** A post link of the site: /p/, /tv/ or /reel/ followed by the post's code. */
    private static final Pattern POST_URL =
            Pattern.compile("^https?://(www\\.)?instagram\\.com/(p|tv|reel)/[A-Za-z0-9_-]+([/?#].*)?$");

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        // "" when the lookup fails.
        return info == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // 0 when the lookup fails.
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 request no extra package data. A missing package becomes null, which both
            // callers turn into their default.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getClipboardText(Context context) {
        // getSystemService may return null; the two-argument overload answers "" in that case.
        return getClipboardText(context, (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE));
    }

    /**
     * The text of the primary clip, "" when there is none.
     */
    public static String getClipboardText(Context context, ClipboardManager clipboardManager) {
        if (clipboardManager == null || !clipboardManager.hasPrimaryClip()) {
            return "";
        }
        ClipData clip = clipboardManager.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return "";
        }
        // Only the first item is read. coerceToText turns a URI or intent item into text as well.
        CharSequence text = clip.getItemAt(0).coerceToText(context);
        return text == null ? "" : text.toString();
    }

    public static boolean isSupportedUrl(Context context, String url) {
        // Context is not read; a null url is simply unsupported.
        return url != null && POST_URL.matcher(url).matches();
    }

    public static void copyToClipboard(Context context, String label, String text) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setPrimaryClip(ClipData.newPlainText(label, text));
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to nearest for positive values: 10 dp at density
        // 1.75 gives 17.5 + 0.5 = 18.0, so 18 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // The lookup succeeding is the whole test; the returned info is discarded.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Launches the app, or opens its store page when it has no launch intent.
     */
    public static void openApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            MarketHelper.getInstance().openUrl(context, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    public static void openLink(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets callers pass a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        start(context, intent);
    }

    /**
     * The download folder: the user's, else "download" on the external storage.
     */
    public static File getSaveDir(Context context) {
        String dir = User.getInstance(context).getDownloadDir();
        File file = TextUtils.isEmpty(dir) ? new File(Environment.getExternalStorageDirectory(), "download") : new File(dir);
        // Creates the folder tree when it is missing. The same File is returned whether or not
        // creation succeeded.
        file.mkdirs();
        return file;
    }

    /**
     * Where a media link is saved: the last path part of the link (without its query), with
     * defaultExt when it has no extension. "" for an empty link.
     */
    public static String getSavePath(Context context, String link, String defaultExt) {
        if (TextUtils.isEmpty(link)) {
            return "";
        }
        // The last path segment excludes the query, so a path ending "/v/abc.mp4?x=1" yields
        // "abc.mp4".
        String name = Uri.parse(link).getLastPathSegment();
        if (TextUtils.isEmpty(name)) {
            // A link with no path segment is named by its hash code (possibly negative).
            // String.hashCode is fixed by the language, so the same link always maps to the same
            // file.
            name = String.valueOf(link.hashCode());
        }
        // Any dot counts as an extension: "abc" with ".jpg" becomes "abc.jpg", while "a.b" is kept
        // as it is.
        if (!name.contains(".")) {
            name += defaultExt;
        }
        return new File(getSaveDir(context), name).getAbsolutePath();
    }

    public static String getThumbnailPath(Context context, String imageLink) {
        return getSavePath(context, imageLink, ".jpg");
    }

    /**
     * Sends the saved file to the site's app.
     */
    public static void repost(Activity activity, String path, boolean isVideo, String title) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(isVideo ? "video/*" : "image/*");
        intent.putExtra(Intent.EXTRA_STREAM, getUri(activity, path));
        intent.putExtra(Intent.EXTRA_TEXT, title);
        // Restricting the intent to one package makes startActivity throw when that app is absent;
        // start catches and reports it.
        intent.setPackage("com.instagram.android");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(activity, intent);
    }

    /**
     * Shares the saved file, or every item's file of a multi-item post, through the chooser.
     */
    public static void share(Context context, FileInfo fileInfo) {
        Intent intent;
        // Type 8 is a multi-item post. Each note adds its video or its image path, never both.
        if (fileInfo.getFileType() == 8) {
            ArrayList<Uri> uris = new ArrayList<>();
            boolean hasImage = false;
            boolean hasVideo = false;
            for (Note note : fileInfo.noteArray) {
                if (note.isVideo()) {
                    uris.add(getUri(context, note.getVideoPath(context)));
                    hasVideo = true;
                } else {
                    uris.add(getUri(context, note.getImagePath(context)));
                    hasImage = true;
                }
            }
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType(hasImage && hasVideo ? "*/*" : (hasVideo ? "video/*" : "image/*"));
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType(getMimeType(fileInfo.getFileType()));
            intent.putExtra(Intent.EXTRA_STREAM, getUri(context, fileInfo.getFilePath()));
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.share_via));
        // Starting an activity from a non-activity context needs NEW_TASK; an activity context
        // keeps the chooser in its own task.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        start(context, chooser);
    }

    /**
     * Plays the saved video in a player app.
     */
    public static void openVideo(Context context, FileInfo fileInfo) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getUri(context, fileInfo.getFilePath()), "video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        start(context, intent);
    }

    /**
     * Plays the media link online.
     */
    public static void watchOnline(Activity activity, FileInfo fileInfo) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The remote link is passed as is, so no FileProvider URI or read grant is involved.
        intent.setDataAndType(Uri.parse(fileInfo.getDownloadLink()), "video/*");
        start(activity, intent);
    }

    /**
     * The file name of a media link: the title, else the link's last path part without its
     * extension, plus the extension of the MIME type (type 4 audio, else video).
     */
    public static String createFileName(Activity activity, String url, int type, String mimeType, String title, String website) {
        String name = title;
        if (TextUtils.isEmpty(name)) {
            name = Uri.parse(url).getLastPathSegment();
            if (TextUtils.isEmpty(name)) {
                name = String.valueOf(url.hashCode());
            } else if (name.lastIndexOf('.') > 0) {
                name = name.substring(0, name.lastIndexOf('.'));
            }
        }
        // Replaces each of \ / : * ? " < > | with "_", characters many file systems reject in
        // names.
        name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        if (TextUtils.isEmpty(extension)) {
            // For example, "video/mp4" maps to "mp4" through MimeTypeMap; an unknown MIME type
            // gives "mp3" for type 4 and "mp4" for any other type.
            extension = type == 4 ? "mp3" : "mp4";
        }
        return name + "." + extension;
    }

    private static String getMimeType(int fileType) {
        // Types 1 and 2 are shared as video, 4 as audio, and every other type, 0 included, as
        // image. share handles type 8 before reaching this.
        switch (fileType) {
            case 1:
            case 2:
                return "video/*";
            case 4:
                return "audio/*";
            default:
                return "image/*";
        }
    }

    private static Uri getUri(Context context, String path) {
        return FileProvider.getUriForFile(context, AUTHORITY, new File(path));
    }

    /**
     * Starts the intent; a missing app to handle it is only reported.
     */
    private static void start(Context context, Intent intent) {
        try {
            // Catching Exception also covers ActivityNotFoundException when no app handles the
            // intent, and SecurityException.
            context.startActivity(intent);
        } catch (Exception e) {
            Analytics.reportException(context, "DownloadManager/startActivity", e, false);
        }
    }
}
