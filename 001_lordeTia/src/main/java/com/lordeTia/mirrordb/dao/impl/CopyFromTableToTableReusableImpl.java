/*
 * Holds copy SQL prepared once and renders it per batch with String.format. In limitOffset mode it
 * fills in the batch size and then the rows copied so far; in fromTo mode it fills in the start
 * and end of the next range. Without a batch size, the SQL is returned unchanged and the count is
 * ignored.
 */
package com.lordeTia.mirrordb.dao.impl;

import java.util.Map;
import java.util.Optional;

import org.springframework.jdbc.core.SqlParameterValue;

public class CopyFromTableToTableReusableImpl implements CopyFromTableToTableReusable {

    private final String reusableSql;
    private final boolean limitOffset;
    private final Optional<Integer> batchSize;

    /**
     * This is empty until setParams is called, which stores the given map itself rather than a
     * copy.
     */
    private Map<String, SqlParameterValue> params = Map.of();

    private CopyFromTableToTableReusableImpl(String reusableSql, Optional<Integer> batchSize, boolean limitOffset) {
        this.reusableSql = reusableSql;
        this.batchSize = batchSize;
        this.limitOffset = limitOffset;
    }

    public static CopyFromTableToTableReusable fromTo(String reusableSql, Optional<Integer> batchSize) {
        return new CopyFromTableToTableReusableImpl(reusableSql, batchSize, false);
    }

    public static CopyFromTableToTableReusable limitOffset(String reusableSql, Optional<Integer> batchSize) {
        return new CopyFromTableToTableReusableImpl(reusableSql, batchSize, true);
    }

    @Override
    public String getSql(Long copiedRecordCount) {
        if (batchSize.isEmpty()) {
            return this.reusableSql;
        }
        if (this.limitOffset) {
            return String.format(this.reusableSql, batchSize.get(), copiedRecordCount);
        } else {
            // With a batch size of 1000 after 2000 copied rows, the SQL gets 2000 and 3000; in
            // limitOffset mode it would get 1000 and 2000 instead.
            return String.format(this.reusableSql, copiedRecordCount, (copiedRecordCount + batchSize.get()));
        }
    }

    @Override
    public Optional<Integer> getBatchSize() {
        return this.batchSize;
    }

    @Override
    public Map<String, SqlParameterValue> getParams() {
        return params;
    }

    @Override
    public void setParams(Map<String, SqlParameterValue> params) {
        this.params = params;
    }
}
