/*
 * Turns each row of a RecordList into a Key built from three named columns, keeping the row order,
 * and wraps the resulting list with Keys.fromKeysCollection.
 */
package com.lordeTia.ws.impl.soap.marshaller;

import com.lordeTia.dto.snc.Key;
import com.lordeTia.dto.snc.Keys;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.dto.snc.RecordRow;

import java.util.ArrayList;

public class RecordsToKeysConverter {

    public static Keys convert(RecordList records, String sysIdColumnName, String idColumnName, String updatedOnColumnName) {
        ArrayList<Key> keys = new ArrayList<>(records.size());
        for (RecordRow record : records) {
            // The Key arguments run sysId, updated-on date, id, which differs from the parameter
            // order of convert.
            keys.add(new Key(
                    record.getValueOfColumn(sysIdColumnName),
                    record.getValueOfColumnAsDate(updatedOnColumnName),
                    record.getValueOfColumn(idColumnName)));
        }
        return Keys.fromKeysCollection(keys);
    }
}
