/*
 * Declares form metadata lookups for a synchronization: the list and section elements of a view,
 * the column labels and the title column. It also has two methods that take a list of section
 * elements and return a list with related-table data or column types added.
 */
package com.lordeTia.service.synchronization.settings;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.FormColumnLabelDto;
import com.lordeTia.dto.FormListElementDto;
import com.lordeTia.dto.FormSectionElementDto;

import java.util.List;
import java.util.Set;

public interface SysFormsService {

    List<FormListElementDto> getFormListElements(SynchronizationEntity synchronizationEntity, String listViewName);

    List<FormSectionElementDto> getFormSectionElements(SynchronizationEntity synchronizationEntity, String viewId);

    Set<FormColumnLabelDto> getFormColumnLabels(SynchronizationEntity sync);

    List<FormSectionElementDto> fillRelatedTablesData(SynchronizationEntity sync, List<FormSectionElementDto> formElementDtoList);

    List<FormSectionElementDto> fillColumnTypes(SynchronizationEntity sync, List<FormSectionElementDto> formElementDtoList);

    String getFormTitleColumn(SynchronizationEntity sync);

}
