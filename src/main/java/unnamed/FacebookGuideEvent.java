package unnamed;

/**
 * The Facebook guide card was used: hide it.
 */
public class FacebookGuideEvent {
}
