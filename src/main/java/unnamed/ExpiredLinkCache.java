/*
 * Keeps expired download records in memory and answers whether a given link is among them. The
 * records are loaded once from a JSON array stored in shared preferences. Because the singleton
 * reads the preferences in its constructor, records saved after the first getInstance call are not
 * seen by this instance.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dralavia.videodownloaderforinstagram.vo.Expired;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpiredLinkCache {
    private static ExpiredLinkCache instance;
    /**
     * Records keyed by their id; when two parsed entries share an id, only the later one is kept.
     */
    private HashMap<Long,Expired> expiredById= new HashMap<Long,Expired>();

    private ExpiredLinkCache(Context context){
        loadExpired(context);
    }

    public static ExpiredLinkCache getInstance(Context context){
        if(instance==null){
            // The application context is passed so the long-lived singleton does not keep an
            // Activity reference.
            instance = new ExpiredLinkCache(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Compares the link with each stored record's download link in turn, so the cost grows with
     * the number of records. It returns at the first equal link.
     */
    public boolean hasDownloadLink(String link){
        if(expiredById!=null)
        {
            Iterator<Long> it = expiredById.keySet().iterator();
            while (it.hasNext()){
                long id = it.next();
                if(expiredById.get(id).getDownloadLink().equals(link))
                    return true;
            }
        }
        return false;
    }

    private void loadExpired(Context context) {
        String expired = readExpiredJson(context);
        // A missing or empty preference leaves the map empty.
        if(TextUtils.isEmpty(expired)){
            return;
        }
        try {
            JSONArray array = new JSONArray(expired);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                Expired ex = new Expired();
                ex.parseJson(object);
                expiredById.put(ex.getId(), ex);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Analytics.reportException(context, "ExpiredUtils/parse", e, false);
        }
    }

    private String readExpiredJson(Context context) {
        SharedPreferences preferences = PrefsStore.getPreferences(context);
        return preferences.getString("expired_array", "");
    }


}
