/*
 * An AlertDialog.Builder that adds nothing of its own, built from the given context.
 */
package com.dralavia.videodownloaderforinstagram.common.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;

/**
 * The app's dialog builder.
 */
public class AlertDialogBuilder extends AlertDialog.Builder {

    public AlertDialogBuilder(Context context) {
        super(context);
    }
}
