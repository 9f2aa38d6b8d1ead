/*
 * Contract for writing default values into columns newly added by a schema change, for one
 * synchronization and its source object.
 */
package com.lordeTia.service.synchronization.schemaUpdate.default_value_filler;

import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.service.synchronization.schemaUpdate.Changes;

public interface DefaultValueFiller {

  void fillInDefaultValues(Long syncId,
                           Changes changes,
                           AbstractSncObject sncObject);
}
