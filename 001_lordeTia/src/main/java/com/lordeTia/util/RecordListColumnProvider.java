package com.lordeTia.util;

import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.DuplicateSysIdsInMasterTableException;
import com.lordeTia.service.mirror.SysColumns;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Collects the values of one column from record rows and decides what happens with rows where that
 * value is missing.
 */
@Component
public class RecordListColumnProvider {

  @Autowired
  private TaskLogger taskLogger;
  
  /**
   * There is no default here, so the property must be defined or the placeholder cannot be
   * resolved.
   */
  @Value("${lordeTia.mirrorTable.skipFailingRecords}")
  private boolean skipFailingRecords;
  
  /**
   * The limit defaults to 0.
   */
  @Value("${lordeTia.mirrorTable.skipFailingRecordsLimit:0}")
  private Integer skipFailingRecordsLimit;
  

  /**
   * The set drops duplicate values, and missing values are never added.
   */
  public Set<String> getColumnValuesAsSet(RecordList data, String columnName) {
    Set<String> values = new HashSet<>();
    fillColumnValuesToCollection(values, columnName, data);
    return values;
  }
  
  public Set<String> getColumnValuesAsSet(List<RecordRow> data, String columnName) {
    Set<String> values = new HashSet<>();
    fillColumnValuesToCollection(values, columnName, data);
    return values;
  }
  
  /**
   * The list keeps row order and duplicates; its capacity is the row count.
   */
  public List<String> getColumnValuesAsList(RecordList data, String columnName) {
    List<String> values = new ArrayList<>(data.size());
    fillColumnValuesToCollection(values, columnName, data);
    return values;
  }
  
  /**
   * Fills all column values to specific collection.
   * 
   * @param values collection to store values
   * @param columnName name of columns
   * @param data records to get column values
   */
  private void fillColumnValuesToCollection(Collection<String> values, String columnName, List<RecordRow> data) {
    
    // creates indication of failures and number of skipped records
    int skippedRecords = 0;
    // The message is built once and reused for every failing row in this call.
    String logMessage = "There's a row which does not have " + columnName
        + " column or has empty value.";
    
    for (int i = 0; i < data.size(); i++) {
      RecordRow row = data.get(i);
      // Only null counts as a failure; an empty string is added like any other value.
      String value = row.getValueOfColumn(columnName);
      
      // all good, put the value there
      if (value != null) {
        values.add(value);
        continue;
      } 
      
      // this is failed record
      
      // failing quickly
      if (!skipFailingRecords) {
        // With skipping disabled, the first null throws, and values collected from earlier rows
        // stay in the caller's collection.
        String logContext = createEmptySysIdLoggingContext(columnName, data, i, value);
        throw new LordeTiaException(logMessage + " " + logContext);
      }
      
      // possibly skipping
      
      // creates the failure context for failed value of this column
      String logContext = createEmptySysIdLoggingContext(columnName, data, i, value);
      
      // skipping but still logging debug messages
      skippedRecords++;
      // A skipped row adds no entry, so a list result can be shorter than the input.
      taskLogger.logDebug(logMessage + " " + logContext, getClass());

      // still skipping but now we've exhausted the limit allowing us to skip records...
      // this is usually extremely undesired
      if (skippedRecords > skipFailingRecordsLimit) {
        throw new LordeTiaException(
            "LordeTia was trying to skip failed records but it has reached the limit of how many records it can skip. Already skipped="
                + skippedRecords + ". " + logMessage + " " + logContext);
      }

    }
  }
  
  /**
   * Context is built only for a null value of a column named sys_id in any case; every other case
   * returns an empty string.
   */
  private String createEmptySysIdLoggingContext(String columnName, List<RecordRow> data, int i, String value) {
    // sys_id context is quite important so let's try to "help" the developer
    if (value == null && "sys_id".equalsIgnoreCase(columnName)) {
      String logContext = "";
      // let's try to encapsulate some sys_id context into the log to simplify maybe
      try {
        String previousNonEmptyValue = null;
        // The search starts at row i itself, which is the null row, so the first value found comes
        // from an earlier row; for i = 0 it stays "unknown".
        for (int j = i; j >= 0; j--) {
          previousNonEmptyValue = data.get(j).getValueOfColumn(columnName);
          if (previousNonEmptyValue != null) {
            break;
          }
        }
        String subsequentNonEmptySysId = null;
        // Searches forward from the row after the failing one up to the end of this batch.
        for (int j = i + 1; j < data.size(); j++) {
          subsequentNonEmptySysId = data.get(j).getValueOfColumn(columnName);
          if (subsequentNonEmptySysId != null) {
            break;
          }
        }
        
        
        // let's log at least this now
        logContext = "Context: preceding non-empty " + columnName + " in this batch: "
            + (previousNonEmptyValue == null ? "unknown" : previousNonEmptyValue) + ".";
        logContext += "Subsequent non-empty " + columnName + " in this batch: "
            + (subsequentNonEmptySysId == null ? "unknown" : subsequentNonEmptySysId) + ".";
        return logContext;
      } catch (Exception e) {
        // A failure while gathering context is logged and swallowed, so the caller still gets its
        // message, with an empty context.
        taskLogger.logWarning("Failed to gather context of EmptySysId issue.",
            getClass());
        taskLogger.logStackTrace(e);
      }
      return logContext;
    } else {
      return "";
    }
  }

  /**
   * Method to check if one response contain duplicates in key columns. Method requires sysColumns
   * to have set just one key column, if there are more columns, all will be included in one key
   * 
   * @param data data to check
   * @param sysColumns system columns defining the key column
   * @throws DuplicateSysIdsInMasterTableException if there is a duplicate key
   */
  public void checkForDuplicateSysId(RecordList data, SysColumns sysColumns) {
    // Compares the distinct count with the row count: 5 rows with 4 distinct values throw. Rows
    // skipped for a null value also make the set smaller, so they raise the same exception.
    Set<String> dataSet = getColumnValuesAsSet(data, sysColumns.getSysIdColumnName());
    if (dataSet.size() < data.size()) {
      throw new DuplicateSysIdsInMasterTableException();
    }
  }
  
}
