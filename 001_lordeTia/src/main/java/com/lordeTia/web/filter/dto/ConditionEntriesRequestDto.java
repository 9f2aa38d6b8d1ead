package com.lordeTia.web.filter.dto;

/**
 * Request DTO for loading condition entries relative to given column (synchronization).
 * Contains required and optional fields used for anywhere where synchronization could exist already.
 *
 */
public record ConditionEntriesRequestDto(String conditionEntryGroup, Long syncId, String sncObjectType, String tableName,
                                         boolean showAllServiceNowColumns) implements ConditionContextDto {

}
