/*
 * Turns a raw row keyed by column name into a MirrorRow keyed by the synchronization's mirror
 * column definitions. It can also split such a row into a part holding display values and a part
 * holding the other columns. The column definitions come from the MirrorColumnUtils bean chosen by
 * qualifier.
 */
package com.lordeTia.util;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorRow;

import java.util.Comparator;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class MirrorRowMapper {

    private final MirrorColumnUtils mirrorColumnUtils;

    @Autowired
    public MirrorRowMapper(@Qualifier("onlineOrOfflineMirrorColumnUtils") MirrorColumnUtils mirrorColumnUtils) {
        this.mirrorColumnUtils = mirrorColumnUtils;
    }

    /**
     * Mirror columns are converted again on every call, from all columns of the synchronization's
     * snow object.
     */
    public MirrorRow mapToMirrorRow(SynchronizationEntity synchronization, Map<String, Object> retrievedRow) {
        var mirrorColumns = mirrorColumnUtils.convertToMirrorColumns(synchronization, synchronization.getSnowObject().getAllColumns());
        var mirrorRow = new MirrorRow();
        retrievedRow.forEach((key, value) -> {
            MirrorColumn column = mirrorColumns.getColumnCaseIgnoring(key);
            // keys without a matching column are skipped
            if (column != null) {
                mirrorRow.put(column, value);
            }
        });

        return mirrorRow;
    }

    /**
     * partitioningBy always returns both keys: true for columns that hold display values, false
     * for the rest. An empty side is therefore an empty row, not a missing entry. Each side is
     * rebuilt with a comparator on the original column name.
     */
    public Map<Boolean, MirrorRow> partitionByDisplayValue(MirrorRow mirrorRow) {
        // partition by holdsDisplayValue
        return mirrorRow.entrySet()
                .stream()
                .collect(Collectors.partitioningBy(e -> e.getKey().isHoldsDisplayValue(),
                        Collectors.collectingAndThen(Collectors.toList(),
                                l -> new MirrorRow(l, Comparator.comparing(e -> e.getKey().getOriginalName())))));
    }

}
