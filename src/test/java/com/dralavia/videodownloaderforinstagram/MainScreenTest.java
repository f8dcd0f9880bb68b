/*
 * Launches MainActivity and checks its two tabs, that the pager holds one download page and one
 * history page, which drawer entries are shown, and the version text. It then detaches and
 * reattaches every fragment to check that the download page's URL field is shown again after its
 * view is rebuilt.
 */
package com.dralavia.videodownloaderforinstagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.dralavia.videodownloaderforinstagram.fragment.DownloadFragment;
import com.dralavia.videodownloaderforinstagram.fragment.FinishedFileFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void startsWithItsTwoTabsAndDrawerEntries() throws Exception {
        Activity activity = host.launch(null);
        assertTrue(activity instanceof MainActivity);

        TabLayout tabs = activity.findViewById(R.id.tablayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Instagram", tabs.getTabAt(0).getText().toString());
        assertEquals("History", tabs.getTabAt(1).getText().toString());
        // Counting each fragment type makes a duplicated page fail as surely as a missing one.
        int downloadPages = 0, historyPages = 0;
        for (Fragment f : ((MainActivity) activity).getSupportFragmentManager().getFragments()) {
            downloadPages += f instanceof DownloadFragment ? 1 : 0;
            historyPages += f instanceof FinishedFileFragment ? 1 : 0;
        }
        assertEquals(1, downloadPages);
        assertEquals(1, historyPages);

        for (int id : new int[]{R.id.ly_nav_instagram, R.id.ly_nav_facebook, R.id.ly_nav_history, R.id.ly_nav_howto,
                R.id.ly_nav_setting, R.id.ly_nav_video_editor, R.id.ly_nav_video_player, R.id.ly_nav_music_player}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // No browser package in this build: its entry is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.ly_nav_browser).getVisibility());
        assertEquals("1.0", ((android.widget.TextView) activity.findViewById(R.id.tv_version)).getText().toString());

        // After the views are rebuilt, the download page's url field must be on screen again.
        remakeViews((MainActivity) activity);
        assertTrue(activity.findViewById(R.id.url).isShown());
    }

    /** Destroys and makes again each page's view while the pages live on, as a pager does. */
    static void remakeViews(MainActivity activity) {
        // commitNow runs each transaction at once, so each fragment's view is destroyed by the
        // detach before the attach makes it again.
        FragmentManager fm = activity.getSupportFragmentManager();
        for (Fragment f : fm.getFragments()) {
            // Detach and attach are done in separate transactions, so the view really goes away
            // before it is made again.
            fm.beginTransaction().detach(f).commitNow();
            fm.beginTransaction().attach(f).commitNow();
        }
    }
}
