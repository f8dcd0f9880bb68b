package unnamed;

/**
 * The history row with this date was deleted.
 */
public class FileDeletedEvent {
    public final long date;

    public FileDeletedEvent(long date) {
        this.date = date;
    }
}
