package com.lordeTia.ws.unmarshaller;

import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.ws.SncReferenceFieldType;

import java.util.LinkedHashMap;
import java.util.List;

public class CoalesceDisplayValues {

    /**
     * Acts only when display values were requested but the SNC call did not return them directly.
     * Rows are changed in place.
     */
    public void coalesce(List<LinkedHashMap<String, Object>> rows, MirrorColumns mirrorColumns, ReferenceFieldType referenceFieldType, SncReferenceFieldType sncReferenceFieldType) {
        if (sncReferenceFieldType == SncReferenceFieldType.DISPLAY_VALUES) {
            return;
        }

        if (referenceFieldType != ReferenceFieldType.DISPLAY_VALUES) {
            return;
        }

        for (MirrorColumn mirrorColumn : mirrorColumns) {
            if (mirrorColumn.getOriginalName() != null && mirrorColumn.isHoldsDisplayValue() && !mirrorColumn.getOriginalName().startsWith("dv_")) {
                // Example: if assigned_to holds a display value, it takes the value of
                // dv_assigned_to, and that key is dropped. If dv_assigned_to is absent,
                // assigned_to becomes null.
                String dvColumnName = "dv_" + mirrorColumn.getOriginalName();

                for (LinkedHashMap<String, Object> row : rows) {
                    row.put(mirrorColumn.getOriginalName(), row.get(dvColumnName));
                    row.remove(dvColumnName);
                }
            }
        }

        // remove all potentially unused columns
        for (LinkedHashMap<String, Object> row : rows) {
            // Keys not in the table columns are dropped in both modes that reach here.
            row.keySet().removeIf(key -> !mirrorColumns.containsByOriginalName(key));
        }
    }
}
