/*
 * Contract for working out, for each mirror column, the value to write as its default, given a
 * name-to-sys-id map, the source object and the synchronization.
 */
package com.lordeTia.service.synchronization.schemaUpdate.default_value_filler;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.AbstractSncObject;

import java.util.Map;

public interface DefaultValues {

  Map<MirrorColumn, Object> figureOut(MirrorColumns mirrorColumns,
                                      Map<String, String> nameToSysId,
                                      AbstractSncObject sncObject,
                                      SynchronizationEntity sync);
}
