/*
 * Fixes the order of an activity's start: layout, then views, then logic. It also forwards
 * permission results to PermissionHelper.
 */
package com.dralavia.videodownloaderforinstagram.base;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

import unnamed.PermissionHelper;

/**
 * Sets the layout of getLayoutId, then runs initViews and initLogic.
 */
public abstract class BaseActivity extends AppCompatActivity {

    public abstract int getLayoutId();

    public abstract void initViews();

    public abstract void initLogic();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set first so findViewById works in initViews, and initLogic can rely on
        // the views being found.
        setContentView(getLayoutId());
        initViews();
        initLogic();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each subclass gets this forwarding without overriding.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
