/*
 * Defines how choice lists for a table's columns are built, and how a column maps to a filter
 * condition type. It also defines how a choice is filled with fixed values such as boolean or
 * due-date options.
 */
package com.lordeTia.service.synchronization.settings;

import com.lordeTia.dao.filter.ConditionType;
import com.lordeTia.dto.ChoiceDto;
import com.lordeTia.dto.ChoiceList;
import com.lordeTia.dto.ColumnDto;
import com.lordeTia.service.sysuimetadata.SysDataProviderRequest;

public interface SysChoiceService {

    ChoiceList getChoices(SysDataProviderRequest sysDataProviderRequest);

    ChoiceList getSelectChoices(SysDataProviderRequest sysDataProviderRequest);

    ChoiceDto getChoice(SysDataProviderRequest sysDataProviderRequest, String columnName);

    ChoiceDto getSameTypeChoices(SysDataProviderRequest sysDataProviderRequest, ChoiceDto choice);

    ConditionType getConditionType(ColumnDto column);

    void fillChoiceValues(ChoiceDto choiceDto, ConditionType conditionType);
}
