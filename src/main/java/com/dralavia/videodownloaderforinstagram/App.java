package com.dralavia.videodownloaderforinstagram;

import android.app.Application;

import com.liulishuo.filedownloader.FileDownloader;

/**
 * Sets up FileDownloader before the first screen uses it.
 */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        FileDownloader.setupOnApplicationOnCreate(this);
    }
}
