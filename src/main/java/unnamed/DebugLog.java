package unnamed;

import android.text.TextUtils;
import android.util.Log;

/**
 * Debug log: the parts of one message are joined with ", ".
 */
public class DebugLog {
    public static void log(String... parts) {
        Log.d("DebugLog", TextUtils.join(", ", parts));
    }
}
