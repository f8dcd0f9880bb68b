package unnamed;

import android.app.Activity;

/**
 * Forgets a destroyed activity.
 */
public class ActivityTracker {
    private static ActivityTracker instance;

    private ActivityTracker() {

    }

    public static synchronized ActivityTracker getInstance() {
        if (instance == null) {
            instance = new ActivityTracker();
        }
        return instance;
    }

    /**
     * Releases SessionManager when the activity is the one it holds.
     */
    public void remove(Activity activity) {
        if (activity != null && SessionManager.getInstance().getActivity() == activity) {
            SessionManager.getInstance().release();
        }
    }
}
