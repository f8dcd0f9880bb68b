/*
 * Keeps one shared checker with fixed sets of audio and video extensions. Each question lowercases
 * the extension and tests membership, and null answers false.
 */
package unnamed;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Tells audio and video files apart by their extension (without the dot, any case).
 */
public class FileTypeChecker {
    private static FileTypeChecker instance;
    private final Set<String> audio = new HashSet<>(Arrays.asList("mp3", "m4a", "aac", "wav", "ogg", "flac", "amr", "wma"));
    private final Set<String> video = new HashSet<>(Arrays.asList("mp4", "3gp", "webm", "mkv", "mov", "avi", "flv", "m4v", "ts", "wmv"));

    private FileTypeChecker() {
    }

    /**
     * Synchronized, so two threads asking at once cannot create two instances.
     */
    public static synchronized FileTypeChecker getInstance() {
        if (instance == null) {
            instance = new FileTypeChecker();
        }
        return instance;
    }

    public boolean isAudio(String extension) {
        // Locale.US keeps lowercasing the same in every locale (in Turkish, "I" would not become
        // "i"). A leading dot fails: ".mp3" is not in the set.
        return extension != null && audio.contains(extension.toLowerCase(Locale.US));
    }

    public boolean isVideo(String extension) {
        return extension != null && video.contains(extension.toLowerCase(Locale.US));
    }
}
