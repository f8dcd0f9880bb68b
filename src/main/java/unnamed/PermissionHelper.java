package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Storage permission (asked at run time) and the overlay permission of the floating window.
 */
public class PermissionHelper {
    private static final int REQUEST_STORAGE = 1001;

    /**
     * Waits for the storage request's result (BaseActivity forwards it).
     */
    private static PermissionCallback pendingCallback;
    /**
     * Waits for the user to come back from the overlay settings.
     */
    private static FloatPermissionCallback pendingFloatCallback;
    private static Context floatContext;
    private static final ResumeWatcher resumeWatcher = new ResumeWatcher();

    public interface PermissionCallback {
        void onGranted();
    }

    public interface FloatPermissionCallback {
        void onGranted();

        void onDenied();
    }

    /**
     * True when storage access is already held. Otherwise asks for it and returns false; cb (may
     * be null) runs once the user grants it.
     */
    public static boolean requestPermission(Activity activity, PermissionCallback cb) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        pendingCallback = cb;
        ActivityCompat.requestPermissions(activity, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE);
        return false;
    }

    /**
     * Runs the kept callback when every asked permission was granted.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_STORAGE) {
            return;
        }
        PermissionCallback cb = pendingCallback;
        pendingCallback = null;
        if (grantResults == null || grantResults.length == 0) {
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        if (cb != null) {
            cb.onGranted();
        }
    }

    public static boolean hasFloatPermission(Context context) {
        return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context);
    }

    /**
     * Answers at once when the overlay permission is held. Otherwise opens its settings page and
     * answers on the next MainResumeEvent, that is when the main screen is back.
     */
    public static void requestFloatPermission(Context context, FloatPermissionCallback cb) {
        if (hasFloatPermission(context)) {
            if (cb != null) {
                cb.onGranted();
            }
            return;
        }
        pendingFloatCallback = cb;
        floatContext = context.getApplicationContext();
        if (!EventBus.getDefault().isRegistered(resumeWatcher)) {
            EventBus.getDefault().register(resumeWatcher);
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Registered only while an overlay request is pending. Public, so EventBus may call it.
     */
    public static class ResumeWatcher {
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEventMainThread(MainResumeEvent e) {
            EventBus.getDefault().unregister(this);
            FloatPermissionCallback cb = pendingFloatCallback;
            Context context = floatContext;
            pendingFloatCallback = null;
            floatContext = null;
            if (cb == null) {
                return;
            }
            if (hasFloatPermission(context)) {
                cb.onGranted();
            } else {
                cb.onDenied();
            }
        }
    }
}
