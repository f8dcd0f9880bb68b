package unnamed;

import android.app.Activity;

/**
 * Counts the app's launches (PrefsStore.getCount).
 */
public class LaunchChecker {
    /** Counts this launch. */
    public void check(Activity activity) {
        new PrefsStore(activity).increaseCount();
    }
}
