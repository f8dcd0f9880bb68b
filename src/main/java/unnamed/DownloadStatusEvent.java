package unnamed;

/**
 * A download callback: the file path, FileDownloader's status byte and the byte counts.
 */
public class DownloadStatusEvent {
    public final String path;
    public final byte status;
    public final long soFarBytes;
    public final long totalBytes;

    public DownloadStatusEvent(String path, byte status, long soFarBytes, long totalBytes) {
        this.path = path;
        this.status = status;
        this.soFarBytes = soFarBytes;
        this.totalBytes = totalBytes;
    }
}
