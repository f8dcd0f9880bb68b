package unnamed;

/**
 * The post with this url was deleted from the history.
 */
public class DownloadDeletedEvent {
    public final String url;

    public DownloadDeletedEvent(String url) {
        this.url = url;
    }
}
