/*
 * Tests the History page (page 1) of MainActivity. seed writes made-up posts into HistoryDao and
 * optionally creates their files. openHistory launches the screen, moves the pager to page 1 and
 * takes the list from the FinishedFileFragment. The helpers read rows through the adapter's
 * FileInfo items, locate them by caption, and drive them with synthetic touches and toolbar menu
 * actions; assertions compare comma-joined captions. The SiteServer is given the pages and file
 * sizes for the URLs the app fetches.
 */
package com.dralavia.videodownloaderforinstagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dralavia.videodownloaderforinstagram.fragment.FinishedFileFragment;
import com.dralavia.videodownloaderforinstagram.vo.FileInfo;
import com.dralavia.videodownloaderforinstagram.vo.HistoryVo;
import com.dralavia.videodownloaderforinstagram.vo.HtmlVo;
import com.dralavia.videodownloaderforinstagram.vo.Note;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import unnamed.HistoryDao;

/** The History tab (page 1): pages of posts, select mode and delete, posts whose download finishes. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTabTest {
    /**
     * seed builds each post's URL as POST + "P" + i + "/", so every post has its own page link.
     */
    private static final String POST = "http://www.instagram.com/p/";
    private static final String CDN = "http://cdn.example.com/";

    private final AppHost host = new AppHost();
    /**
     * openHistory creates the site when a test has not, so tearDown always finds it set.
     */
    private SiteServer site;
    private MainActivity a;
    private ListView list;

    @After
    public void tearDown() throws Exception {
        host.close();
        site.close();
    }

    /** A made-up post "post i" (type 0 image, 1 video, 8 two items): its file paths, the files made when saved. */
    private List<String> seed(int i, int type, boolean saved) throws Exception {
        // Post URLs, titles and CDN links are derived from i alone, so each seeded post is
        // distinct and its captions are predictable.
        HtmlVo vo = new HtmlVo();
        vo.url = POST + "P" + i + "/";
        vo.title = "post " + i;
        vo.imageUrl = CDN + "i" + i + ".jpg";
        vo.videoUrl = type == 1 ? CDN + "v" + i + ".mp4" : null;
        // The loop runs only for type 8 and adds two notes; for i = 2 their images are n20.jpg and
        // n21.jpg.
        for (int n = 0; type == 8 && n < 2; n++) {
            vo.noteArray.add(new Note());
            vo.noteArray.get(n).imageUrl = CDN + "n" + i + n + ".jpg";
        }
        HistoryDao.getInstance().add(host.app, vo);
        List<String> paths = new ArrayList<>();
        for (Note note : vo.noteArray) {
            paths.add(note.getImagePath(host.app));
        }
        // A type-8 post lists only its notes' paths; type 0 gives one image path, and type 1 gives
        // the image path then the video path.
        if (type != 8) {
            paths.add(vo.getImagePath(host.app));
        }
        if (type == 1) {
            paths.add(vo.getVideoPath(host.app));
        }
        for (String path : paths) {
            // When saved, createNewFile must return true, so the file must not exist yet; when not
            // saved, nothing is written.
            assertTrue(!saved || new File(path).createNewFile());
        }
        return paths;
    }

    private void openHistory() throws Exception {
        site = site == null ? new SiteServer() : site;
        a = (MainActivity) host.launch(null);
        page(1);
        // list is set only from a FinishedFileFragment, and it stays null if that page's fragment
        // is not among the manager's fragments.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof FinishedFileFragment) {
                list = f.getView().findViewById(R.id.list_view);
            }
        }
    }

    private void page(int page) {
        ((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(page);
        host.settle(200);
    }

    /** The post rows' captions, top to bottom (ad rows left out). */
    private String titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            FileInfo info = (FileInfo) list.getItemAtPosition(i);
            // Rows with file type 1000 are the ad rows.
            if (info.getFileType() != 1000) {
                titles.add(info.getTitle());
            }
        }
        return String.join(",", titles);
    }

    /**
     * Scrolls the row into view first so it has a child view; the child index is the adapter
     * position minus the first visible position. Throws with the caption when no row matches.
     */
    private View row(String title) {
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(((FileInfo) list.getItemAtPosition(i)).getTitle())) {
                list.setSelection(i);
                host.settle(100);
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        throw new AssertionError(title);
    }

    /** A finger put on the list at y0, drawn to y1 and lifted (a tap when they are equal). */
    private void touch(float y0, float y1) {
        // Sends a down event, five moves 100 ms apart, and an up event at 1000 ms; from y0 = 900
        // to y1 = 100 the moves land at 740, 580, 420, 260 and 100.
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        for (int i = 1; i <= 5; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 5, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y1, 0));
        host.settle(200);
    }

    private void tap(String title) {
        View row = row(title);
        // Down and up at the row's vertical centre, so the list sees a tap on that row.
        touch(row.getTop() + row.getHeight() / 2f, row.getTop() + row.getHeight() / 2f);
    }

    private void menu(String title) {
        // Finds the toolbar item by its title text and runs its action, so a renamed item fails
        // with an AssertionError naming it.
        Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                host.settle(200);
                return;
            }
        }
        throw new AssertionError(title);
    }

    /**
     * Only checkboxes that are visible and checked count, so outside select mode this returns an
     * empty string.
     */
    private String checked() {
        List<String> titles = new ArrayList<>();
        for (String title : titles().split(",")) {
            CheckBox box = row(title).findViewById(R.id.cb_select);
            if (box.getVisibility() == View.VISIBLE && box.isChecked()) {
                titles.add(title);
            }
        }
        return String.join(",", titles);
    }

    @Test
    public void listsNewestFirstEightRowsAPageAndTheNextOnScrollStop() throws Exception {
        for (int i = 0; i < 10; i++) {
            // Types cycle 0, 1, 8, so post 7 (7 % 3 = 1) is a video and post 8 (8 % 3 = 2) has two
            // items, as the row checks below expect.
            seed(i, new int[]{0, 1, 8}[i % 3], false);
        }
        openHistory();
        // The first page holds eight rows, newest first: posts 9 to 2.
        assertEquals("post 9,post 8,post 7,post 6,post 5,post 4,post 3,post 2", titles());
        assertEquals("post 7", ((TextView) row("post 7").findViewById(R.id.tag)).getText().toString());
        assertEquals(View.VISIBLE, row("post 7").findViewById(R.id.ly_video).getVisibility());
        assertEquals(View.VISIBLE, row("post 8").findViewById(R.id.multi_icon).getVisibility());

        // The list drawn up to its end: when it stops, the second page comes.
        list.setSelection(0);
        // Eight captions make a 55-character string and ten make 69, so a length below 64 means
        // the second page has not come yet; the test swipes up at most five times.
        for (int n = 0; n < 5 && titles().length() < 64; n++) {
            touch(list.getHeight() * 0.9f, list.getHeight() * 0.1f);
        }
        assertEquals("post 9,post 8,post 7,post 6,post 5,post 4,post 3,post 2,post 1,post 0", titles());
    }

    @Test
    public void selectModeTogglesRowsSelectsAllOrNoneAndDeletesFilesAndRows() throws Exception {
        // kept holds the files of posts 0 and 3 (images), and gone holds post 1's image and video
        // plus post 2's two note images.
        List<String> kept = seed(0, 0, true), gone = seed(1, 1, true);
        gone.addAll(seed(2, 8, true));
        kept.addAll(seed(3, 0, true));
        openHistory();
        // This first "delete" enters select mode; the one after the taps deletes the checked rows.
        menu("delete");
        tap("post 3");
        tap("post 1");
        assertEquals("post 3,post 1", checked());
        // "select all" toggles: the first press checks every row, the second unchecks them all.
        menu("select all");
        assertEquals("post 3,post 2,post 1,post 0", checked());
        menu("select all");
        assertEquals("", checked());
        tap("post 2");
        tap("post 1");

        menu("delete");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog);
        // Deletion runs behind a ProgressDialog; the checks wait up to 5000 ms for it to close.
        assertTrue(host.waitFor(() -> !dialog.isShowing(), 5000));
        for (String path : gone) {
            assertFalse(path, new File(path).exists());
        }
        for (String path : kept) {
            assertTrue(path, new File(path).exists());
        }
        List<HistoryVo> rows = HistoryDao.getInstance().queryPage(a, 10, 0);
        // The extra term adds the whole list to the failure message when there are not exactly two
        // rows.
        assertEquals("post 3post 0", rows.get(0).getTitle() + rows.get(1).getTitle() + (rows.size() == 2 ? "" : rows));
        assertEquals("post 3,post 0", titles());
        // Back in normal mode.
        assertEquals(View.GONE, row("post 3").findViewById(R.id.cb_select).getVisibility());
    }

    @Test
    public void finishedDownloadsComeOnTopAndADownloadAgainKeepsItsRow() throws Exception {
        // i0.jpg (500 bytes) is served for post 0's later download; each NEW code gets a page with
        // og:image and og:title meta tags and an 800-byte image.
        site = new SiteServer().file(CDN + "i0.jpg", 500);
        String[] codes = {"NEW1", "NEW2"};
        for (String code : codes) {
            site.page(POST + code + "/", "<html><head><meta property=\"og:image\" content=\"" + CDN + code
                    + ".jpg\"><meta property=\"og:title\" content=\"" + code + "\"></head></html>").file(CDN + code + ".jpg", 800);
        }
        // Post 0 is seeded without files, so p0, its image path, is missing until the tap below
        // downloads it.
        String p0 = seed(0, 0, false).get(0);
        openHistory();
        assertEquals("post 0", titles());

        // Two posts downloaded on the download page.
        page(0);
        for (String code : codes) {
            ((EditText) a.findViewById(R.id.url)).setText(POST + code + "/");
            // Check loads the post; once the image panel shows, the fab and download_img start the
            // download, and the wait holds until the History list starts with the code.
            a.findViewById(R.id.check).performClick();
            assertTrue(host.waitFor(() -> a.findViewById(R.id.ly_img).getVisibility() == View.VISIBLE, 10000));
            a.findViewById(R.id.fab_download).performClick();
            host.settle(100);
            a.findViewById(R.id.download_img).performClick();
            // Each finished download must appear at the top of the History list.
            assertTrue(host.waitFor(() -> titles().startsWith(code), 10000));
        }
        page(1);
        assertEquals("NEW2,NEW1,post 0", titles());

        // post 0's file is gone: a tap downloads it again, and the post keeps its one row.
        tap("post 0");
        assertTrue(host.waitFor(() -> new File(p0).exists(), 10000));
        host.settle(500);
        // The order is unchanged after the download, so the post kept its single row instead of
        // gaining a new one.
        assertEquals("NEW2,NEW1,post 0", titles());
    }
}
