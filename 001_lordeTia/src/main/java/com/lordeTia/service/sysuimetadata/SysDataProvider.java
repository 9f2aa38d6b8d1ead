package com.lordeTia.service.sysuimetadata;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.AbstractElementDto;
import com.lordeTia.dto.ChoiceList;
import com.lordeTia.dto.ColumnList;
import com.lordeTia.dto.FormColumnLabelDto;
import com.lordeTia.dto.FormListElementDto;
import com.lordeTia.dto.FormSectionElementDto;

import java.util.List;
import java.util.Set;

/**
 * Supplies UI metadata for mirrored tables. SwitchingSysMetadataSource picks one implementation
 * per call and forwards every method to it.
 */
public interface SysDataProvider
{
    /**
     * Find choices (select field options) for a certain field.
     */
    ChoiceList getChoices(SysDataProviderRequest sysObjectRequestPayload, ColumnList tableColumns);

    /**
     * Find the list of selected columns within a form for the requested view.
     */
    List<FormListElementDto> getFormListElements(SynchronizationEntity sync, String viewName);

    /**
     * To get descriptions / display values of the form section associated with the form view.
     */
    List<FormSectionElementDto> getFormSectionElements(SynchronizationEntity sync, String viewName);

    /**
     * To find columns in the form, including their labels.
     */
    Set<FormColumnLabelDto> getFormColumnLabels(SynchronizationEntity sync);

    /**
     * Returns the underlying metadata object for the requested table.
     */
    AbstractElementDto getSncObject(SysDataProviderRequest sysObjectRequestPayload);

    /**
     * Returns the provider key. Default implementation returns simple class name.
     */
    default String getProviderKey() {
        // The key differs per implementing class. Overriding this changes the value that the
        // switching source reports for that provider.
        return getClass().getSimpleName();
    }
}
