/*
 * A plain holder for one history row's fields: links, title, hash tags, a type code, a date and
 * the items as JSON text. It has no logic and is not Serializable.
 */
package com.dralavia.videodownloaderforinstagram.vo;

/**
 * One row of the history. The date is the row's time and also its identity.
 */
public class HistoryVo {
    private String url;
    private String imgUrl;
    private String videoUrl;
    private String title;
    private String hashTags;
    private String resLink;
    private int type;
    /**
     * As the row's identity, it should stay unique across rows and unchanged once the row is
     * created.
     */
    private long date;
    /** JSON array of the items: [{"imageUrl":..,"videoUrl":..,"video":true}], "" when none. */
    private String notes = "";

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHashTags() {
        return hashTags;
    }

    public void setHashTags(String hashTags) {
        this.hashTags = hashTags;
    }

    public String getResLink() {
        return resLink;
    }

    public void setResLink(String resLink) {
        this.resLink = resLink;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getNotes() {
        return notes;
    }

    /**
     * Takes the JSON array text as given; passing null replaces the empty default, so readers
     * would then see null.
     */
    public void setNotes(String notes) {
        this.notes = notes;
    }
}
