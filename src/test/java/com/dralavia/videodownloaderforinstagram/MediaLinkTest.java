/*
 * Tests module 1's web page, which reacts to resource loads of media links with an AlertDialog,
 * and three helpers used alongside it: UrlChecker, EmailAppDetector and a FileFontProvider. load
 * passes a URL straight to the page's WebViewClient.onLoadResource and decides whether a new
 * dialog opened by comparing the count of shown dialogs before and after. The download test
 * follows a link through the saved file and the history row to the History tab.
 */
package com.dralavia.videodownloaderforinstagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dralavia.videodownloaderforinstagram.vo.FileInfo;
import com.dralavia.videodownloaderforinstagram.vo.HistoryVo;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.DownloadManager;
import unnamed.EmailAppDetector;
import unnamed.FontLookup;
import unnamed.FontProvider;
import unnamed.HistoryDao;
import unnamed.UrlChecker;

/** Media links of module 1's page: the download dialog; the link checks, e-mail apps, fonts. */
@RunWith(RobolectricTestRunner.class)
public class MediaLinkTest {
    /**
     * openFacebookPage serves this link as a 3000-byte file.
     */
    private static final String MP4 = "http://cdn.example.com/v/clip.mp4";

    private final AppHost host = new AppHost();
    private SiteServer site;
    private MainActivity a;
    private WebView web;

    @After
    public void tearDown() throws Exception {
        host.close();
        if (site != null) {
            site.close();
        }
    }

    private void openFacebookPage() throws Exception {
        site = new SiteServer().file(MP4, 3000);
        // Module 1 is written to the "user" preferences with commit before launch, so the activity
        // opens on the web page.
        host.app.getSharedPreferences("user", 0).edit().putInt("currentModule", 1).commit();
        a = (MainActivity) host.launch(null);
        web = a.findViewById(R.id.webview);
    }

