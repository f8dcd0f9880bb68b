/*
 * Singleton with two URL checks. One flags any URL that mentions youtube. The other decides
 * whether a URL belongs to the given page and that page is not recorded as an expired download
 * link.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

public class UrlChecker {
    private UrlChecker(){}
    private static UrlChecker instance;
    public static UrlChecker getInstance(){
        if(instance==null){
            instance = new UrlChecker();
        }
        return instance;
    }

    public boolean isYoutubeLink(String url)
    {
        // Lower-casing first makes the match case-insensitive, so "YouTube" counts. The test is a
        // plain substring anywhere in the URL, and url must not be null.
        String lowerCase = url.toLowerCase();
        if (lowerCase.contains("youtube")) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isExistingLink(Context context, String url, String pageUrl){
        if(TextUtils.isEmpty(url) || TextUtils.isEmpty(pageUrl)){
            return false;
        }
        try
        {
            // Both URLs must contain a query string. The part of url before its first "?" must
            // then appear in pageUrl. For example, "a/v.mp4?x=1" gives "a/v.mp4", which is found
            // in a pageUrl of "a/v.mp4?y=2".
            if(url.contains("?") && pageUrl.contains("?")){
                String shortUrl = url.substring(0, url.indexOf("?"));
                // A url that starts with "?" yields an empty prefix, which is rejected here
                // because every string contains the empty string.
                if(!TextUtils.isEmpty(shortUrl)){
                    if(pageUrl.contains(shortUrl)){
                        // Even with a prefix match, the result stays false when pageUrl is listed
                        // as an expired download link.
                        if(!ExpiredLinkCache.getInstance(context).hasDownloadLink(pageUrl)) {
                            return true;
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            Analytics.reportException(context, "CheckUrl/existLink", e, false);
        }
        return false;
    }
}
