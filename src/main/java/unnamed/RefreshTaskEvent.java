package unnamed;

/**
 * The number of queued downloads changed.
 */
public class RefreshTaskEvent {
}
