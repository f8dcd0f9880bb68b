package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.dralavia.videodownloaderforinstagram.vo.HtmlVo;
import com.dralavia.videodownloaderforinstagram.vo.Note;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a post page: the og: meta tags give the image, video, caption and link; the page's
 * window._sharedData JSON gives the items of a multi-item post.
 */
public class HtmlParser {
    /** A meta tag; quoted attribute values may hold '>'. */
    private static final Pattern META = Pattern.compile("<meta\\b(?:[^>\"']|\"[^\"]*\"|'[^']*')*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTR = Pattern.compile("([\\w:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]{1,7}|#[xX][0-9a-fA-F]{1,6}|amp|quot|lt|gt);");
    private static final Pattern HASHTAG = Pattern.compile("#[\\p{L}\\p{N}_]+");
    private static final Pattern SHARED_DATA = Pattern.compile("window\\._sharedData\\s*=\\s*");

    private final String baseUrl;
    private final String html;

    public HtmlParser(Context context, String baseUrl, String html) {
        this.baseUrl = baseUrl;
        this.html = html;
    }

    /**
     * The post of the page; without imageUrl (no post) when the page has no og:image. Never null:
     * the download page keeps using the result (its url) after a failed load.
     */
    public HtmlVo parse() {
        Map<String, String> og = readMeta();
        String imageUrl = og.get("og:image");
        HtmlVo vo = new HtmlVo();
        vo.url = baseUrl;
        if (TextUtils.isEmpty(imageUrl)) {
            return vo;
        }
        vo.imageUrl = imageUrl;
        vo.videoUrl = og.get("og:video");
        vo.title = og.get("og:title");
        if (TextUtils.isEmpty(vo.title)) {
            vo.title = og.get("og:description");
        }
        if (vo.title == null) {
            vo.title = "";
        }
        vo.hashTag = getHashTags(vo.title);
        vo.resLink = TextUtils.isEmpty(og.get("og:url")) ? baseUrl : og.get("og:url");
        readNotes(vo);
        return vo;
    }

    /**
     * property (or name) to content of every meta tag; the first tag of a property wins.
     */
    private Map<String, String> readMeta() {
        Map<String, String> result = new HashMap<>();
        Matcher tag = META.matcher(html);
        while (tag.find()) {
            Map<String, String> attrs = new HashMap<>();
            Matcher attr = ATTR.matcher(tag.group());
            while (attr.find()) {
                String value = attr.group(2) != null ? attr.group(2) : attr.group(3);
                attrs.put(attr.group(1).toLowerCase(), decode(value));
            }
            String property = attrs.containsKey("property") ? attrs.get("property") : attrs.get("name");
            String content = attrs.get("content");
            if (property != null && content != null && !result.containsKey(property)) {
                result.put(property, content);
            }
        }
        return result;
    }

    /**
     * The #words of the title, joined with spaces.
     */
    private static String getHashTags(String title) {
        StringBuilder sb = new StringBuilder();
        Matcher m = HASHTAG.matcher(title);
        while (m.find()) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(m.group());
        }
        return sb.toString();
    }

    /**
     * Adds the items of edge_sidecar_to_children (found anywhere in the page's JSON) to
     * vo.noteArray, in order.
     */
    private void readNotes(HtmlVo vo) {
        Matcher m = SHARED_DATA.matcher(html);
        if (!m.find()) {
            return;
        }
        int start = m.end();
        int end = html.indexOf(";</script>", start);
        if (end < 0) {
            end = html.indexOf("};", start);
            if (end < 0) {
                return;
            }
            end++;
        }
        try {
            JSONObject sidecar = findObject(new JSONTokener(html.substring(start, end)).nextValue(), "edge_sidecar_to_children");
            JSONArray edges = sidecar == null ? null : sidecar.optJSONArray("edges");
            if (edges == null) {
                return;
            }
            for (int i = 0; i < edges.length(); i++) {
                JSONObject edge = edges.optJSONObject(i);
                JSONObject node = edge == null ? null : edge.optJSONObject("node");
                if (node == null) {
                    continue;
                }
                Note note = new Note();
                note.imageUrl = node.optString("display_url");
                note.video = node.optBoolean("is_video");
                note.videoUrl = node.optString("video_url");
                vo.noteArray.add(note);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Depth-first search of the JSON tree for the first object stored under key.
     */
    private static JSONObject findObject(Object node, String key) {
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            JSONObject found = object.optJSONObject(key);
            if (found != null) {
                return found;
            }
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                found = findObject(object.opt(keys.next()), key);
                if (found != null) {
                    return found;
                }
            }
        } else if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) {
                JSONObject found = findObject(array.opt(i), key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Decodes the amp, quot, lt and gt entities and numeric ones (&#NNN; and &#xHH;) in one pass.
     */
    private static String decode(String s) {
        Matcher m = ENTITY.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String e = m.group(1);
            String replacement;
            if (e.startsWith("#x") || e.startsWith("#X")) {
                replacement = codePoint(Integer.parseInt(e.substring(2), 16), m.group());
            } else if (e.startsWith("#")) {
                replacement = codePoint(Integer.parseInt(e.substring(1)), m.group());
            } else if (e.equals("amp")) {
                replacement = "&";
            } else if (e.equals("quot")) {
                replacement = "\"";
            } else if (e.equals("lt")) {
                replacement = "<";
            } else {
                replacement = ">";
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** The character of a numeric entity; an invalid code point keeps the entity as written. */
    private static String codePoint(int cp, String entity) {
        return Character.isValidCodePoint(cp) ? new String(Character.toChars(cp)) : entity;
    }
}
