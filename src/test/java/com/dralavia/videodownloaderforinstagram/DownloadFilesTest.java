/*
 * Robolectric tests of the preview card shown after a post link is checked. They cover downloading
 * an image, a video with its cover and a multi-item post, the progress block and its cancel,
 * skipping files already on disk, and opening, reposting and sharing saved files. Post pages and
 * media are served by SiteServer, one launched MainActivity is reused across a test's open calls,
 * and files are read from DownloadManager's save folder. open builds post HTML with og tags plus a
 * sidecar JSON of items; menu picks a download-menu entry; started and name unwrap the outgoing
 * intents and their content URIs.
 */
package com.dralavia.videodownloaderforinstagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dralavia.videodownloaderforinstagram.activity.ImagePreActivity;
import com.dralavia.videodownloaderforinstagram.vo.FileInfo;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import unnamed.DownloadManager;
import unnamed.HistoryDao;

/** The preview card: download, progress, cancel, open, repost, share. */
@RunWith(RobolectricTestRunner.class)
public class DownloadFilesTest {
    /**
     * POST is the post-link prefix the app checks; CDN is the host shared by the pages' media
     * links and SiteServer's files.
     */
    private static final String POST = "http://www.instagram.com/p/", CDN = "http://cdn.example.com/";

    private final AppHost host = new AppHost();
    private SiteServer site;
    /**
     * The first open call launches the activity and later ones reuse it, so all of a test's posts
     * go through the same screen and history.
     */
    private MainActivity a;

    @After
    public void tearDown() throws Exception {
        host.close();
        site.close();
    }

    /** Serves post `code` (items "name" or "name:video") and opens its preview. */
    private void open(String code, String image, String video, String... items) throws Exception {
        // The page carries og:image and og:title (set to the code), og:video only when a video is
        // given, and a window._sharedData script whose sidecar edges list the items.
        String html = "<meta property=\"og:image\" content=\"" + CDN + image + "\"><meta property=\"og:title\" content=\"" + code + "\">"
                + (video == null ? "" : "<meta property=\"og:video\" content=\"" + CDN + video + "\">")
                + "<script>window._sharedData = {\"edge_sidecar_to_children\":{\"edges\":[";
        for (String item : items) {
            // Each item is a base name, optionally followed by :video; the part before the colon
            // names both links, so n1:video gives n1.jpg and n1.mp4 with is_video true.
            String name = CDN + item.split(":")[0];
            // The first element is written without a comma, and every later one is joined with
            // one.
            html += (item == items[0] ? "" : ",") + "{\"node\":{\"display_url\":\"" + name + ".jpg\",\"video_url\":\"" + name
                    + ".mp4\",\"is_video\":" + item.contains(":") + "}}";
        }
        // The edges array and the script are closed here, so with no items the sidecar is an empty
        // array.
        site.page(POST + code + "/", html + "]}};</script>");
        a = a != null ? a : (MainActivity) host.launch(null);
        ((EditText) a.findViewById(R.id.url)).setText(POST + code + "/");
        a.findViewById(R.id.check).performClick();
        // The post counts as loaded once the image block is visible, within 10 s.
        assertTrue(host.waitFor(() -> a.findViewById(R.id.ly_img).getVisibility() == View.VISIBLE, 10000));
    }

    /**
     * The fab opens the item menu; choosing an entry must hide the menu again, which the last line
     * checks.
     */
    private void menu(int item) {
        a.findViewById(R.id.fab_download).performClick();
        host.settle(100);
        a.findViewById(item).performClick();
        host.settle(100);
        assertEquals(View.GONE, a.findViewById(R.id.ly_fab_item).getVisibility());
    }

    private File file(String name) {
        // Names resolve against the app's save folder, the same one the downloads write to.
        return new File(DownloadManager.getSaveDir(host.app), name);
    }

    /** The History tab's top row (ad rows never come first). */
    private String newest() {
        ListView list = a.findViewById(R.id.list_view);
        // Returns null while the history list is empty, so the waits below keep polling until a
        // row appears.
        return list.getCount() > 0 ? ((FileInfo) list.getItemAtPosition(0)).getTitle() : null;
    }

    @Test
    public void downloadsImageVideoAndMultiPosts() throws Exception {
        site = new SiteServer().file(CDN + "i1.jpg", 700).file(CDN + "c2.jpg", 600).file(CDN + "v2.mp4", 3000)
                .file(CDN + "n1.mp4", 900).file(CDN + "n2.jpg", 500);
        open("IMG", "i1.jpg", null);
        // An image-only post has no download_video item in the view tree at all, not just a hidden
        // one.
        assertNull(a.findViewById(R.id.download_video));
        menu(R.id.download_img);
        // A History top row titled IMG signals the download finished; the file then holds all 700
        // bytes served.
        assertTrue(host.waitFor(() -> "IMG".equals(newest()), 10000));
        assertEquals(700, file("i1.jpg").length());
        assertEquals(View.GONE, a.findViewById(R.id.ly_progress).getVisibility());
        // After a save, the fab shows the share icon, checked by the drawable resource it was made
        // from.
        assertEquals(R.drawable.ic_share_white_24dp, shadowOf(((ImageView) a.findViewById(R.id.fab_download)).getDrawable()).getCreatedFromResId());
        assertEquals("Image saved", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.red_dot).getVisibility());

        open("VID", "c2.jpg", "v2.mp4");
        menu(R.id.download_video);
        assertTrue(host.waitFor(() -> "VID".equals(newest()), 10000));
        // A video download also saves its cover: 3000 bytes of video plus 600 of image make 3600.
        assertEquals(3600, file("v2.mp4").length() + file("c2.jpg").length());
        assertEquals("Video saved", ShadowToast.getTextOfLatestToast());

