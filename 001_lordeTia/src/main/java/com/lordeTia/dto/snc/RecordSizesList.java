/*
 * Collects RecordSizes entries and renders them as comma-separated messages. An entry counts as
 * too large when its maximum data length exceeds either its own stored column length or a length
 * looked up by name in ColumnsFromDb. Entries with null lengths are never reported as too large.
 */
package com.lordeTia.dto.snc;

import com.lordeTia.mirrordb.dto.ColumnFromDb;
import com.lordeTia.mirrordb.dto.ColumnsFromDb;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class RecordSizesList extends ArrayList<RecordSizes> {

    public RecordSizesList(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Each entry is written as "name (maxData, columnLength)", such as "title (120, 100)"; null
     * entries and null lengths are written as "null".
     */
    public String listColumnsAndSizes() {

        StringBuilder message = new StringBuilder();
        for (RecordSizes recordSizes : this) {
            if (!message.isEmpty()) {
                message.append(", ");
            }

            if (recordSizes == null) {
                message.append("null");
            } else {
                message.append(recordSizes.getColumnName()).append(" (");
                message.append(recordSizes.getMaxDataLength()).append(", ").append(recordSizes.getColumnLength());
                message.append(")");
            }
        }

        return message.toString();
    }

    /**
     * Keeps entries strictly longer than their declared length, in list order; 100 against 100
     * does not count.
     */
    public List<RecordSizes> getColumnsWithDataTooLarge () {
        LinkedList<RecordSizes> recordSizesList = new LinkedList<>();

        for (RecordSizes recordSizes : this) {
            if (recordSizes != null && recordSizes.getMaxDataLength() != null
                    && recordSizes.getColumnLength() != null &&
                    recordSizes.getMaxDataLength() > recordSizes.getColumnLength()) {
                recordSizesList.add(recordSizes);
            }
        }

        return recordSizesList;
    }

    /**
     * Gives only the names, such as "title, note".
     */
    public String getListOfColumnsWithDataTooLarge () {
        StringBuilder message = new StringBuilder();

        for (RecordSizes recordSizes : getColumnsWithDataTooLarge()) {
                if (!message.isEmpty()) {
                    message.append(", ");
                }

                message.append(recordSizes.getColumnName());
        }

        return message.toString();
    }

    /**
     * Ignores the stored column length and compares each entry against the database column's
     * length found by name, skipping names the database does not have; a match appears as
     * "title(data length: 120, max. length of the column in DB: 100)".
     */
    public String getListOfColumnsWithDataTooLarge (ColumnsFromDb columnsFromDb) {
        StringBuilder sb = new StringBuilder();
        boolean foundLargeColumn = false;

        for (RecordSizes recordSizes : this) {
            if (recordSizes == null || recordSizes.getMaxDataLength() == null) {
                continue;
            }
            ColumnFromDb columnFromDb = columnsFromDb.findByName(recordSizes.getColumnName());

            if (columnFromDb != null && columnFromDb.getMaxLength() != null &&
                    recordSizes.getMaxDataLength() > columnFromDb.getMaxLength()) {
                if (foundLargeColumn) {
                    sb.append(", ");
                }
                foundLargeColumn = true;
                sb.append(recordSizes.getColumnName());
                sb.append("(");
                sb.append("data length: ").append(recordSizes.getMaxDataLength());
                sb.append(", max. length of the column in DB: ").append(columnFromDb.getMaxLength());
                sb.append(")");
            }
        }

         return sb.toString();
    }

}
