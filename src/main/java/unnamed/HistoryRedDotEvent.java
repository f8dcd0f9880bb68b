package unnamed;

/**
 * Show or hide the History tab's red dot.
 */
public class HistoryRedDotEvent {
    public final boolean show;

    public HistoryRedDotEvent(boolean show) {
        this.show = show;
    }
}
