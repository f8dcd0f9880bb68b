package unnamed;

/**
 * Hide the drawer's Facebook red dots.
 */
public class HideFacebookGuideEvent {
}
