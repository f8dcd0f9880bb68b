package unnamed;

/**
 * Text was pasted into the URL field.
 */
public class PasteEvent {
}
