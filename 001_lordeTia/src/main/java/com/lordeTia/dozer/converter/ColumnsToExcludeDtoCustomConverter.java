/*
 * Supplies each table's, archive's or backup's getExcludedColumns list to the base converter, so
 * the resulting DTOs describe the columns marked as excluded.
 */
package com.lordeTia.dozer.converter;

import com.lordeTia.domain.snow.AbstractSnowTableEntity;
import com.lordeTia.domain.snow.SnowBackupEntity;
import com.lordeTia.domain.snow.SnowColumnEntity;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ColumnsToExcludeDtoCustomConverter extends AbstractColumnDtoListCustomConverter {

    @Override
    public List<SnowColumnEntity> getColumns(AbstractSnowTableEntity snowTableEntity) {
        return snowTableEntity.getExcludedColumns();
    }

    @Override
    public List<SnowColumnEntity> getColumns(SnowBackupEntity snowBackupEntity) {
        return snowBackupEntity.getExcludedColumns();
    }
}
