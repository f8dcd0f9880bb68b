package unnamed;

/**
 * The clipboard now holds this text.
 */
public class ClipboardChangedEvent {
    public final String text;

    public ClipboardChangedEvent(String text) {
        this.text = text;
    }
}
