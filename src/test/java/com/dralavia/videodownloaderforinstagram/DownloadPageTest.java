/*
 * Robolectric tests of the download page's link handling. A link shared into the launch intent or
 * checked by hand loads its post, the caption colours and copies its hashtags, multi posts show
 * their icon, and the error paths show their snackbar or toasts. On a later start, a clipboard
 * link is pasted and fetched, and a post already in history is restored without a request.
 * HtmlParser is also checked directly on og tags, sidecar items and the save paths they produce.
 * page builds og-tag HTML from a compact string, later seeds a non-first start with a saved post,
 * and the small helpers find views, wait for the load and read toasts.
 */
package com.dralavia.videodownloaderforinstagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dralavia.videodownloaderforinstagram.vo.HtmlVo;
import com.dralavia.videodownloaderforinstagram.vo.User;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import unnamed.DownloadManager;
import unnamed.HistoryDao;
import unnamed.HtmlParser;
import unnamed.PrefsStore;

/** The download page: posts got from their links, the error paths, the parser. */
@RunWith(RobolectricTestRunner.class)
public class DownloadPageTest {
    /**
     * P is the post-link prefix; CDN is the media host used in og tags and item links.
     */
    private static final String P = "http://www.instagram.com/p/", CDN = "http://cdn.test/";
    /**
     * A sidecar of two items: m0, a video with its cover, and m1, an image. The multi page and the
     * parser test both use it.
     */
    private static final String MULTI = "<script>window._sharedData = {\"graphql\":{\"shortcode_media\":"
            + "{\"edge_sidecar_to_children\":{\"edges\":[{\"node\":{\"display_url\":\"" + CDN + "m0.jpg\",\"is_video\":true,\"video_url\":\""
            + CDN + "m0.mp4\"}},{\"node\":{\"display_url\":\"" + CDN + "m1.jpg\",\"is_video\":false}}]}}}};</script>";

    private final AppHost host = new AppHost();
    private SiteServer site;
    private MainActivity a;

    @After
    public void tearDown() throws Exception {
        host.close();
        if (site != null) {
            site.close();
        }
    }

    /** A page of og tags written as "og:x=content ...". */
    private static String page(String meta) {
        // Each og:name=value token becomes a meta tag whose value runs up to the next whitespace,
        // so spaces inside a value are written as &#32;, which the parser decodes, as the caption
        // checks below show.
        return "<html><head>" + meta.replaceAll("(og:\\w+)=(\\S*)", "<meta property=\"$1\" content=\"$2\">") + "</head></html>";
    }

    /** A start after the first one (same version code); the post OLD/ in the history, its image saved. */
    private void later() throws Exception {
        // Storing the installed version code makes this launch count as a later start.
        new PrefsStore(host.app).saveVersionCode(DownloadManager.getVersionCode(host.app));
        HtmlVo old = new HtmlVo();
        old.url = P + "OLD/";
        old.title = "old";
        old.imageUrl = CDN + "o.jpg";
        HistoryDao.getInstance().add(host.app, old);
        // The empty file at the post's image path is what makes OLD count as downloaded later on.
        assertTrue(new File(old.getImagePath(host.app)).createNewFile());
    }

