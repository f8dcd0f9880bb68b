package unnamed;

/**
 * The main screen resumed.
 */
public class MainResumeEvent {
}
