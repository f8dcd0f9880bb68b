/*
 * Drives MainActivity through one AppHost to test Back handling and the exit dialog, the floating
 * window, and the notices shown at start-up. Each test relaunches the activity several times, and
 * later steps see earlier effects through persisted state: User's current module and new-user
 * flag, and the "user" preferences. The floating window is an overlay view found in the window
 * manager by its id. The tests read dialogs from ShadowDialog.
 */
package com.dralavia.videodownloaderforinstagram;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dralavia.videodownloaderforinstagram.service.ServiceLauncher;
import com.dralavia.videodownloaderforinstagram.vo.User;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import unnamed.ExitAdLoader;
import unnamed.ExitDialog;

@RunWith(RobolectricTestRunner.class)
public class ExitAndWindowTest {
    /**
     * JUnit 4 makes a new test instance for each test method, so each test gets its own host, and
     * tearDown closes it.
     */
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.close();
        // The overlay permission is turned off again after each test, so a test that does not
        // grant it starts without the floating window.
        ShadowSettings.setCanDrawOverlays(false);
    }

    @Test
    public void backGoesBackInTheWebPageThenExitsOrMovesToTheBackground() throws Exception {
        User user = User.getInstance(host.app);
        // Module 1 is set before launch so the screen opens on its WebView page rather than the
        // download page.
        user.setCurrentModule(1);
        MainActivity fb = (MainActivity) host.launch(null);
        // Waits up to 9000 ms for the exit ad, so the dialog steps below run with it loaded.
        assertTrue(host.waitFor(() -> ExitAdLoader.getInstance().isLoaded(), 9000));
        WebView web = fb.findViewById(R.id.webview);
        // Two history entries let the page go back, so the first Back must call goBack once and
        // must not open the exit dialog.
        shadowOf(web).pushEntryToHistory(web.getUrl());
        shadowOf(web).pushEntryToHistory("https://m.facebook.com/story.php");
        fb.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ExitDialog);

        // Then the exit dialog asks; Back in it leaves, and the first exit ends the new user.
        assertTrue(user.isNewUser());
        // After goBack the page is at its first entry, so this second Back opens the ExitDialog
        // instead.
        fb.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit instanceof ExitDialog);
        // A Back key-down inside the dialog counts as leaving: it closes the dialog, finishes the
        // activity, clears the new-user flag and resets MainActivity.isMainShown.
        exit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(exit.isShowing());
        assertTrue(fb.isFinishing());
        assertFalse(user.isNewUser());
        assertFalse(MainActivity.isMainShown);

        // With the floating window shown, leaving moves the task to the background.
        ShadowSettings.setCanDrawOverlays(true);
        // Module 0 with the overlay permission brings up the floating window; the wait covers both
        // the window and the reloaded exit ad.
        user.setCurrentModule(0);
        MainActivity main = (MainActivity) host.launch(null);
        assertTrue(host.waitFor(() -> floatView() != null && ExitAdLoader.getInstance().isLoaded(), 9000));
        main.onBackPressed();
        // The latest dialog is the exit dialog, and its btn_exit now moves the task to the back
        // instead of finishing, because the floating window is shown.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_exit).performClick();
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());
    }

    @Test
    public void touchingTheFloatingWindowBringsTheDownloadPageBack() throws Exception {
        // The permission is granted before launch so the float_icon view is added to the window
        // manager.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = (MainActivity) host.launch(null);
        assertTrue(host.waitFor(() -> floatView() != null, 9000));
        // The History drawer entry moves the pager to page 1, which gives the later click a page
        // to return from.
        main.findViewById(R.id.ly_nav_history).performClick();
        host.settle(300);
        ViewPager pager = main.findViewById(R.id.viewpager);
        assertEquals(1, pager.getCurrentItem());
        // Clicking the window returns the pager to page 0 of the live screen and also starts
        // MainActivity, which the next assertion checks.
        floatView().performClick();
        host.settle(300);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(MainActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());

        // No main screen left: the window starts it anew on module 0.
        host.close();
        // With the host closed no main screen remains; the module is set to 1 and the window
        // service is started directly, to show that the relaunch resets it.
        User.getInstance(host.app).setCurrentModule(1);
        new ServiceLauncher().start(host.app);
        assertTrue(host.waitFor(() -> floatView() != null, 9000));
        floatView().performClick();
        // The intent from the window is marked with the "from" extra; starting it sets the module
        // back to 0, the Instagram tab, on page 0.
        Intent next = shadowOf(host.app).getNextStartedActivity();
        assertEquals("from_touch_floating_window", next.getStringExtra("from"));
        MainActivity back = host.start(MainActivity.class, next);
        assertEquals(0, User.getInstance(host.app).getCurrentModule());
        TabLayout tabs = back.findViewById(R.id.tablayout);
        assertEquals("Instagram", tabs.getTabAt(0).getText().toString());
        assertEquals(0, ((ViewPager) back.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void startUpNoticesShowOnTheirConditions() throws Exception {
        // First start, no storage access yet: no notice, a new user, no red dots.
        MainActivity first = (MainActivity) host.launch(null);
        assertTrue(dialogTexts().isEmpty());
        assertTrue(User.getInstance(host.app).isNewUser());
        assertEquals(View.GONE, first.findViewById(R.id.nav_menu_red_dot).getVisibility());

        // Second start, access held (granted at the first start), 9.4 MB free.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 262144, 2400, 2400);
        MainActivity second = (MainActivity) host.launch(null);
        List<String> texts = dialogTexts();
        // Exactly two notices are shown on this start: the ad privacy notice and the low-storage
        // notice.
        assertEquals(2, texts.size());
        assertTrue(texts.contains("The ad privacy policy can be found in \"Settings\" - \"Ad privacy policy\"."));
        assertTrue(texts.contains("Only 9 MB of storage left. Free some space to keep downloading."));
        assertFalse(User.getInstance(host.app).isNewUser());
        assertEquals(View.VISIBLE, second.findViewById(R.id.nav_menu_red_dot).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.nav_facebook_red_dot).getVisibility());
        // button1 is each dialog's positive button; accepting the notices here is why the third
        // start shows none.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            d.findViewById(android.R.id.button1).performClick();
        }
        host.settle(100);

        // Third start, accepted and enough room: no notice. The debug flag opens the ad-type dialogs.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 262144, 262144, 262144);
        // The debug flag makes a click on the version text open the ad-type choice dialogs.
        User.getInstance(host.app).isDebugEnable = true;
        MainActivity third = (MainActivity) host.launch(null);
        assertTrue(dialogTexts().isEmpty());
        third.findViewById(R.id.tv_version).performClick();
        // Item 0 of the first list, then item 2 of the dialog it opens, stores ["vk"] as bigCard.
        pick(0);
        pick(2);
        // The chosen value is written to the "user" preferences and also appended to the version
        // text on a second line.
        assertEquals("[\"vk\"]", host.app.getSharedPreferences("user", Context.MODE_PRIVATE).getString("bigCard", null));
        assertEquals("1.0\n卡片 [\"vk\"]\n", ((TextView) third.findViewById(R.id.tv_version)).getText().toString());
    }

    /**
     * Clicks a row of the latest AlertDialog's list by position; no row view is passed, and the
     * position doubles as the id.
     */
    private void pick(int item) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks a list item of the latest AlertDialog without a row view, using the position as
        // the item id too.
        dialog.getListView().performItemClick(null, item, item);
        host.settle(100);
    }

    /**
     * Only dialogs still showing with a standard message view count, so accepted or dismissed
     * notices and list dialogs are left out; an empty list means no notice is visible.
     */
    private static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(android.R.id.message);
            // Dialogs without android.R.id.message, or ones already dismissed, are skipped.
            if (d.isShowing() && message != null) {
                texts.add(message.getText().toString());
            }
        }
        return texts;
    }

    /**
     * Returns null while the floating window is not added, which is what the waits above poll for.
     */
    private View floatView() {
        ShadowWindowManagerImpl wm = Shadow.extract(host.app.getSystemService(Context.WINDOW_SERVICE));
        for (View v : wm.getViews()) {
            // The window is recognised only by its float_icon id among all views added to the
            // window manager.
            if (v.getId() == R.id.float_icon) {
                return v;
            }
        }
        return null;
    }
}
