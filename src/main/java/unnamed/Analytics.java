/*
 * Sends usage events and caught exceptions to the Android log. Every sendEvent, logEvent,
 * sendEventWithLabel and sendSimpleEvent variant ends in the four-argument sendEvent, which writes
 * one info line, and every error variant ends in reportException, which writes a warning with the
 * throwable's stack trace. The Context argument is accepted but not read.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

/**
 * Usage events and caught exceptions. No analytics service is linked here, so both are logged.
 */
public class Analytics {
    private static final String TAG = "Analytics";

    public static void sendEvent(Context context, String category, String action, String label) {
        // For example ("home", "click", "paste") logs "home / click / paste"; the three-argument
        // forms pass "" as the label, so their line ends with " / ".
        Log.i(TAG, category + " / " + action + " / " + label);
    }

    public static void sendEvent(Context context, String category, String action) {
        sendEvent(context, category, action, "");
    }

    public static void logEvent(Context context, String category, String action, String label) {
        sendEvent(context, category, action, label);
    }

    public static void logEvent(Context context, String category, String action) {
        sendEvent(context, category, action, "");
    }

    public static void sendEventWithLabel(Context context, String category, String action, String label) {
        sendEvent(context, category, action, label);
    }

    public static void sendSimpleEvent(Context context, String category, String action) {
        sendEvent(context, category, action, "");
    }

    public static void reportException(Context context, String tag, Throwable t, boolean fatal) {
        // fatal only adds " (fatal)" to the tag. Nothing is rethrown, so the caller goes on after
        // the report.
        Log.w(TAG, tag + (fatal ? " (fatal)" : ""), t);
    }

    public static void reportError(Context context, String tag, Throwable t, boolean fatal) {
        reportException(context, tag, t, fatal);
    }

    public static void logException(Context context, String tag, Throwable t, boolean fatal) {
        reportException(context, tag, t, fatal);
    }
}
