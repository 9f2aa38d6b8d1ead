package com.lordeTia.service.mirror.dataProvider;

import com.google.common.collect.Range;

/**
 *
 * @param page page number
 * @param pageSize page size
 * @param lastSysId last sys_id
 * @param range current cursor range
 */
public record DatabaseBatch(
    int page,
    int pageSize,
    String lastSysId,
    Range<String> range
) {

    /**
     * lastSysId is quoted, so a null value prints as 'null'.
     */
    @Override
    public String toString() {
        return "DatabaseBatch{" +
            "page=" + page +
            ", pageSize=" + pageSize +
            ", lastSysId='" + lastSysId + '\'' +
            ", range=" + range +
            '}';
    }
}
