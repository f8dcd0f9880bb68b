package unnamed;

/**
 * A post link to fetch on the download page.
 */
public class CheckUrlEvent {
    public final String url;

    public CheckUrlEvent(String url) {
        this.url = url;
    }
}
