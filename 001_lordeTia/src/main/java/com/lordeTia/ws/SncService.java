/*
 * Declares the operations for talking to a ServiceNow instance, together with the parameter
 * objects they use. These cover object-name lookups, table and view metadata, keys, records
 * fetched whole, through a consumer or in batches, attachments, aggregates, indexes and delete
 * dependencies. GetRecords and GetKeys bundle request arguments, and their shorter constructors
 * fill in defaults before delegating to one full constructor. ObjectNames holds a list of names
 * with a set copy and a load time, and merging two lists keeps the earlier time.
 */
package com.lordeTia.ws;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.lordeTia.domain.snow.DataFormat;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.AggregateResponse;
import com.lordeTia.dto.snc.AttachmentRecordList;
import com.lordeTia.dto.snc.DictionaryOverrides;
import com.lordeTia.dto.snc.HasIndexResult;
import com.lordeTia.dto.snc.Indexes;
import com.lordeTia.dto.snc.Keys;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.dto.snc.Table;
import com.lordeTia.dto.snc.TableList;
import com.lordeTia.dto.snc.View;
import com.lordeTia.dto.snc.ViewList;
import com.lordeTia.dto.snc.rotation.TableRotationGroup;
import com.lordeTia.service.mirror.SysColumnsList;
import com.lordeTia.service.mirror.tasks.LastSysIds;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * A service for communication with ServiceNow instance.
 */
public interface SncService {

    ObjectNames findTableNames();
    ObjectNames findViewNames();
    Table findTable(String tableName);
    TableList findTables(List<String> names, FindSncObjectConfig findSncObjectConfig);
    View findView(String name);
    ViewList findViews(List<String> names, FindSncObjectConfig findSncObjectConfig);
    Keys getKeys(GetKeys params);
    RecordList getRecords(GetRecords params, MirrorColumns mirrorColumns);
    LastSysIds getRecords(GetRecords params, MirrorColumns mirrorColumns, Consumer<RecordList> recordListConsumer);
    RecordList getRecordsUsingBatching(GetRecords params, MirrorColumns mirrorColumns);
    RecordList getAttachments(GetRecords params);
    AttachmentRecordList getAttachment(String sysId);
    AttachmentRecordList getAttachments(List<String> sysIds);
    /**
     * SncAggregatePluginTesterImpl reads a null return as an undetermined status and
     * SncAggregatePluginDisabledException as a disabled plugin.
     */
    AggregateResponse issueAggregateRequest(AggregateQuery query);
    long getDeletedCount(SncEncodedQuery encodedQuery);
    String insertToIntegrationPool(Map<String, Object> data);
    Indexes getIndexes(String tableName);
    HasIndexResult hasIndexOn(List<String> tableNames, String columnName);
    DictionaryOverrides getDisplayValuesFromDictionaryEntryOverrides();
    TableList getTablesWithoutColumns();
    List<String> getDeleteDependencies(String table);
    TableRotationGroup findTableRotation(String table);

    /**
     * Arguments for a record fetch. All fields are final except offset and leaveUnprocessed, which
     * have setters.
     */
    class GetRecords {

        private final Long mirrorDbId;
        /**
         * Always non-null when built through the nine-argument constructor, which wraps a null
         * format as Optional.empty(). The full constructor stores whatever Optional it is given.
         */
        private final Optional<DataFormat> dataFormat;
        private final String tableName;
        private final SncEncodedQuery encodedQuery;
        /**
         * Size used for download requests. The nine-argument constructor also uses it as
         * processBatchSize.
         */
        private final Integer downloadBatchSize;
        /**
         * May differ from downloadBatchSize only when the full constructor is used.
         */
        private final Integer processBatchSize;
        @Deprecated
        private Integer offset;
        private final ReferenceFieldType referenceFieldType;
        private final SncReferenceFieldType sncReferenceFieldType;
        /**
         * Never null: the full constructor replaces null with an empty collection.
         */
        private final Collection<String> includedColumns;
        private final Collection<String> excludedColumns;
        /**
         * Only the full constructor takes this list, and the other constructors set it to an empty
         * list.
         */
        private final ImmutableList<String> specialExcludedColumns;
        /**
         * The nine-argument and private constructors set SysColumnsList.getDefaultList(). The full
         * constructor stores the argument even if it is null.
         */
        private final SysColumnsList sysColumnsList;
        // raw-record requests set this to true
        private boolean leaveUnprocessed = false;

