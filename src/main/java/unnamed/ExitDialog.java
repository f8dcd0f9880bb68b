/*
 * Shows a dialog with no title, holding the ad view that ExitAdLoader already has, plus an exit
 * button. Pressing the button closes the dialog first and then calls the listener, if one was
 * given.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.dralavia.videodownloaderforinstagram.R;

/**
 * Asks before leaving: the exit ad and an exit button.
 */
public class ExitDialog extends Dialog {

    public interface OnExitListener {
        void onExit();
    }

    public ExitDialog(Activity activity, final OnExitListener listener) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_exit);
        // Nothing is loaded here: if ExitAdLoader.load has not run yet, getAdView returns null and
        // that null is what AdManager.show receives.
        AdManager.show(ExitAdLoader.getInstance().getAdView(), (ViewGroup) findViewById(R.id.ly_exit_ad));
        findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onExit();
                }
            }
        });
    }
}
