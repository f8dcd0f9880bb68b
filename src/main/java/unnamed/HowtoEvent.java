package unnamed;

/**
 * Show the how-to of a module (0 Instagram, 1 Facebook).
 */
public class HowtoEvent {
    public final int type;

    public HowtoEvent(int type) {
        this.type = type;
    }
}
