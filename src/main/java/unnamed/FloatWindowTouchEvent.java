package unnamed;

/**
 * The floating window was touched.
 */
public class FloatWindowTouchEvent {
}
