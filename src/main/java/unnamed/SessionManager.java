package unnamed;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Holds the live main screen, weakly, so the floating window knows whether it can return to it.
 */
public class SessionManager {
    private static SessionManager instance;
    private WeakReference<Activity> activityRef;

    private SessionManager() {

    }

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    public void attach(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    public void release() {
        activityRef = null;
    }

    /**
     * The attached activity, or null when none is held.
     */
    public Activity getActivity() {
        return activityRef == null ? null : activityRef.get();
    }
}
