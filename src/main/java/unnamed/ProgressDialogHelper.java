/*
 * Tracks one static progress dialog; show dismisses any earlier one before building the next.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * One progress dialog at a time, shown over the given screen.
 */
public class ProgressDialogHelper {
    private static ProgressDialog dialog;

    public static void show(Context context, String message, boolean cancelable) {
        // Without this, a dialog still on screen would lose its only reference here and stay up.
        dismiss(context);
        dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        dialog.show();
    }

    public static void dismiss(Context context) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