        /**
         * Defaults for raw fetches of all columns: SYS_IDS for both reference settings, empty
         * include and exclude lists, and no data format.
         */
        private GetRecords(Long mirrorDbId, String tableName, SncEncodedQuery encodedQuery, Integer downloadBatchSize) {
            this(mirrorDbId, tableName, encodedQuery, downloadBatchSize, ReferenceFieldType.SYS_IDS, SncReferenceFieldType.SYS_IDS, Collections.<String>emptyList(), Collections.<String>emptyList(), null);
        }

        /**
         * Passes downloadBatchSize twice, so download and process batch sizes are equal. It also
         * adds empty special exclusions and the default system column list.
         */
        public GetRecords(Long mirrorDbId, String tableName, SncEncodedQuery encodedQuery, Integer downloadBatchSize, ReferenceFieldType referenceFieldType, SncReferenceFieldType sncReferenceFieldType, Collection<String> includedColumns, Collection<String> excludedColumns, DataFormat dataFormat) {
            this(mirrorDbId, tableName, encodedQuery, downloadBatchSize, downloadBatchSize, referenceFieldType, sncReferenceFieldType, includedColumns, excludedColumns, ImmutableList.<String>of(), SysColumnsList.getDefaultList(), Optional.ofNullable(dataFormat));
        }

        public GetRecords(Long mirrorDbId, String tableName, SncEncodedQuery encodedQuery, Integer downloadBatchSize, Integer processBatchSize, ReferenceFieldType referenceFieldType, SncReferenceFieldType sncReferenceFieldType, Collection<String> includedColumns, Collection<String> excludedColumns, ImmutableList<String> specialExcludedColumns, SysColumnsList sysColumnsList, Optional<DataFormat> dataFormat) {
            this.mirrorDbId = mirrorDbId;
            this.tableName = tableName;
            this.encodedQuery = encodedQuery;
            this.downloadBatchSize = downloadBatchSize;
            this.processBatchSize = processBatchSize;
            this.referenceFieldType = referenceFieldType;
            this.sncReferenceFieldType = sncReferenceFieldType;
            // A null argument becomes an empty list. The unmodifiable wrapper is a view, so later
            // changes the caller makes to its own collection still show through here.
            this.includedColumns = Collections.unmodifiableCollection(includedColumns != null ? includedColumns : Collections.<String>emptyList());
            this.excludedColumns = Collections.unmodifiableCollection(excludedColumns != null ? excludedColumns : Collections.<String>emptyList());
            // Null is replaced by an empty immutable list, so getSpecialExcludedColumns() never
            // returns null.
            this.specialExcludedColumns = specialExcludedColumns != null ? specialExcludedColumns : ImmutableList.<String>of();
            this.sysColumnsList = sysColumnsList;
            this.dataFormat = dataFormat;
        }

        /**
         * Builds a fetch with no mirror DB id, no column filters and leaveUnprocessed set to true.
         */
        public static GetRecords rawRecordsWithAllColumns(String tableName, SncEncodedQuery encodedQuery, Integer downloadBatchSize) {
            GetRecords getRecords = new GetRecords(null, tableName, encodedQuery, downloadBatchSize);
            getRecords.setLeaveUnprocessed(true);
            return getRecords;
        }

        /**
         * Same as rawRecordsWithAllColumns but with column filters. The nine-argument constructor
         * supplies the default system columns and an empty data format.
         */
        public static GetRecords rawRecords(String tableName, SncEncodedQuery encodedQuery, Integer downloadBatchSize, Collection<String> includedColumns, Collection<String> excludedColumns) {
            GetRecords getRecords = new GetRecords(null, tableName, encodedQuery, downloadBatchSize, ReferenceFieldType.SYS_IDS, SncReferenceFieldType.SYS_IDS, includedColumns, excludedColumns, null);
            getRecords.setLeaveUnprocessed(true);
            return getRecords;
        }

        public Long getMirrorDbId() {
            return mirrorDbId;
        }

        public Optional<DataFormat> getDataFormat() {
            return dataFormat;
        }

        public String getTableName() {
            return tableName;
        }

        public SncEncodedQuery getEncodedQuery() {
            return encodedQuery;
        }

        /**
         * Accessor without a get prefix. It returns the Integer as stored, which may be null.
         */
        public Integer downloadBatchSize() {
            return downloadBatchSize;
        }

        /**
         * Equal to downloadBatchSize() unless the full constructor set a different value.
         */
        public Integer processBatchSize() {
            return processBatchSize;
        }

        public Collection<String> getIncludedColumns() {
            return includedColumns;
        }

        public Collection<String> getExcludedColumns() {
            return excludedColumns;
        }

        public ReferenceFieldType getReferenceFieldType() {
            return referenceFieldType;
        }

