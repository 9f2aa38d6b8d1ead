/*
 * Turns a Snow object entity into a flat list of ColumnDto, each holding the owner's prefix, a
 * column name and a sys id. Subclasses choose which column list of a table, archive or backup is
 * used. Views are expanded into the columns of each of their tables. A second convert takes column
 * references already grouped by owner id instead of loaded column entities. Null and unhandled
 * entity types give an empty list, and the destination argument is ignored.
 */
package com.lordeTia.dozer.converter;

import com.lordeTia.domain.snow.AbstractSnowTableEntity;
import com.lordeTia.domain.snow.SnowArchiveEntity;
import com.lordeTia.domain.snow.SnowBackupEntity;
import com.lordeTia.domain.snow.SnowColumnEntity;
import com.lordeTia.domain.snow.SnowObjectEntity;
import com.lordeTia.domain.snow.SnowTableEntity;
import com.lordeTia.domain.snow.SnowViewEntity;
import com.lordeTia.dozer.ObjectConverter;
import com.lordeTia.dto.SnowColumnRef;
import com.lordeTia.web.api.dto.ColumnDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AbstractColumnDtoListCustomConverter implements ObjectConverter<SnowObjectEntity, List<ColumnDto>> {

    @Override
    public List<ColumnDto> convert(SnowObjectEntity snowObjectEntity, List<ColumnDto> destination) {

        List<ColumnDto> result;

        if (snowObjectEntity == null) {
            result = new ArrayList<>(0);
        } else if (snowObjectEntity instanceof SnowTableEntity || snowObjectEntity instanceof SnowArchiveEntity) {
            // Tables and archives go through the same AbstractSnowTableEntity overload of
            // getColumns, while backups use their own overload.
            result = addColumns(snowObjectEntity, getColumns((AbstractSnowTableEntity) snowObjectEntity));
        } else if (snowObjectEntity instanceof SnowBackupEntity) {
            result = addColumns(snowObjectEntity, getColumns((SnowBackupEntity) snowObjectEntity));
        } else if (snowObjectEntity instanceof SnowViewEntity) {
            result = new ArrayList<>();
            // Each table contributes its own columns under its own prefix, not the view's, in
            // table order. A view with no tables gives an empty list.
            for (SnowTableEntity table : ((SnowViewEntity) snowObjectEntity).getTables()) {
                result.addAll(addColumns(table, getColumns(table)));
            }
        } else {
            result = new ArrayList<>(0);
        }

        return result;
    }

    /**
     * Chooses which of a table's or archive's columns become DTOs; the list must be non-null,
     * since addColumns reads its size.
     */
    public abstract List<SnowColumnEntity> getColumns(AbstractSnowTableEntity snowTableEntity);

    public abstract List<SnowColumnEntity> getColumns(SnowBackupEntity snowBackupEntity);

    /**
     * Builds column DTOs from column references grouped by owner id instead of the owner's loaded column entities.
     * Views collect the columns of all their tables.
     */
    public List<ColumnDto> convert(SnowObjectEntity snowObjectEntity, Map<Long, List<SnowColumnRef>> columnsByOwnerId) {

        if (snowObjectEntity == null) {
            return new ArrayList<>(0);
        }
        // Backups use the same id lookup as tables and archives here, so no subclass hook is
        // involved on this path.
        if (snowObjectEntity instanceof SnowTableEntity || snowObjectEntity instanceof SnowArchiveEntity
                || snowObjectEntity instanceof SnowBackupEntity) {
            return toDtos(snowObjectEntity, columnsByOwnerId);
        }
        if (snowObjectEntity instanceof SnowViewEntity) {
            List<ColumnDto> result = new ArrayList<>();
            for (SnowTableEntity table : ((SnowViewEntity) snowObjectEntity).getTables()) {
                result.addAll(toDtos(table, columnsByOwnerId));
            }
            return result;
        }
        return new ArrayList<>(0);
    }

    private List<ColumnDto> toDtos(SnowObjectEntity owner, Map<Long, List<SnowColumnRef>> columnsByOwnerId) {

        // The map is keyed by the owner's getId. An owner with no entry gives an empty list, not
        // null.
        List<SnowColumnRef> refs = columnsByOwnerId.getOrDefault(owner.getId(), List.of());
        List<ColumnDto> dtos = new ArrayList<>(refs.size());
        for (SnowColumnRef ref : refs) {
            dtos.add(new ColumnDto(owner.getPrefix(), ref.name(), ref.sysId()));
        }
        return dtos;
    }

    private List<ColumnDto> addColumns(SnowObjectEntity snowObjectEntity, List<SnowColumnEntity> columns) {

        List<ColumnDto> columnsDto = new ArrayList<>(columns.size());

        for (SnowColumnEntity column : columns) {
            // Every DTO takes the prefix of the object passed in, which for views is the table's,
            // not the view's.
            columnsDto.add(new ColumnDto(snowObjectEntity.getPrefix(), column.getName(), column.getSysId()));
        }

        return columnsDto;
    }

}
