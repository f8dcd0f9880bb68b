package unnamed;

/**
 * A page of the main screen was shown (2: the download page gets its ad).
 */
public class PageEvent {
    public final int type;

    public PageEvent(int type) {
        this.type = type;
    }
}
