package com.dralavia.videodownloaderforinstagram.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.dralavia.videodownloaderforinstagram.MainActivity;
import com.dralavia.videodownloaderforinstagram.R;
import com.dralavia.videodownloaderforinstagram.vo.User;

import org.greenrobot.eventbus.EventBus;

import unnamed.FloatWindowTouchEvent;
import unnamed.PermissionHelper;
import unnamed.SessionManager;

/**
 * Small floating view over other apps, shown while the overlay permission is held. Touching it
 * brings the main screen back on module 0's download page.
 */
public class FloatWindowService extends Service {
    /**
     * Set by DownloadFragment while the download page lives.
     */
    public static boolean isDownloadPageOpen = false;
    private static FloatWindowService instance;
    private WindowManager windowManager;
    private View floatView;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        showWindow();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showWindow();
        return super.onStartCommand(intent, flags, startId);
    }

    private void showWindow() {
        if (floatView != null) {
            return;
        }
        if (!PermissionHelper.hasFloatPermission(this)) {
            // Nothing to show without the permission.
            stopSelf();
            return;
        }
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = Build.VERSION.SDK_INT >= 26
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        params.format = PixelFormat.RGBA_8888;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.START | Gravity.TOP;
        View view = LayoutInflater.from(this).inflate(R.layout.float_window, null);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTouchWindow();
            }
        });
        windowManager.addView(view, params);
        floatView = view;
    }

    /**
     * A living main screen is told to show module 0 (FloatWindowTouchEvent) and brought to front;
     * otherwise module 0 is saved and the main screen starts anew.
     */
    private void onTouchWindow() {
        Activity activity = SessionManager.getInstance().getActivity();
        Intent intent = new Intent(this, MainActivity.class);
        if (activity != null) {
            EventBus.getDefault().post(new FloatWindowTouchEvent());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        } else {
            User.getInstance(this).setCurrentModule(0);
            User.getInstance(this).save(this);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("from", "from_touch_floating_window");
        }
        startActivity(intent);
    }

    private void removeView() {
        if (floatView != null && windowManager != null) {
            windowManager.removeView(floatView);
        }
        floatView = null;
    }

    /**
     * True while the floating view is on screen.
     */
    public static boolean isShowing() {
        return instance != null && instance.floatView != null;
    }

    /**
     * Removes the floating view and stops the service.
     */
    public static void removeWindow() {
        if (instance != null) {
            instance.removeView();
            instance.stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        removeView();
        if (instance == this) {
            instance = null;
        }
    }
}