    /** The page loads url; the dialog it opens, or null when none opened. */
    private AlertDialog load(String url) {
        // The shown-dialog count taken before the load; an unchanged count afterwards makes load
        // return null.
        int shown = ShadowDialog.getShownDialogs().size();
        shadowOf(web).getWebViewClient().onLoadResource(web, url);
        host.settle(100);
        return ShadowDialog.getShownDialogs().size() == shown ? null : (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The label is read before the click, so callers can check which button they pressed.
     */
    private String click(AlertDialog d, int button) {
        String text = d.getButton(button).getText().toString();
        d.getButton(button).performClick();
        host.settle(100);
        return text;
    }

    @Test
    public void downloadSavesTheLinkAndTheHistoryTabListsIt() throws Exception {
        openFacebookPage();
        AlertDialog d = load(MP4);
        assertEquals("A video was found on this page.", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Download", click(d, AlertDialog.BUTTON_POSITIVE));
        // The file is named after the link's last path segment and must reach the full 3000 bytes
        // within 10000 ms.
        File file = new File(DownloadManager.getSaveDir(a), "clip.mp4");
        assertTrue(host.waitFor(() -> file.length() == 3000, 10000));
        // The video link is recorded in the history with type 2.
        assertEquals(2, HistoryDao.getInstance().findByDownloadLink(a, MP4).getType());

        ((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(1);
        host.settle(200);
        ListView list = a.findViewById(R.id.list_view);
        assertTrue(host.waitFor(() -> list.getCount() > 0 && "clip.mp4".equals(((FileInfo) list.getItemAtPosition(0)).getTitle()), 5000));
    }

    @Test
    public void watchPlaysTheLinkAndEachLinkOpensOneDialogAtATime() throws Exception {
        openFacebookPage();
        // While the first dialog is pending, the same link opens no second one; a YouTube link, a
        // path without an extension and a PDF open none.
        AlertDialog d = load(MP4);
        assertNull(load(MP4));
        assertNull(load("http://www.youtube.com/v/clip.mp4"));
        assertNull(load("http://cdn.example.com/v/page"));
        assertNull(load("http://cdn.example.com/v/doc.pdf"));
        assertEquals("Watch", click(d, AlertDialog.BUTTON_NEUTRAL));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(MP4, view.getDataString());
        assertEquals("video/*", view.getType());

        // Watch and Cancel clear the pending mark: the link opens the dialog again.
        assertEquals("Cancel", click(load(MP4), AlertDialog.BUTTON_NEGATIVE));

        // An audio link names its file; once in the history it only toasts, a video offers "download again".
        String mp3 = "http://cdn.example.com/a/song.m4a?x=1";
        d = load(mp3);
        assertEquals("song.mp3", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        click(d, AlertDialog.BUTTON_NEGATIVE);
        // History rows are added with type 4 for the audio link and 2 for the video, so the next
        // loads treat both as downloaded.
        for (String link : new String[]{mp3, MP4}) {
            HistoryVo vo = new HistoryVo();
            vo.setType(link.equals(mp3) ? 4 : 2);
            vo.setVideoUrl(link);
            HistoryDao.getInstance().add(a, vo);
        }
        // A known audio link opens no dialog and only shows the toast.
        assertNull(load(mp3));
        assertEquals("Already downloaded", ShadowToast.getTextOfLatestToast());
        d = load(MP4);
        assertEquals("Download again", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(d, AlertDialog.BUTTON_NEGATIVE);
    }

    @Test
    public void linkChecks() {
        UrlChecker checker = UrlChecker.getInstance();
        assertTrue(checker.isYoutubeLink("https://m.YouTube.com/watch?v=1"));
        assertFalse(checker.isYoutubeLink(MP4));
        // expired_array in the "prefs" preferences lists this exact link as expired.
        String expired = MP4 + "?t=1&e=1";
        host.app.getSharedPreferences("prefs", 0).edit()
                .putString("expired_array", "[{\"id\":1,\"downloadLink\":\"" + expired + "\"}]").commit();
        // As asserted: an expired second link is not existing; the same path with only a different
        // t query is; a first link without a query is not; a different path is not.
        assertFalse(checker.isExistingLink(host.app, MP4 + "?t=1", expired));
        assertTrue(checker.isExistingLink(host.app, MP4 + "?t=1", MP4 + "?t=2"));
        assertFalse(checker.isExistingLink(host.app, MP4, MP4 + "?t=2"));
        assertFalse(checker.isExistingLink(host.app, MP4 + "?t=1", "http://cdn.example.com/w.mp4?t=1"));
    }

    @Test
    public void emailAppsAreFoundByTheirPackages() {
        EmailAppDetector detector = EmailAppDetector.getInstance();
        // No mail package is installed at first; the Gmail package alone then satisfies
        // hasGmailApp but not hasEmailApp.
        assertFalse(detector.hasGmailApp(host.app) || detector.hasEmailApp(host.app));
        PackageInfo gmail = new PackageInfo();
        gmail.packageName = "com.google.android.gm";
        shadowOf(host.app.getPackageManager()).installPackage(gmail);
        assertTrue(detector.hasGmailApp(host.app));
        assertFalse(detector.hasEmailApp(host.app));
        PackageInfo email = new PackageInfo();
        email.packageName = "com.android.email";
        shadowOf(host.app.getPackageManager()).installPackage(email);
        assertTrue(detector.hasEmailApp(host.app));
    }

    private FontLookup.FontEntry font(String name, int weight, boolean italic) {
        // The entry's URI comes from the app's FileProvider for a file in external storage; only
        // b.ttf is actually written.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        return new FontLookup.FontEntry(FileProvider.getUriForFile(host.app, host.app.getPackageName() + ".fileprovider", file), weight, italic);
    }

    @Test
    public void typefaceOfTheEntryNearestTheStyle() throws Exception {
        Files.write(new File(Environment.getExternalStorageDirectory(), "b.ttf").toPath(), new byte[100]);
        // Three entries: regular 400, bold 700, and bold italic 700.
        FontLookup.FontEntry[] entries = {font("r.ttf", 400, false), font("b.ttf", 700, false), font("bi.ttf", 700, true)};
        // FileFontProvider is loaded by name and built through its no-argument constructor, made
        // accessible first.
        Constructor<?> c = Class.forName("unnamed.FileFontProvider").getDeclaredConstructor();
        c.setAccessible(true);
        FontProvider provider = (FontProvider) c.newInstance();
        // BOLD maps to the 700 non-italic entry, whose file exists, so a typeface is returned.
        assertNotNull(provider.createFromFontEntries(host.app, null, entries, Typeface.BOLD));
        // NORMAL and BOLD_ITALIC map to r.ttf and bi.ttf, which are missing, so both return null.
        assertNull(provider.createFromFontEntries(host.app, null, entries, Typeface.NORMAL));
        assertNull(provider.createFromFontEntries(host.app, null, entries, Typeface.BOLD_ITALIC));
        // The cache directory holds no files once the lookups are done.
        assertEquals(0, host.app.getCacheDir().list().length);
    }
}
