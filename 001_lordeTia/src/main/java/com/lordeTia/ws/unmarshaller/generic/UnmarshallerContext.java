/*
 * Holds mutable state for one parsing run, shared by the parsing components. It collects missing
 * column names and the count of affected records, and keeps flags for parsing finished, parsing
 * results and failure. It also carries the JSON parser details and a result of type T. The batch
 * size is fixed when the context is built.
 */
package com.lordeTia.ws.unmarshaller.generic;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Context with variable state during parsing that is passed between different parsing components.
 */
public class UnmarshallerContext<T> {

    /**
     * Starts as the shared immutable empty set, so it must be replaced with a mutable set before
     * the first add.
     */
    private Set<String> missingColumnNames = Collections.emptySet();
    private int missingColumnsAffectedRecordsCount = 0;
    private boolean parsingFinished = false;
    private boolean parsingResults = false;
    private boolean failed = false;
    private final int processBatchSize;
    private JsonParserDetails jsonParserDetails;
    private T result;

    public UnmarshallerContext(Integer processBatchSize) {
        // A null batch size falls back to 250.
        this.processBatchSize = processBatchSize != null ? processBatchSize : 250;
    }

    public void addMissingColumnNames(Collection<String> missingColumnNamesToAdd) {
        // The emptiness check swaps in a new linked set, which keeps insertion order. Its starting
        // capacity is at least 2, or the size of the incoming collection if that is larger.
        if (missingColumnNames.isEmpty()) {
            missingColumnNames = Sets.newLinkedHashSetWithExpectedSize(Math.max(2, missingColumnNamesToAdd.size()));
        }

        missingColumnNames.addAll(missingColumnNamesToAdd);
    }

    public void addMissingColumnName(String missingColumnNameToAdd) {
        // The set is created even when the name is null, so afterwards getMissingColumnNames
        // returns a mutable empty set.
        if (missingColumnNames.isEmpty()) {
            missingColumnNames = new LinkedHashSet<>();
        }

        if (missingColumnNameToAdd != null) {
            missingColumnNames.add(missingColumnNameToAdd);
        }
    }

    public Set<String> getMissingColumnNames() {
        return missingColumnNames;
    }

    public void incrementMissingColumnsAffectedRecordsCount() {
        missingColumnsAffectedRecordsCount++;
    }

    public int missingColumnsAffectedRecordsCount() {
        return missingColumnsAffectedRecordsCount;
    }

    public boolean isParsingFinished() {
        return parsingFinished;
    }

    public void setParsingFinished(boolean parsingFinished) {
        this.parsingFinished = parsingFinished;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    public boolean isParsingResults() {
        return parsingResults;
    }

    public void setParsingResults(boolean parsingResults) {
        this.parsingResults = parsingResults;
    }

    public JsonParserDetails jsonParserDetails() {
        return jsonParserDetails;
    }

    public void setJsonParserDetails(JsonParserDetails jsonParserDetails) {
        this.jsonParserDetails = jsonParserDetails;
    }

    public int processBatchSize() {
        return processBatchSize;
    }

    public void markFailed() {
        this.failed = true;
    }

    public boolean hasFailed() {
        return failed;
    }

}
