package unnamed;

import android.app.Activity;

import com.dralavia.videodownloaderforinstagram.R;
import com.dralavia.videodownloaderforinstagram.common.dialog.AlertDialogBuilder;

/**
 * Tells the user that little storage is left.
 */
public class LowStorageDialog {

    /**
     * @param mb the free MB, as shown in the text
     */
    public void show(Activity activity, String mb) {
        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        builder.setMessage(activity.getString(R.string.low_storage_tip, mb));
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }
}
