package unnamed;

import android.content.Context;

import com.zjsoft.baseadlib.AdLib;

/**
 * Whether the ad privacy notice was accepted (recorded by the ad service).
 */
public class PrivacyPolicyChecker {

    public boolean isAccepted(Context context) {
        return AdLib.isPrivacyAccepted(context);
    }
}
