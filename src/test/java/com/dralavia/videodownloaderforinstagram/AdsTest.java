/*
 * Robolectric tests of the app's ad wiring: how placement lists are built and reordered from the
 * user's debug configs, how Back waits for a loaded exit ad and shows it in a dialog whose button
 * finishes the activity, and where ad rows land in the History list. Each test drives the app
 * through its own AppHost, which runs the main looper, started services and permission answers.
 * tearDown closes the host and any SiteServer so singletons and downloads don't carry over to the
 * next test. Helpers turn an AdList into its keys, read an ad row's label and draw an upward drag.
 */
package com.dralavia.videodownloaderforinstagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dralavia.videodownloaderforinstagram.fragment.FinishedFileFragment;
import com.dralavia.videodownloaderforinstagram.vo.FileInfo;
import com.dralavia.videodownloaderforinstagram.vo.HtmlVo;
import com.dralavia.videodownloaderforinstagram.vo.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AdEntry;
import unnamed.AdList;
import unnamed.AdPlacements;
import unnamed.ExitAdLoader;
import unnamed.ExitDialog;
import unnamed.HistoryDao;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * JUnit builds a new instance per test method, so each test gets a fresh host whose
     * constructor registers free storage and clears FileProvider's cached roots.
     */
    private final AppHost host = new AppHost();
    /**
     * Only the history test serves pages; elsewhere it stays null, which tearDown checks.
     */
    private SiteServer site;

    @After
    public void tearDown() throws Exception {
        // The host goes first: it pauses downloads and runs the looper, then destroys the
        // activities and services it started.
        host.close();
        if (site != null) {
            site.close();
        }
    }

    @Test
    public void placementListIsBuiltAndOrderedByItsConfig() {
        User user = User.getInstance(host.app);
        // No config here: the whole list, in the placement's order.
        assertEquals(Arrays.asList("a-i-h", "vk", "a-i-r"), keys(AdPlacements.getFullAds(host.app, new AdList())));

        // The debug overrides are configs: the named entries, in the config's order.
        user.isDebugEnable = true;
        // With isDebugEnable true, the override is a JSON array of keys; the expected result shows
        // the list reordered to match it, a-i-r before a-i-h, with vk dropped because it isn't
        // named.
        user.setFull("[\"a-i-r\",\"a-i-h\"]");
        assertEquals(Arrays.asList("a-i-r", "a-i-h"), keys(AdPlacements.getFullAds(host.app, new AdList())));
        // The card dialog's "Admob Advance" names the list placements' AdMob entries too; unknown keys add nothing.
        user.setBigCard("[\"s\",\"a-n-r\",\"a-n-h\",\"f-n\"]");
        // Four names in, three keys out: s, a-n-r and a-n-h are kept in the config's order and f-n
        // is skipped.
        assertEquals(Arrays.asList("s", "a-n-r", "a-n-h"), keys(AdPlacements.getHistoryCardAds(host.app, new AdList())));
        // An unreadable config keeps the list as it is.
        user.setBigCard("[a-n-h");
        // The broken bigCard value is checked against the exit-card list, whose expected result is
        // its own four-key order: a-n-h, vk, a-n-r, s.
        assertEquals(Arrays.asList("a-n-h", "vk", "a-n-r", "s"), keys(AdPlacements.getExitAppCardAds(host.app, new AdList())));
    }

    @Test
    public void backShowsTheExitDialogOnceTheExitAdIsLoadedAndItsButtonExits() throws Exception {
        MainActivity activity = (MainActivity) host.launch(null);
        // Back is only expected to show the dialog once the exit ad singleton reports loaded, so
        // the test first waits up to 5 s of looper time.
        assertTrue(host.waitFor(() -> ExitAdLoader.getInstance().isLoaded(), 5000));

        // Back opens the exit dialog instead of finishing; settle lets the dialog show before it
        // is inspected.
        activity.onBackPressed();
        host.settle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ExitDialog);
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        ViewGroup adSlot = dialog.findViewById(R.id.ly_exit_ad);
        // The slot holds exactly one child, the inflated ad, and its label reads Ad.
        assertEquals(1, adSlot.getChildCount());
        assertEquals("Ad", ((TextView) adSlot.findViewById(R.id.ad_label)).getText().toString());

        // One click must both dismiss the dialog and finish the activity.
        dialog.findViewById(R.id.btn_exit).performClick();
        host.settle(100);
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void historyListGetsItsAdRowsWhereInsertAdItemsPutsThem() throws Exception {
        site = new SiteServer();
        // Seven posts, P0 to P6, each with its own page and image link, go into the history before
        // launch, so the list starts with 7 rows.
        for (int i = 0; i < 7; i++) {
            HtmlVo post = new HtmlVo();
            post.url = "http://www.instagram.com/p/P" + i + "/";
            post.imageUrl = "http://www.instagram.com/media/p" + i + ".jpg";
            post.title = "post " + i;
            HistoryDao.getInstance().add(host.app, post);
        }
        MainActivity activity = (MainActivity) host.launch(null);
        // The TabLayout's first child is its tab strip; clicking strip child 1 selects the second
        // tab, the History page.
        ViewGroup tabStrip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tablayout)).getChildAt(0);
        tabStrip.getChildAt(1).performClick();
        host.settle(300);
        // The fragment is found by type among the manager's fragments; if several match, the last
        // wins, and if none does, the next line throws.
        FinishedFileFragment history = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof FinishedFileFragment) {
                history = (FinishedFileFragment) f;
            }
        }
        final ListView list = history.getView().findViewById(R.id.list_view);
        assertEquals(7, list.getCount());

        // The list ad is asked for when a scroll stops at the list's end.
        for (int i = 0; i < 5 && list.getCount() == 7; i++) {
            drag(list);
            host.waitFor(() -> list.getCount() > 7, 1000);
        }
        List<Integer> adRows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Rows whose FileInfo has file type 1000 are counted as ad rows.
            if (((FileInfo) list.getItemAtPosition(i)).getFileType() == 1000) {
                adRows.add(i);
            }
        }
        // 7 posts: one at 2, then one after every 4 posts.
        assertEquals(Arrays.asList(2, 7), adRows);
        assertEquals(9, list.getCount());

        // Each ad row shows the list ad: the one at the end, and the one at 2 once back at the top.
        list.setSelection(8);
        host.settle(100);
        assertEquals("Ad", adLabel(list, 7));
        list.setSelection(0);
        host.settle(100);
        assertEquals("Ad", adLabel(list, 2));
    }

    private static List<String> keys(AdList list) {
        List<String> keys = new ArrayList<>();
        // AdList is iterated as AdEntry items, and only each key is kept, in iteration order.
        for (AdEntry entry : list) {
            keys.add(entry.getKey());
        }
        return keys;
    }

    private static String adLabel(ListView list, int position) {
        // ListView children are only the rows on screen, so the absolute position is shifted by
        // the first visible one; for example, position 7 with row 5 first visible is child 2. The
        // method returns null when the row has no ad label.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        TextView label = row.findViewById(R.id.ad_label);
        return label == null ? null : label.getText().toString();
    }

    /** A finger drawn up the list. */
    private static void drag(View view) {
        // All the events share down time t and are 10 ms apart, so the list sees one gesture.
        long t = SystemClock.uptimeMillis();
        // The drag starts at 90% of the height and moves up 15% five times, ending at 15%: a 75%
        // drag that scrolls the list toward its end.
        float x = view.getWidth() / 2f, y = view.getHeight() * 0.9f, step = view.getHeight() * 0.15f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * step, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y - 5 * step, 0));
    }
}
