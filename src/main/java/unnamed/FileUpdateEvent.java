package unnamed;

/**
 * A file of the post with this url was saved.
 */
public class FileUpdateEvent {
    public final String url;

    public FileUpdateEvent(String url) {
        this.url = url;
    }
}
