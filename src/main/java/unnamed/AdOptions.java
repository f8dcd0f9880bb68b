package unnamed;

import android.content.Context;
import android.os.Bundle;

/**
 * Options handed to AdLib.Config: none are needed by the stand-in.
 */
public class AdOptions {

    public static Bundle get(Context context) {
        return new Bundle();
    }
}
