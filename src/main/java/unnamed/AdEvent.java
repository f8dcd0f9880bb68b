package unnamed;

/**
 * An ad arrived (0: history list, 2: guide page).
 */
public class AdEvent {
    public final int type;

    public AdEvent(int type) {
        this.type = type;
    }
}
