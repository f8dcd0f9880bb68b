package com.dralavia.videodownloaderforinstagram.vo;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import unnamed.DownloadManager;

/**
 * A post read from its page.
 */
public class HtmlVo {
    public String url;
    public String hashTag;
    public String resLink;
    public String title;
    public String imageUrl;
    public String videoUrl;
    public ArrayList<Note> noteArray = new ArrayList<>();

    /** 8 multi-item, 1 video, 0 image. */
    public int getType() {
        if (noteArray != null && !noteArray.isEmpty()) {
            return 8;
        }
        return TextUtils.isEmpty(videoUrl) ? 0 : 1;
    }

    /** Where the post's image is saved. */
    public String getImagePath(Context context) {
        return DownloadManager.getSavePath(context, imageUrl, ".jpg");
    }

    /** Where the post's video is saved. */
    public String getVideoPath(Context context) {
        return DownloadManager.getSavePath(context, videoUrl, ".mp4");
    }
}
