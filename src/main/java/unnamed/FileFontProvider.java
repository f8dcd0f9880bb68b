/*
 * Builds a Typeface from font entries by opening the best-matching entry's URI through a
 * ContentResolver. It first tries to load from a real file path found behind the descriptor.
 * Failing that, it streams the descriptor's contents through the parent class.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Typeface;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

class FileFontProvider extends FontProvider {
    // Finds the regular file behind an open descriptor, if there is one
    private File resolveFile(ParcelFileDescriptor parcelFileDescriptor) {
        try {
            // Reads the /proc/self/fd link for the descriptor number to get the path behind it,
            // and stat confirms it is a regular file. Pipes, sockets, or a failed readlink or stat
            // give null.
            String path = Os.readlink("/proc/self/fd/" + parcelFileDescriptor.getFd());
            if (OsConstants.S_ISREG(Os.stat(path).st_mode)) {
                return new File(path);
            }
            return null;
        } catch (ErrnoException unused) {
            return null;
        }
    }

    @Override
    public Typeface createFromFontEntries(Context context, CancellationSignal cancellationSignal, FontLookup.FontEntry[] fontEntries, int style) {
        // An empty array returns null before findBestFont is called.
        if (fontEntries.length < 1) {
            return null;
        }
        FontLookup.FontEntry entry = findBestFont(fontEntries, style);
        ContentResolver contentResolver = context.getContentResolver();
        // try-with-resources closes the descriptor on every exit, including after the stream
        // fallback has finished reading.
        try (ParcelFileDescriptor parcelFileDescriptor = contentResolver.openFileDescriptor(entry.getUri(), "r", cancellationSignal)) {
            // A provider that recently crashed gives no descriptor.
            if (parcelFileDescriptor == null) {
                return null;
            }
            File file = resolveFile(parcelFileDescriptor);
            // canRead rejects a path that this process cannot open directly even though the
            // provider could, and that case is sent to the stream path.
            if (file != null && file.canRead()) {
                return Typeface.createFromFile(file);
            }
            // no readable file path, so read the font through the descriptor
            try (FileInputStream fileInputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor())) {
                return super.createFromStream(context, fileInputStream);
            }
        } catch (IOException unused) {
            return null;
        }
    }
}
