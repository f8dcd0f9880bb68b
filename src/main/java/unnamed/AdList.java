package unnamed;

import java.util.ArrayList;

/**
 * The ordered ad sources of one placement.
 */
public class AdList extends ArrayList<AdEntry> {
}
