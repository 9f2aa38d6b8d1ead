/*
 * Supplies chunk sizes for writes, reads, deletes and table-to-table copies.
 */
package com.lordeTia.mirrordb.dao.impl.batch;

public interface BatchSizes {

    int getBatchSize();

    int getDbReadBatchSize();

    int getDbDeleteBatchSize();

    int getDbCopyFromTableToTableBatchSize();
}
