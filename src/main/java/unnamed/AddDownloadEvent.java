package unnamed;

import com.dralavia.videodownloaderforinstagram.vo.HistoryVo;

/**
 * A post was queued for download.
 */
public class AddDownloadEvent {
    public final HistoryVo history;

    public AddDownloadEvent(HistoryVo history) {
        this.history = history;
    }
}
