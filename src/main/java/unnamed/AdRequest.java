package unnamed;

import android.os.Bundle;

/**
 * One ad unit id plus extras ("layout_id", "old_id") for the ad service.
 */
public class AdRequest {
    private final String unitId;
    private final Bundle extras = new Bundle();

    public AdRequest(String unitId) {
        this.unitId = unitId;
    }

    public String getUnitId() {
        return unitId;
    }

    public Bundle getExtras() {
        return extras;
    }
}
