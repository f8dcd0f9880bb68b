/*
 * Opens a url with a view intent through a lazily created singleton, adding a new-task flag when
 * the context is not an activity.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens store and web links.
 */
public class MarketHelper {
    private static MarketHelper instance;

    private MarketHelper() {

    }

    /**
     * Synchronized, so two threads calling at once cannot each create an instance.
     */
    public static synchronized MarketHelper getInstance() {
        if (instance == null) {
            instance = new MarketHelper();
        }
        return instance;
    }

    /**
     * Views the url; a non-Activity context starts it in a new task.
     */
    public void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // When no installed app can view the url, the exception is only printed and the user sees
        // nothing.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
