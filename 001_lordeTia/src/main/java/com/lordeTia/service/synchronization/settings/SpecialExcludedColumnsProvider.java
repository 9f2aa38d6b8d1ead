/*
 * Contract for extra columns to exclude from a synchronized object, given the columns already
 * excluded and the reference field type.
 */
package com.lordeTia.service.synchronization.settings;

import com.google.common.collect.ImmutableList;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;

import java.util.List;

public interface SpecialExcludedColumnsProvider {

    ImmutableList<String> get(AbstractSncObject abstractSncObject, List<String> excludedColumns, ReferenceFieldType referenceFieldType);

}
