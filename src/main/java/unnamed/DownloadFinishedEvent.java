package unnamed;

import com.dralavia.videodownloaderforinstagram.vo.HistoryVo;

/**
 * Every file of a post is saved.
 */
public class DownloadFinishedEvent {
    public final HistoryVo historyVo;

    public DownloadFinishedEvent(HistoryVo historyVo) {
        this.historyVo = historyVo;
    }
}
