package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.os.CancellationSignal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Builds a Typeface from font entries.
 */
public abstract class FontProvider {

    public abstract Typeface createFromFontEntries(Context context, CancellationSignal cancellationSignal, FontLookup.FontEntry[] fontEntries, int style);

    /**
     * The entry nearest to the style: the wanted weight is 700 for bold, else 400; an italic
     * mismatch weighs more than any weight difference. The first of equally near entries wins.
     */
    protected FontLookup.FontEntry findBestFont(FontLookup.FontEntry[] fontEntries, int style) {
        int weight = (style & Typeface.BOLD) != 0 ? 700 : 400;
        boolean italic = (style & Typeface.ITALIC) != 0;
        FontLookup.FontEntry best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (FontLookup.FontEntry entry : fontEntries) {
            int distance = Math.abs(entry.getWeight() - weight) + (entry.isItalic() == italic ? 0 : 1000);
            if (distance < bestDistance) {
                best = entry;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Copies the stream to a temporary file in the cache folder, builds the Typeface from it and
     * deletes the file. Null when the copy fails.
     */
    protected Typeface createFromStream(Context context, InputStream inputStream) {
        File file = null;
        try {
            file = File.createTempFile("font", ".tmp", context.getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = inputStream.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            return Typeface.createFromFile(file);
        } catch (IOException e) {
            return null;
        } finally {
            if (file != null) {
                file.delete();
            }
        }
    }
}
