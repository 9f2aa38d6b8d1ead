/*
 * Reads the identifying column values from one row of a result list into a LastSysIds, in the
 * order the columns are given.
 */
package com.lordeTia.dto.snc;

import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.SysColumn;
import com.lordeTia.service.mirror.tasks.LastSysIds;

import java.util.List;

public class LastSysIdAwareHelper {

    public static <T>  LastSysIds getLastSysIdsFromList(List<T> list, List<SysColumn> sysIdColumns) {
        // For an empty list, getSysIdsFromList returns null before any index is used.
        return getSysIdsFromList(list, list.size() - 1, sysIdColumns);
    }

    public static <T>  LastSysIds getSysIdsFromList(List<T> list, int i, List<SysColumn> sysIdColumns) {
        if(list.isEmpty() || i < 0) {
            return null;
        }
        LastSysIds lastSysIds = new LastSysIds();
        T row = list.get(i);
        boolean isSysIdAware = row instanceof SysIdAware;
        // A sys_id column is read from a SysIdAware row and any other column from a RecordRow,
        // giving null when the row lacks that column. Any other row type throws LordeTiaException.
        for(SysColumn sysIdColumn : sysIdColumns) {
            if ("sys_id".equalsIgnoreCase(sysIdColumn.getName()) && isSysIdAware) {
                lastSysIds.add(((SysIdAware) row).getSysId());
            } else if (row instanceof RecordRow) {
                String sysId = null;
                if(((RecordRow) row).containsColumn(sysIdColumn.getName())) {
                    sysId = ((RecordRow) row).getValueAsNonNullString(sysIdColumn.getName());
                }
                lastSysIds.add(sysId);
            } else {
                throw new LordeTiaException("Failed to find SysId column '" + sysIdColumn.getName() + "'.");
            }
        }
        return lastSysIds;
    }
}
