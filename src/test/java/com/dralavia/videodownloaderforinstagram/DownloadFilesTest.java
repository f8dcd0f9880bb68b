package com.dralavia.videodownloaderforinstagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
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

/** The download page's preview card: download a post's files with progress, cancel, open, repost and share them. */
@RunWith(RobolectricTestRunner.class)
public class DownloadFilesTest {
    private static final String POST = "http://www.instagram.com/p/", CDN = "http://cdn.example.com/";

    private final AppHost host = new AppHost();
    private SiteServer site;
    private MainActivity a;

    @After
    public void tearDown() throws Exception {
        host.close();
        site.close();
    }

    /** Serves post `code` (og:image, og:video, sidecar items "name:isVideo") and opens its preview. */
    private void open(String code, String image, String video, String... items) throws Exception {
        StringBuilder html = new StringBuilder("<html><head><meta property=\"og:image\" content=\"" + CDN + image + "\">");
        if (video != null) {
            html.append("<meta property=\"og:video\" content=\"").append(CDN).append(video).append("\">");
        }
        html.append("<meta property=\"og:title\" content=\"").append(code).append("\"></head><script>window._sharedData = {\"edge_sidecar_to_children\":{\"edges\":[");
        for (String item : items) {
            String[] p = item.split(":");
            html.append(item == items[0] ? "" : ",").append("{\"node\":{\"display_url\":\"").append(CDN).append(p[0])
                    .append(".jpg\",\"is_video\":").append(p.length > 1).append(",\"video_url\":\"").append(CDN).append(p[0]).append(".mp4\"}}");
        }
        site.page(POST + code + "/", html + "]}};</script></html>");
        a = a != null ? a : (MainActivity) host.launch(null);
        ((EditText) a.findViewById(R.id.url)).setText(POST + code + "/");
        a.findViewById(R.id.check).performClick();
        assertTrue(host.waitFor(() -> a.findViewById(R.id.ly_img).getVisibility() == View.VISIBLE, 10000));
    }

    private void menu(int item) {
        a.findViewById(R.id.fab_download).performClick();
        host.settle(100);
        a.findViewById(item).performClick();
        host.settle(100);
        assertEquals(View.GONE, a.findViewById(R.id.ly_fab_item).getVisibility());
    }

    private File file(String name) {
        return new File(DownloadManager.getSaveDir(host.app), name);
    }

    private boolean saved(String... names) {
        for (String name : names) {
            if (!file(name).exists()) {
                return false;
            }
        }
        return true;
    }

