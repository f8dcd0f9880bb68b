/*
 * Starts FloatWindowService; a repeat call adds no second view, since the service shows it only
 * once.
 */
package com.dralavia.videodownloaderforinstagram.service;

import android.content.Context;
import android.content.Intent;

/**
 * Starts the floating window service.
 */
public class ServiceLauncher {

    public void start(Context context) {
        context.startService(new Intent(context, FloatWindowService.class));
    }
}
