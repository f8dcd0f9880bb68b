package unnamed;

import android.content.Context;
import android.util.Log;

/**
 * Trace of the app's steps (screens entered and left).
 */
public class TraceLog {
    public static void write(Context context, String message) {
        Log.i("TraceLog", message);
    }
}
