/*
 * Robolectric tests of the navigation drawer. Its entries switch pages, open helper apps or their
 * store pages, open Settings and clear the red dots. The module switch finishes the screen and
 * restarts it into the other module's web page, where Back walks the WebView history. The guide
 * page's Facebook choice saves the module and restarts. FacebookVariant forces isFacebookMode to
 * true, but only for the test whose Config names it. The helpers click and settle, take the next
 * started intent, read the latest dialog's message, register a launchable package and read page
 * 0's tab title.
 */
package com.dralavia.videodownloaderforinstagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.dralavia.videodownloaderforinstagram.myview.MyViewPager;
import com.dralavia.videodownloaderforinstagram.vo.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import unnamed.FacebookHelper;

/** The drawer's entries, the module switch with its restart, the guide page's choice, the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /**
     * A store-page link ends in the package name, so the expected URL is this prefix plus the
     * package.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=";
    private final AppHost host = new AppHost();
    private MainActivity a;

    /** The Facebook variant of the app. */
    @Implements(FacebookHelper.class)
    public static class FacebookVariant {
        /**
         * Returns true for any context, so the app runs as its Facebook variant under this shadow.
         */
        @Implementation
        public static boolean isFacebookMode(Context context) {
            return true;
        }
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void nav(int id) {
        a.findViewById(id).performClick();
        host.settle(200);
    }

    /**
     * Clicks, settles, then pops the next started activity's intent, which is null if the click
     * started none.
     */
    private Intent next(int id) {
        nav(id);
        return shadowOf(a).getNextStartedActivity();
    }

    private String dialog() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private void install(String pkg) {
        // A launcher entry for the package, an activity plus a MAIN/LAUNCHER filter, so the
        // package manager can resolve a launch intent for it.
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        ShadowPackageManager pm = shadowOf(host.app.getPackageManager());
        pm.addActivityIfNotPresent(c);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(c, f);
    }

    /** Page 0's title. */
    private String tab() {
        return ((TabLayout) a.findViewById(R.id.tablayout)).getTabAt(0).getText().toString();
    }

    /** The screen finished and came back through EmptyActivity: page 0's title. */
    private String restarted() throws Exception {
        assertTrue(a.isFinishing());
        // Two hops: the finishing screen started EmptyActivity, which started MainActivity again.
        a = (MainActivity) host.follow(host.follow(a));
        return tab();
    }

    @Test
    public void drawerEntriesDoWhatTheySay() throws Exception {
        User.getInstance(host.app).setNewUser(false);
        a = (MainActivity) host.launch(null);
        // A new user's Facebook entry carries the red dot.
        assertEquals(View.VISIBLE, a.findViewById(R.id.nav_facebook_red_dot).getVisibility());
        EditText url = a.findViewById(R.id.url);
        assertTrue(url.requestFocus());
        InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus and keyboard are set up first so the test can check that opening the drawer clears
        // both.
        imm.showSoftInput(url, 0);
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        nav(R.id.nav_menu);
        // Each frame drawn moves the sliding drawer on.
        assertTrue(host.waitFor(() -> {
            // Polled on each looper step; without computeScroll here, the drawer wouldn't reach
            // open.
            drawer.computeScroll();
            return drawer.isDrawerOpen(Gravity.START);
        }, 5000));
        assertFalse(url.hasFocus());
        assertFalse(shadowOf(imm).isSoftInputVisible());

        nav(R.id.ly_nav_history);
        MyViewPager pager = a.findViewById(R.id.viewpager);
        // History is pager page 1 and Instagram page 0.
        assertEquals(1, pager.getCurrentItem());
        nav(R.id.ly_nav_instagram);
        assertEquals(0, pager.getCurrentItem());
        nav(R.id.ly_nav_history);
        // Hiding the card first shows that the how-to entry brings it back as well as going to
        // page 0.
        a.findViewById(R.id.ly_howto).setVisibility(View.GONE);
        nav(R.id.ly_nav_howto);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ly_howto).getVisibility());

        // Helper apps: their store page, or the app once installed.
        int[] ids = {R.id.ly_nav_video_editor, R.id.ly_nav_video_player, R.id.ly_nav_music_player};
        String[] pkgs = {"com.camerasideas.instashot", "video.player.videoplayer", "musicplayer.musicapps.music.mp3player"};
        // For each helper, the click opens its store page by URL before install and launches the
        // app's component after.
        for (int i = 0; i < 3; i++) {
            assertEquals(STORE + pkgs[i], next(ids[i]).getDataString());
            install(pkgs[i]);
            assertEquals(pkgs[i], next(ids[i]).getComponent().getPackageName());
        }
        install("com.facebook.katana");
        assertEquals("com.facebook.katana", next(R.id.ly_nav_facebook).getComponent().getPackageName());
        // Opening the installed Facebook app leaves the guide flag false, keeps this screen
        // running and hides both red dots.
        assertFalse(User.getInstance(a).isGuideFacebook() || a.isFinishing());
        assertEquals(View.GONE, a.findViewById(R.id.nav_facebook_red_dot).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.nav_menu_red_dot).getVisibility());

        // Settings: its entry shows the privacy notice again, the back arrow leaves.
        a.findViewById(R.id.ly_nav_setting).performClick();
        Activity s = host.follow(a);
        s.findViewById(R.id.ly_ad_privacy_policy).performClick();
        // The notice names the menu path to the privacy policy.
        assertTrue(dialog().contains("\"Settings\" - \"Ad privacy policy\""));
        // The action bar's home arrow finishes Settings.
        shadowOf(s).clickMenuItem(android.R.id.home);
        assertTrue(s.isFinishing());
    }

    @Test
    public void moduleSwitchRestartsIntoTheWebPageWhereBackGoesBackAndBack() throws Exception {
        a = (MainActivity) host.launch(null);
        nav(R.id.ly_nav_facebook);
        // Switching module finishes the screen; after the restart, the first tab is titled
        // Facebook.
        assertEquals("Facebook", restarted());
        // The pager refuses touch in this module, so its pages can't be swiped.
        assertFalse(a.findViewById(R.id.viewpager).onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 9, 9, 0)));
        WebView web = a.findViewById(R.id.webview);
        assertEquals("https://m.facebook.com/", web.getUrl());
        // A link followed on the loaded page.
        shadowOf(web).pushEntryToHistory(web.getUrl());
        web.loadUrl("https://m.facebook.com/watch/");
        shadowOf(web).pushEntryToHistory(web.getUrl());
        // Back goes back in the WebView instead of finishing.
        a.onBackPressed();
        assertEquals("https://m.facebook.com/", web.getUrl());
        assertFalse(a.isFinishing());

        nav(R.id.ly_nav_howto);
        // In this module, the how-to entry shows the Facebook how-to as a dialog.
        assertEquals(a.getString(R.string.howto_facebook), dialog());
        // A video the page loads is offered for download; the first offer sets the flag.
        assertFalse(User.getInstance(a).isHasShowFacebookVideoDialog());
        // Loading an .mp4 resource through the WebViewClient raises the video-found dialog.
        shadowOf(web).getWebViewClient().onLoadResource(web, "http://cdn.example.com/v.mp4");
        assertEquals(a.getString(R.string.lib_video_found), dialog());
        assertTrue(User.getInstance(a).isHasShowFacebookVideoDialog());
        // Dismissed before navigating on.
        ShadowDialog.getLatestDialog().cancel();

        nav(R.id.ly_nav_instagram);
        assertEquals("Instagram", restarted());
        // Back in the Instagram module, the URL field is visible again.
        assertTrue(a.findViewById(R.id.url).isShown());
    }

    @Test
    @Config(instrumentedPackages = "unnamed", shadows = FacebookVariant.class)
    public void guidePageChoiceSavesTheModuleAndRestarts() throws Exception {
        User.getInstance(host.app).setHasShowFacebookVideoDialog(true);
        // isMainShown is static and outlives earlier tests in the process; clearing it makes this
        // launch behave as the first one.
        MainActivity.isMainShown = false;
        a = (MainActivity) host.launch(null);
        assertEquals("Download", tab());
        // The page's view is made again while the page lives on, as a pager does.
        MainScreenTest.remakeViews(a);
        nav(R.id.guide_facebook);
        // Choosing Facebook saves module 1.
        assertEquals(1, User.getInstance(a).getCurrentModule());
        // Once per process: the restart shows the chosen module.
        assertEquals("Facebook", restarted());
    }
}
