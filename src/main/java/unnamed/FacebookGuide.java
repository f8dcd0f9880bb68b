package unnamed;

import android.content.Context;

import com.dralavia.videodownloaderforinstagram.R;

/**
 * Where the download page's Facebook guide card leads.
 */
public class FacebookGuide {

    public static String getLink(Context context) {
        return context.getString(R.string.facebook_guide_link);
    }
}
