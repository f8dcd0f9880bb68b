package unnamed;

/**
 * Close the main screen.
 */
public class FinishMainEvent {
}
