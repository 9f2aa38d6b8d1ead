/*
 * Reads each batch size from the dynamic database properties and parses it as an int. Nothing is
 * cached here, so every getter call looks the property up again, and a missing or non-numeric
 * value surfaces as a NumberFormatException from Integer.parseInt.
 */
package com.lordeTia.mirrordb.dao.impl.batch;

import com.lordeTia.mirrordb.DynamicDatabaseProperties;

import org.springframework.beans.factory.annotation.Autowired;

public class BatchSizesImpl implements BatchSizes {

    @Autowired
    private DynamicDatabaseProperties dynamicDatabaseProperties;

    @Override
    public int getBatchSize() {
        return Integer.parseInt(dynamicDatabaseProperties.getProperty("mirror.database.batchSize"));
    }

    @Override
    public int getDbReadBatchSize() {
        return Integer.parseInt(dynamicDatabaseProperties.getProperty("mirror.database.batchSize.read"));
    }

    @Override
    public int getDbDeleteBatchSize() {
        return Integer.parseInt(dynamicDatabaseProperties.getProperty("mirror.database.batchSize.delete"));
    }

    @Override
    public int getDbCopyFromTableToTableBatchSize() {
        return Integer.parseInt(dynamicDatabaseProperties.getProperty("mirror.database.batchSize.copyFromTableToTable"));
    }
}