    private View v(int id) {
        return a.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    private boolean shown(int id) {
        // A view missing from the layout counts as not shown; isShown also needs every ancestor to
        // be visible.
        return v(id) != null && v(id).isShown();
    }

    private void loaded() {
        assertTrue(host.waitFor(() -> shown(R.id.ly_img), 10000));
    }

    /**
     * Sends the text through the keyboard's Done action rather than the check button.
     */
    private void done(String url) {
        ((EditText) v(R.id.url)).setText(url);
        ((EditText) v(R.id.url)).onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private void copy(String text) {
        ((ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", text));
        // Settles so the app can respond to the new clip before the test goes on.
        host.settle(300);
    }

    private void toast(String text) {
        // Polls the latest toast for up to 5 s; the expected text doubles as the failure message.
        assertTrue(text, host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    @Test
    public void sharedOrCheckedLinkShowsItsPostCaptionAndCopies() throws Exception {
        // Two pages: IMG, whose title has four words, two of them hashtags; and MUL, a reel link
        // on the bare domain with a description and the two-item sidecar.
        site = new SiteServer().page(P + "IMG/", page("og:image=" + CDN + "a.jpg og:title=Sea&#32;#sun&#32;and&#32;#sky"))
                .page("http://instagram.com/reel/MUL/", page("og:image=" + CDN + "m0.jpg og:description=two") + MULTI);
        a = (MainActivity) host.launch(P + "IMG/");
        loaded();
        // First start: the how-to card went with the post.
        assertEquals(View.GONE, v(R.id.ly_howto).getVisibility());
        assertEquals("Sea #sun and #sky", text(R.id.tag));
        // Each hashtag gets its own ForegroundColorSpan, so #sun and #sky make 2; the range 0 to
        // 99 covers the whole caption.
        assertEquals(2, ((Spanned) ((TextView) v(R.id.tag)).getText()).getSpans(0, 99, ForegroundColorSpan.class).length);
        assertTrue(!shown(R.id.ly_video) && !shown(R.id.multi_icon));
        v(R.id.tv_copy_all).performClick();
        assertEquals("Sea #sun and #sky", DownloadManager.getClipboardText(a));
        v(R.id.tv_copy_hashtag).performClick();
        // Copy hashtag joins the tags with single spaces.
        assertEquals("#sun #sky", DownloadManager.getClipboardText(a));

        ((EditText) v(R.id.url)).setText("http://instagram.com/reel/MUL/");
        v(R.id.check).performClick();
        loaded();
        // A multi post whose first item is a video shows both the multi icon and the video block;
        // with no hashtag in its caption, the copy-hashtag control is hidden.
        assertTrue(shown(R.id.multi_icon) && shown(R.id.ly_video) && !shown(R.id.tv_copy_hashtag));
        assertEquals("two", text(R.id.tag));
    }

    @Test
    public void errorsShowTheirMessages() throws Exception {
        // ERR answers 500 and GONE 404, covering the network-error and not-found paths.
        site = new SiteServer().status(P + "ERR/", 500).status(P + "GONE/", 404);
        later();
        // A later start pastes and fetches the clipboard's link; Retry does it again.
        copy(P + "ERR/");
        a = (MainActivity) host.launch(null);
        // The clipboard's link was pasted into the field at launch.
        assertEquals(P + "ERR/", text(R.id.url));
        assertTrue(host.waitFor(() -> shown(R.id.snackbar_action), 5000));
        assertEquals("Network error", text(R.id.snackbar_text));
        v(R.id.snackbar_action).performClick();
        // Retry fetched again: the launch's request plus this one make 2.
        assertTrue(host.waitFor(() -> site.requestCount() == 2, 5000));

        ((EditText) v(R.id.url)).setText("");
        v(R.id.check).performClick();
        // An empty field brings up the how-to card instead of fetching.
        assertTrue(shown(R.id.ly_howto));
        done("http://example.com/p/A/");
        assertTrue(!shown(R.id.ly_howto));
        toast("Only Instagram post links are supported");
        // A rejected link is also tinted red in the field.
        assertEquals(a.getResources().getColor(R.color.red), ((EditText) v(R.id.url)).getCurrentTextColor());
        done(P + "GONE/");
        toast("Post not found");
        done(P + "OLD/");
        toast("Already downloaded");
        // A post already downloaded moves the pager to page 1, History, without a request. That
        // makes 3 requests in all, ERR twice and GONE once, since the example.com link was
        // rejected before any fetch.
        assertEquals(1, ((ViewPager) v(R.id.viewpager)).getCurrentItem());
        assertEquals(3, site.requestCount());

        v(R.id.ly_nav_howto).performClick();
        host.settle(300);
        // The how-to entry returns the pager to page 0 and shows the card again.
        assertEquals(0, ((ViewPager) v(R.id.viewpager)).getCurrentItem());
        assertTrue(shown(R.id.ly_howto));
    }

    @Test
    public void clipboardRestoresFetchesAndPastesAndTheFacebookCardOpensItsLink() throws Exception {
        site = new SiteServer().page(P + "VID/", page("og:video=" + CDN + "v.mp4 og:image=" + CDN + "v.jpg og:title=clip"));
        later();
        User.getInstance(host.app).setNewUser(false);
        User.getInstance(host.app).save(host.app);
        copy(P + "OLD/");
        a = (MainActivity) host.launch(null);
        loaded();
        assertEquals("old", text(R.id.tag));
        // OLD was restored from history: its title shows and no page was requested.
        assertEquals(0, site.requestCount());

        v(R.id.guide_facebook_layout).performClick();
        // The guide card opens the mobile Facebook page by its URL, then hides.
        assertEquals("https://m.facebook.com/", shadowOf(a).getNextStartedActivity().getDataString());
        host.settle(100);
        assertTrue(!shown(R.id.guide_facebook_layout));

        copy(P + "VID/");
        // Copying while the activity runs fetches the new link with no launch or click.
        loaded();
        assertTrue(shown(R.id.ly_video) && !shown(R.id.multi_icon));
        assertEquals("clip", text(R.id.tag));

        // The field's menu paste goes the paste path.
        copy("hello");
        ((EditText) v(R.id.url)).onTextContextMenuItem(android.R.id.paste);
        // Paste puts the clip in the field even when it isn't a link, and the check then rejects
        // it.
        assertEquals("hello", text(R.id.url));
        toast("Only Instagram post links are supported");
    }

    @Test
    public void parserReadsOgTagsAndItemsAndPathsFollowMediaLinks() {
        // The parser gets a fixed request URL; resLink falls back to it unless og:url is present.
        String url = P + "X/";
        HtmlVo vo = new HtmlParser(host.app, url, page("og:image=" + CDN + "i.jpg?s=1 og:description=d&#32;#e&amp;f")).parse();
        // Trace: the description d&#32;#e&amp;f decodes to d #e&f; its only hashtag is #e, because
        // the & ends it; resLink is the request URL since there is no og:url; and the type is 0
        // for an image.
        assertEquals("d #e&f|#e|" + url + "|0", vo.title + "|" + vo.hashTag + "|" + vo.resLink + "|" + vo.getType());
        vo = new HtmlParser(host.app, url, page("og:title=t og:description=d og:url=" + P + "Y/ og:video=" + CDN + "v.mp4 og:image=" + CDN + "i.jpg")).parse();
        // og:title wins over og:description, no hashtag gives an empty string, og:url replaces
        // resLink, and og:video makes the type 1.
        assertEquals("t||" + P + "Y/|1", vo.title + "|" + vo.hashTag + "|" + vo.resLink + "|" + vo.getType());
        vo = new HtmlParser(host.app, url, page("og:title=t")).parse();
        // Without og:image, either a null result or one with no image passes.
        assertTrue(vo == null || vo.imageUrl == null);

        // Items in order; files named by the media link, in the default folder or the user's.
        vo = new HtmlParser(host.app, url, page("og:image=" + CDN + "m0.jpg") + MULTI).parse();
        // A sidecar post is type 8, and its items keep their order: m0 the video, then m1 the
        // image.
        assertEquals(8, vo.getType());
        assertTrue(vo.noteArray.get(0).isVideo() && !vo.noteArray.get(1).isVideo());
        // The first item's image path equals the post's, since both come from m0.jpg; files take
        // the link's last segment as their name.
        assertEquals(vo.getImagePath(host.app), vo.noteArray.get(0).getImagePath(host.app));
        assertTrue(vo.getImagePath(host.app).endsWith("/download/m0.jpg"));
        assertTrue(vo.noteArray.get(0).getVideoPath(host.app).endsWith("/download/m0.mp4"));
        // Once a download dir is set, paths switch to it, so m1 becomes /sdcard/mine/m1.jpg.
        User.getInstance(host.app).setDownloadDir("/sdcard/mine");
        assertEquals("/sdcard/mine/m1.jpg", vo.noteArray.get(1).getImagePath(host.app));
    }
}
