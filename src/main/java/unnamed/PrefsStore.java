package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App preferences in the file "prefs": the launch count and the last seen version code.
 */
public class PrefsStore {
    private final SharedPreferences preferences;

    public PrefsStore(Context context) {
        preferences = getPreferences(context);
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    /** Launches counted so far. */
    public int getCount() {
        return preferences.getInt("count", 0);
    }

    /** Counts one more launch. */
    public void increaseCount() {
        preferences.edit().putInt("count", getCount() + 1).apply();
    }

    /** The version code saved by saveVersionCode, -1 when none. */
    public int getSavedVersionCode() {
        return preferences.getInt("version_code", -1);
    }

    public void saveVersionCode(int versionCode) {
        preferences.edit().putInt("version_code", versionCode).apply();
    }
}
