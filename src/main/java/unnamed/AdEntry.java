package unnamed;

/**
 * One ad source of a placement: a format, a level ("h", "r" or "n") and its request.
 */
public class AdEntry {
    private final String type;
    private final String level;
    private final AdRequest request;

    public AdEntry(String type, String level, AdRequest request) {
        this.type = type;
        this.level = level;
        this.request = request;
    }

    public String getType() {
        return type;
    }

    public AdRequest getRequest() {
        return request;
    }

    /**
     * The name ad configs use: the type alone for level "n", else type + "-" + level ("a-i-h").
     */
    public String getKey() {
        return "n".equals(level) ? type : type + "-" + level;
    }
}
