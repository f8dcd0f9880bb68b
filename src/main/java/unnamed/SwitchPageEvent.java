package unnamed;

/**
 * Show this page of the main screen.
 */
public class SwitchPageEvent {
    public final int page;

    public SwitchPageEvent(int page) {
        this.page = page;
    }
}
