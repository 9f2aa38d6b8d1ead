/*
 * Declares the operation that reapplies a sync's table rotation setup and removes the mirror
 * tables of rotation schedules that were removed.
 */
package com.lordeTia.service.mirror.db;

import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.dto.snc.rotation.TableRotationGroup;
import com.lordeTia.service.synchronization.schemaUpdate.RotationChanges;

import java.util.Optional;

public interface RotationMirrorTableUpdater {
    void updateMirrorTables(Long syncId, Optional<TableRotationGroup> configuredTableRotationGroup, AbstractSncObject sncObject, RotationChanges changes);
}
