/*
 * Tracks which bulk actions a user may perform, starting with every BulkActionEnum mapped to
 * false, and records in hasSomeRights whether any true value was ever stored.
 */
package com.lordeTia.web.synchronization.form;

import java.util.HashMap;
import java.util.Map;

/**
 * Map from each BulkActionEnum to whether the user may perform it.
 */
public class UserCanDo extends HashMap<BulkActionEnum, Boolean> {
    private boolean hasSomeRights = false;

    public UserCanDo() {
        for (BulkActionEnum permission : BulkActionEnum.values()) {
            put(permission, false);
        }
    }

    /**
     * Once set, hasSomeRights never resets, even if the same action is later put as false; a null
     * canDo throws on unboxing.
     */
    @Override
    public Boolean put(BulkActionEnum bulkActionEnum, Boolean canDo) {
        if (canDo) {
            hasSomeRights = true;
        }
        return super.put(bulkActionEnum, canDo);
    }

    /**
     * Scans for a true value before delegating and stops at the first one.
     */
    @Override
    public void putAll(Map<? extends BulkActionEnum, ? extends Boolean> map) {
        for(Entry<? extends BulkActionEnum,? extends Boolean> e: map.entrySet()) {
            if(e.getValue()) {
                hasSomeRights = true;
                break;
            }
        }
        super.putAll(map);
    }

    public boolean isHasSomeRights() {
        return hasSomeRights;
    }
}