    private String listed() {
        ListView list = a.findViewById(R.id.list_view);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            FileInfo info = (FileInfo) list.getItemAtPosition(i);
            titles.append(info.getFileType() == 1000 ? "" : info.getTitle() + " ");
        }
        return titles.toString();
    }

    @Test
    public void downloadsImageVideoAndMultiItemPostsIntoHistory() throws Exception {
        site = new SiteServer().file(CDN + "i1.jpg", 700).file(CDN + "c2.jpg", 600).file(CDN + "v2.mp4", 3000)
                .file(CDN + "n1.mp4", 900).file(CDN + "n2.jpg", 500);
        open("IMG", "i1.jpg", null);
        assertNull(a.findViewById(R.id.download_video));
        menu(R.id.download_img);
        assertTrue(host.waitFor(() -> listed().contains("IMG"), 10000));
        assertEquals(700, file("i1.jpg").length());
        assertEquals(View.GONE, a.findViewById(R.id.ly_progress).getVisibility());
        assertEquals("Image saved", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.red_dot).getVisibility());
        assertEquals(1, HistoryDao.getInstance().findByUrl(a, POST + "IMG/").size());

        open("VID", "c2.jpg", "v2.mp4");
        menu(R.id.download_video);
        assertTrue(host.waitFor(() -> listed().startsWith("VID") && saved("v2.mp4", "c2.jpg"), 10000));
        assertEquals(3000, file("v2.mp4").length());
        assertEquals("Video saved", ShadowToast.getTextOfLatestToast());

        open("MULTI", "n1.jpg", null, "n1:video", "n2");
        menu(R.id.download_video);
        assertTrue(host.waitFor(() -> listed().startsWith("MULTI") && saved("n1.mp4", "n2.jpg"), 10000));
        assertFalse(file("n1.jpg").exists());
        assertEquals(1, HistoryDao.getInstance().findByUrl(a, POST + "MULTI/").size());
    }

    @Test
    public void showsProgressCancelsAndDoesNotFetchSavedFilesAgain() throws Exception {
        site = new SiteServer().slowFile(CDN + "s1.mp4", 100000, 10000).slowFile(CDN + "s2.jpg", 100000, 10000);
        open("SLOW", "s1.jpg", null, "s1:video", "s2");
        menu(R.id.download_video);
        TextView percent = a.findViewById(R.id.tv_progress);
        assertTrue(host.waitFor(() -> percent.isShown() && !percent.getText().toString().equals("0%"), 10000));
        assertEquals("2 left", ((TextView) a.findViewById(R.id.tv_total_task)).getText().toString());
        a.findViewById(R.id.tv_cancel).performClick();
        host.settle(1500);
        assertEquals(View.GONE, a.findViewById(R.id.ly_progress).getVisibility());
        assertFalse(file("s1.mp4").exists() || file("s2.jpg").exists());

        // Files on disk: their saved toasts, no download.
        assertTrue(file("c3.jpg").createNewFile() && file("v3.mp4").createNewFile());
        open("SAVED", "c3.jpg", "v3.mp4");
        int requests = site.requestCount();
        menu(R.id.download_video);
        assertEquals("Video saved", ShadowToast.getTextOfLatestToast());
        menu(R.id.download_img);
        assertEquals("Image saved", ShadowToast.getTextOfLatestToast());
        host.settle(500);
        assertEquals(requests, site.requestCount());
        assertEquals(View.GONE, a.findViewById(R.id.ly_progress).getVisibility());
    }

    private Intent started(Activity from, String action) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        intent = Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
        assertEquals(action, intent.getAction());
        return intent;
    }

    private static String path(Uri uri) {
        assertEquals("com.dralavia.videodownloaderforinstagram.fileprovider", uri.getAuthority());
        return uri.getLastPathSegment();
    }

    @Test
    public void opensRepostsAndSharesTheSavedFiles() throws Exception {
        site = new SiteServer().file(CDN + "o1.jpg", 400);
        open("OPEN", "o1.jpg", null);
        a.findViewById(R.id.image).performClick();
        assertTrue(host.waitFor(() -> file("o1.jpg").exists(), 10000));
        host.settle(300);
        a.findViewById(R.id.image).performClick();
        Activity pre = host.follow(a);
        assertTrue(pre instanceof ImagePreActivity);
        assertEquals(file("o1.jpg").getPath(), ((FileInfo) pre.getIntent().getSerializableExtra("fileInfo")).getFilePath());
        menu(R.id.download_repost);
        Intent repost = started(a, Intent.ACTION_SEND);
        assertEquals("com.instagram.android", repost.getPackage());
        assertEquals("image/*", repost.getType());
        assertEquals("o1.jpg", path(repost.getParcelableExtra(Intent.EXTRA_STREAM)));

        assertTrue(file("v4.mp4").createNewFile() && file("m1.mp4").createNewFile() && file("m2.jpg").createNewFile());
        open("VIDEO", "c4.jpg", "v4.mp4");
        a.findViewById(R.id.ly_video).performClick();
        Intent play = started(a, Intent.ACTION_VIEW);
        assertEquals("video/*", play.getType());
        assertEquals("v4.mp4", path(play.getData()));

        open("MULTI", "m1.jpg", null, "m1:video", "m2");
        menu(R.id.download_share);
        List<Uri> uris = started(a, Intent.ACTION_SEND_MULTIPLE).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("m1.mp4m2.jpg", path(uris.get(0)) + path(uris.get(1)));
        a.findViewById(R.id.image).performClick();
        Activity multi = host.follow(a);
        ViewPager pager = multi.findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        multi.findViewById(R.id.video_preview).performClick();
        assertEquals("m1.mp4", path(started(multi, Intent.ACTION_VIEW).getData()));
    }
}
