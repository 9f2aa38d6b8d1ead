package com.lordeTia.web.filter.dto;

/**
 * Request DTO for loading condition values relative to given column and condition entry
 * (synchronization - optional).
 * Contains required and optional fields used for anywhere where synchronization could exist already.
 *
 */
public record ConditionValuesRequestDto(String conditionEntry, String conditionEntryGroup, Long syncId,
                                        String sncObjectType, String tableName, boolean sameOrDifferent,
                                        boolean showAllServiceNowColumns) implements ConditionContextDto {

}
