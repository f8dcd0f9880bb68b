package unnamed;

import android.net.Uri;

/**
 * Font lookup types.
 */
public class FontLookup {
    /** One font file of a family: where it is served, its weight and whether it is italic. */
    public static class FontEntry {
        private final Uri uri;
        private final int weight;
        private final boolean italic;

        public FontEntry(Uri uri, int weight, boolean italic) {
            this.uri = uri;
            this.weight = weight;
            this.italic = italic;
        }

        public Uri getUri() {
            return uri;
        }

        public int getWeight() {
            return weight;
        }

        public boolean isItalic() {
            return italic;
        }
    }
}
