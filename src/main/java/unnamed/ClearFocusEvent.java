package unnamed;

/**
 * The drawer opened: the URL field gives up its focus.
 */
public class ClearFocusEvent {
}
