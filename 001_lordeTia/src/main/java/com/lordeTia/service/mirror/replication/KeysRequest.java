/*
 * Carries the parameters a KeysProvider receives for one key fetch: mirror database id, table,
 * encoded query, since date, LastSysIds, batch size, data provider, two ranges and the
 * extra-column choice. All fields are final and are set once in the constructor. The nested
 * IncludedAnotherColumns type has a disabled variant and a configured one.
 */
package com.lordeTia.service.mirror.replication;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.lordeTia.service.mirror.dataProvider.KeyBasedDataProviderService;
import com.lordeTia.service.mirror.job.SynchronizationTable;
import com.lordeTia.service.mirror.tasks.LastSysIds;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.Date;

public class KeysRequest {

    private final Long mirrorDbId;

    private final SynchronizationTable table;

    private final SncEncodedQuery encodedQuery;

    private final Date since;

    private final LastSysIds lastSysIds;

    /**
     * Stored as given; zero or negative values are not rejected here.
     */
    private final int batchSize;

    private final KeyBasedDataProviderService dataProviderService;

    private final Range<String> range;

    private final Range<String> floatingRange;

    private final IncludedAnotherColumns includedAnotherColumns;

    /**
     * Takes syncTable and stores it as table. Arguments are assigned without checks, and range and
     * floatingRange share a type, so swapping them still compiles.
     */
    public KeysRequest(Long mirrorDbId, SynchronizationTable syncTable, SncEncodedQuery encodedQuery, Date since,
                       LastSysIds lastSysIds, int batchSize, KeyBasedDataProviderService dataProviderService, Range<String> range, Range<String> floatingRange,
                       IncludedAnotherColumns includedAnotherColumns) {
        this.mirrorDbId = mirrorDbId;
        this.table = syncTable;
        this.encodedQuery = encodedQuery;
        this.since = since;
        this.lastSysIds = lastSysIds;
        this.batchSize = batchSize;
        this.dataProviderService = dataProviderService;
        this.range = range;
        this.floatingRange = floatingRange;
        this.includedAnotherColumns = includedAnotherColumns;
    }

    public Long getMirrorDbId() {
        return mirrorDbId;
    }

    public SynchronizationTable getTable() {
        return table;
    }

    public LastSysIds getLastSysIds() {
        return lastSysIds;
    }

    public Date getSince() {
        return since;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public SncEncodedQuery getEncodedQuery() {
        return encodedQuery;
    }

    public KeyBasedDataProviderService getDataProviderService() {
        return dataProviderService;
    }

    public Range<String> getRange() {
        return range;
    }

    public Range<String> getFloatingRange() {
        return floatingRange;
    }

    public IncludedAnotherColumns getIncludedAnotherColumns() {
        return includedAnotherColumns;
    }

    @Override
    public String toString() {
        // Reads table.getName() and table.getSysColumnsList(), so it needs a non-null table.
        // floatingRange and includedAnotherColumns do not appear in the text.
        return "KeysRequest{" +
                "mirrorDbId='" + mirrorDbId +
                ", tableName='" + table.getName() + '\'' +
                ", encodedQuery" + encodedQuery +
                ", since=" + since +
                ", lastSysIds=" + lastSysIds +
                ", batchSize=" + batchSize +
                ", sysColumnsList=" + table.getSysColumnsList() +
                ", dataProviderService=" + dataProviderService +
                ", range=" + range +
                '}';
    }

    /**
     * Two flags and a list of column names, read through getIncludedAnotherColumns.
     */
    public interface IncludedAnotherColumns {
        boolean isIncludeIdColumn();
        boolean isIncludeDateColumn();
        ImmutableList<String> getAllColumns();
    }

    /**
     * Variant that adds nothing: both flags are false and the column list is an empty
     * ImmutableList.
     */
    public static class IncludeAnotherColumnsDisabled implements IncludedAnotherColumns {

        @Override
        public boolean isIncludeIdColumn() {
            return false;
        }

        @Override
        public boolean isIncludeDateColumn() {
            return false;
        }

        @Override
        public ImmutableList<String> getAllColumns() {
            return ImmutableList.of();
        }
    }

    /**
     * Holds the two flags and the column list exactly as passed.
     */
    public static class IncludeAnotherColumnsImpl implements IncludedAnotherColumns {

        private final boolean includeIdColumn;
        private final boolean includeDateColumn;
        private final ImmutableList<String> allColumns;

        /**
         * Takes the date flag first and the id flag second, the reverse of the getter order, so
         * positional boolean arguments are easy to swap.
         */
        public IncludeAnotherColumnsImpl(boolean includeDateColumn, boolean includeIdColumn, ImmutableList<String> allColumns) {
            this.includeDateColumn = includeDateColumn;
            this.includeIdColumn = includeIdColumn;
            this.allColumns = allColumns;
        }

        @Override
        public boolean isIncludeIdColumn() {
            return includeIdColumn;
        }

        @Override
        public boolean isIncludeDateColumn() {
            return includeDateColumn;
        }

        @Override
        public ImmutableList<String> getAllColumns() {
            return allColumns;
        }
    }
}
