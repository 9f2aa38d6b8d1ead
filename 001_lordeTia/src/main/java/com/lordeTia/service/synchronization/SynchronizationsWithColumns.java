/*
 * Bundles a list of synchronizations with two maps of column references keyed by a Long, one for
 * included and one for excluded columns.
 */
package com.lordeTia.service.synchronization;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.SnowColumnRef;

import java.util.List;
import java.util.Map;

public record SynchronizationsWithColumns(List<SynchronizationEntity> syncs,
                                          Map<Long, List<SnowColumnRef>> columns,
                                          Map<Long, List<SnowColumnRef>> excludedColumns) {
}
