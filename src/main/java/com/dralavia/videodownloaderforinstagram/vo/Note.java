package com.dralavia.videodownloaderforinstagram.vo;

import android.content.Context;

import java.io.Serializable;

import unnamed.DownloadManager;

/**
 * One item of a multi-item post.
 */
public class Note implements Serializable {
    public String imageUrl;
    public String videoUrl;
    public boolean video;

    public boolean isVideo() {
        return video;
    }

    /** Where the item's image is saved. */
    public String getImagePath(Context context) {
        return DownloadManager.getSavePath(context, imageUrl, ".jpg");
    }

    /** Where the item's video is saved. */
    public String getVideoPath(Context context) {
        return DownloadManager.getSavePath(context, videoUrl, ".mp4");
    }
}