        open("MULTI", "n1.jpg", null, "n1:video", "n2");
        menu(R.id.download_video);
        assertTrue(host.waitFor(() -> "MULTI".equals(newest()), 10000));
        // Both items of the multi post are saved, 900 + 500 = 1400 bytes, and the post is recorded
        // in history once, not once per item.
        assertEquals(1400, file("n1.mp4").length() + file("n2.jpg").length());
        assertEquals(1, HistoryDao.getInstance().findByUrl(a, POST + "MULTI/").size());
    }

    @Test
    public void showsProgressCancelsAndSkipsSavedFiles() throws Exception {
        // The two downloads must still be running when progress is read and cancel is clicked.
        site = new SiteServer().slowFile(CDN + "s1.mp4", 100000, 10000).slowFile(CDN + "s2.jpg", 100000, 10000);
        open("SLOW", "s1.jpg", null, "s1:video", "s2");
        menu(R.id.download_video);
        TextView percent = a.findViewById(R.id.tv_progress);
        // The wait ends when the percent text shows something other than 0%; the task counter then
        // reads 2 left, one for the video item and one for the image.
        assertTrue(host.waitFor(() -> percent.isShown() && !percent.getText().toString().equals("0%"), 10000));
        assertEquals("2 left", ((TextView) a.findViewById(R.id.tv_total_task)).getText().toString());
        // Cancel stops them: no progress shows the block again.
        a.findViewById(R.id.tv_cancel).performClick();
        // 1.5 s of looper time after cancel lets any late progress callback arrive; the block
        // staying gone shows none reopened it.
        host.settle(1500);
        assertEquals(View.GONE, a.findViewById(R.id.ly_progress).getVisibility());

        // Files on disk: their saved toasts, no download.
        assertTrue(file("c3.jpg").createNewFile() && file("v3.mp4").createNewFile());
        open("SAVED", "c3.jpg", "v3.mp4");
        // The count is taken after the page fetch, so any later request would come from a
        // download.
        int requests = site.requestCount();
        menu(R.id.download_video);
        assertEquals("Video saved", ShadowToast.getTextOfLatestToast());
        menu(R.id.download_img);
        assertEquals("Image saved", ShadowToast.getTextOfLatestToast());
        host.settle(500);
        // No new requests: both menu choices only showed their toasts.
        assertEquals(requests, site.requestCount());
    }

    private Intent started(Activity from, String action) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A chooser intent carries the real one in EXTRA_INTENT; unwrapping it lets action,
        // package, type and extras be checked either way.
        intent = intent.hasExtra(Intent.EXTRA_INTENT) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
        assertEquals(action, intent.getAction());
        return intent;
    }

    /** The file's name; it leaves through the FileProvider. */
    private static String name(Uri uri) {
        // The authority must be the app's FileProvider, so files leave as content URIs; the last
        // path segment is the file name.
        assertEquals("com.dralavia.videodownloaderforinstagram.fileprovider", uri.getAuthority());
        return uri.getLastPathSegment();
    }

    @Test
    public void opensRepostsAndSharesTheSavedFiles() throws Exception {
        site = new SiteServer().file(CDN + "o1.jpg", 400);
        open("OPEN", "o1.jpg", null);
        // Unsaved: a tap downloads it, the next opens it.
        a.findViewById(R.id.image).performClick();
        assertTrue(host.waitFor(() -> file("o1.jpg").exists(), 10000));
        a.findViewById(R.id.image).performClick();
        Activity pre = (ImagePreActivity) host.follow(a);
        // The preview activity receives a FileInfo whose path is the saved file.
        assertEquals(file("o1.jpg").getPath(), ((FileInfo) pre.getIntent().getSerializableExtra("fileInfo")).getFilePath());
        menu(R.id.download_repost);
        Intent repost = started(a, Intent.ACTION_SEND);
        assertEquals("com.instagram.android image/*", repost.getPackage() + " " + repost.getType());
        assertEquals("o1.jpg", name(repost.getParcelableExtra(Intent.EXTRA_STREAM)));

        // These files mark the video and both multi items as saved, so opening and sharing them
        // needs no download.
        assertTrue(file("v4.mp4").createNewFile() && file("m1.mp4").createNewFile() && file("m2.jpg").createNewFile());
        open("VIDEO", "c4.jpg", "v4.mp4");
        a.findViewById(R.id.ly_video).performClick();
        Intent play = started(a, Intent.ACTION_VIEW);
        assertEquals("video/* v4.mp4", play.getType() + " " + name(play.getData()));

        open("MULTI", "m1.jpg", null, "m1:video", "m2");
        menu(R.id.download_share);
        // Share sends both multi items in one SEND_MULTIPLE, in sidecar order.
        List<Uri> uris = started(a, Intent.ACTION_SEND_MULTIPLE).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("m1.mp4 m2.jpg", name(uris.get(0)) + " " + name(uris.get(1)));
        a.findViewById(R.id.image).performClick();
        Activity multi = host.follow(a);
        // The multi preview pages through both items, and its video_preview plays m1.mp4.
        assertEquals(2, ((ViewPager) multi.findViewById(R.id.viewpager)).getAdapter().getCount());
        multi.findViewById(R.id.video_preview).performClick();
        assertEquals("m1.mp4", name(started(multi, Intent.ACTION_VIEW).getData()));
    }
}
