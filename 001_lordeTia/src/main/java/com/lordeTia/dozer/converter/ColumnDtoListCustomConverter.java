/*
 * Supplies a table's, archive's or backup's getColumns list to the base converter, so the
 * resulting DTOs describe those owners' regular columns.
 */
package com.lordeTia.dozer.converter;

import com.lordeTia.domain.snow.AbstractSnowTableEntity;
import com.lordeTia.domain.snow.SnowBackupEntity;
import com.lordeTia.domain.snow.SnowColumnEntity;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ColumnDtoListCustomConverter extends AbstractColumnDtoListCustomConverter {

    @Override
    public List<SnowColumnEntity> getColumns(AbstractSnowTableEntity snowTableEntity) {
        return snowTableEntity.getColumns();
    }

    @Override
    public List<SnowColumnEntity> getColumns(SnowBackupEntity snowBackupEntity) {
        return snowBackupEntity.getColumns();
    }

}
