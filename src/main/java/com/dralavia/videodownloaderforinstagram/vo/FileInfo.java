/*
 * A Serializable value object that carries one row, with its items in noteArray, between screens
 * as an intent extra. The preview screens read its file type, file path and image link.
 */
package com.dralavia.videodownloaderforinstagram.vo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A history row as the screens show it. File types: 0 image, 1 video, 2 video link,
 * 4 audio link, 8 multi-item, 1000 ad row.
 */
public class FileInfo implements Serializable {
    /**
     * One of the type codes in the class comment; the per-item objects built for previews use 0
     * and 1.
     */
    private int fileType;
    private String resLink;
    private String downloadLink;
    private String fileName;
    /**
     * Local path of the saved file, which the previews load.
     */
    private String filePath;
    /**
     * For a video item, the link of its image, used as the thumbnail.
     */
    private String imageLink;
    private String title;
    private String url;
    private long date;
    /**
     * Public and not null by default; Note is Serializable too, so the items travel with the
     * extra.
     */
    public ArrayList<Note> noteArray = new ArrayList<>();

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public String getResLink() {
        return resLink;
    }

    public void setResLink(String resLink) {
        this.resLink = resLink;
    }

    public String getDownloadLink() {
        return downloadLink;
    }

    public void setDownloadLink(String downloadLink) {
        this.downloadLink = downloadLink;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getImageLink() {
        return imageLink;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