        public SncReferenceFieldType getSncReferenceFieldType() {
            return sncReferenceFieldType;
        }

        public ImmutableList<String> getSpecialExcludedColumns() {
            return specialExcludedColumns;
        }

        /**
         * Set by the raw-record factories after construction. It is the only flag that changes
         * after the object is built.
         */
        public void setLeaveUnprocessed(boolean leaveUnprocessed) {
            this.leaveUnprocessed = leaveUnprocessed;
        }

        public boolean isLeaveUnprocessed() {
            return leaveUnprocessed;
        }

        @Deprecated
        public void setOffset(Integer offset) {
            this.offset = offset;
        }

        @Deprecated
        public Integer getOffset() {
            return offset;
        }

        public SysColumnsList getSysColumnsList() {
            return sysColumnsList;
        }

    }

    /**
     * Arguments for getKeys. The constructors store the references as given, with no null
     * replacement or copying.
     */
    class GetKeys {

        private final Long mirrorDbId;
        private final String tableName;
        private final SncEncodedQuery encodedQuery;
        private final Integer numberOfKeys;
        private final List<String> orderBy;
        private final String dateColumnToFetch;
        private final String idColumnToFetch;
        private final ImmutableList<String> allColumns;

        public GetKeys(Long mirrorDbId, String tableName, Integer numberOfKeys, SncEncodedQuery encodedQuery) {
            // Defaults: no ordering, no date or id column to fetch, and no extra columns.
            this(mirrorDbId, tableName, numberOfKeys, encodedQuery, ImmutableList.<String>of(), null, null, ImmutableList.<String>of());
        }

        public GetKeys(Long mirrorDbId, String tableName, Integer numberOfKeys, SncEncodedQuery encodedQuery, List<String> orderBy) {
            // The orderBy list is stored as passed, so null here stays null, unlike the shorter
            // constructor's empty list.
            this(mirrorDbId, tableName, numberOfKeys, encodedQuery, orderBy, null, null, ImmutableList.<String>of());
        }

        public GetKeys(Long mirrorDbId, String tableName, Integer numberOfKeys, SncEncodedQuery encodedQuery, List<String> orderBy, String dateColumnToFetch, String idColumnToFetch, ImmutableList<String> allColumns) {
            this.mirrorDbId = mirrorDbId;
            this.tableName = tableName;
            this.encodedQuery = encodedQuery;
            this.numberOfKeys = numberOfKeys;
            this.orderBy = orderBy;
            this.dateColumnToFetch = dateColumnToFetch;
            this.idColumnToFetch = idColumnToFetch;
            this.allColumns = allColumns;
        }

        public Long getMirrorDbId() {
            return mirrorDbId;
        }

        public String getTableName() {
            return tableName;
        }

        public SncEncodedQuery getEncodedQuery() {
            return encodedQuery;
        }

        public Integer getNumberOfKeys() {
            return numberOfKeys;
        }

        public List<String> getOrderBy() {
            return orderBy;
        }

        public String getDateColumnToFetch() {
            return dateColumnToFetch;
        }

        public String getIdColumnToFetch() {
            return idColumnToFetch;
        }

        public ImmutableList<String> getAllColumns() {
            return allColumns;
        }

    }

    /**
     * List of object names (e.g. table names or view names).
     */
    class ObjectNames {

        private final List<String> names;
        private final ImmutableSet<String> namesAsSet;
        private final Date loadedAt;

        public ObjectNames(List<String> names, Date loadedAt) {
            this.names = names;
            // Guava's copyOf drops duplicates and rejects null elements. For example, names
            // ["a","b","a"] give a list of three and a set of two. The set is taken once, so later
            // changes to the list do not reach it.
            this.namesAsSet = ImmutableSet.copyOf(names);
            this.loadedAt = loadedAt;
        }

        public List<String> getNames() {
            return names;
        }

        public ImmutableSet<String> getNamesAsSet() {
            return namesAsSet;
        }

        public Date loadedAt() {
            return loadedAt;
        }

        /**
         * Concatenates both lists without removing duplicates and keeps the earlier load time, so
         * the result counts as loaded no later than its oldest part. Both loadedAt values must be
         * non-null.
         */
        public ObjectNames merge(ObjectNames second) {
            List<String> newNames = new ArrayList<>(this.names.size() + second.names.size());
            newNames.addAll(this.names);
            newNames.addAll(second.names);

            // If t1 comes before t2, t1 is kept. When the two are equal, the second one's Date is
            // used, which holds the same time.
            Date newDate = this.loadedAt.before(second.loadedAt) ? this.loadedAt : second.loadedAt;

            return new ObjectNames(newNames, newDate);
        }
    }

}
