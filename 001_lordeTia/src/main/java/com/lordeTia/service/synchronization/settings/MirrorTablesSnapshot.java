/*
 * A list of id-and-name snapshots built from mirror table entities in their given order, with a
 * linear lookup by id.
 */
package com.lordeTia.service.synchronization.settings;

import com.lordeTia.domain.synchronization.MirrorTableEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MirrorTablesSnapshot extends ArrayList<MirrorTableSnapshot> {
    public MirrorTablesSnapshot(List<MirrorTableEntity> mirrorTables) {
        super(mirrorTables.size());
        for (MirrorTableEntity mirrorTable: mirrorTables) {
            this.add(new MirrorTableSnapshot(mirrorTable));
        }
    }

    /**
     * Returns the first snapshot whose id equals the argument, or null if none does.
     * Objects.equals lets a null id match a snapshot with a null id.
     */
    public MirrorTableSnapshot findById(Long id) {
        for (MirrorTableSnapshot mirrorTableSnapshot: this) {
            if (Objects.equals(id, mirrorTableSnapshot.getId())) {
                return mirrorTableSnapshot;
            }
        }
        return null;
    }
}
