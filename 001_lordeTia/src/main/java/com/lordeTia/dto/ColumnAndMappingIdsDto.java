/*
 * Immutable triple of columnId, mappingId and mappingDvId, stored together without validation, so
 * any of them may be null.
 */
package com.lordeTia.dto;

public class ColumnAndMappingIdsDto {
    final private Long columnId;
    final private Long mappingId;
    final private Long mappingDvId;

    public ColumnAndMappingIdsDto(Long columnId, Long mappingId, Long mappingDvId) {
        this.columnId = columnId;
        this.mappingId = mappingId;
        this.mappingDvId = mappingDvId;
    }

    public Long getColumnId() {
        return columnId;
    }

    public Long getMappingId() {
        return mappingId;
    }

    public Long getMappingDvId() {
        return mappingDvId;
    }
}
