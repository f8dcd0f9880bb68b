package com.dralavia.videodownloaderforinstagram.vo;

import org.json.JSONObject;

/**
 * An expired download link, one entry of the preference "expired_array".
 */
public class Expired {
    private long id;
    private String downloadLink = "";

    /** Reads "id" and "downloadLink"; a missing one leaves 0 / "". */
    public void parseJson(JSONObject object) {
        id = object.optLong("id");
        downloadLink = object.optString("downloadLink", "");
    }

    public long getId() {
        return id;
    }

    public String getDownloadLink() {
        return downloadLink;
    }
}
