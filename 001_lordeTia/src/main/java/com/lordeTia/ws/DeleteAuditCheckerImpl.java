/*
 * Decides whether deletes on a table are audited by reading instance settings through SncService.
 * check first loads two properties that list ignored and audited tables. It then loads the table's
 * sys_dictionary row for its audit flag and attributes, and keeps all four values in an AuditData
 * holder. Finally it logs them and applies a fixed order of rules to pick one Audited reason. Each
 * call issues both requests again, because nothing is kept between calls.
 */
package com.lordeTia.ws;

import com.google.common.collect.Sets;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.util.collections.CollectionUtils;
import com.lordeTia.ws.impl.common.TableFilter;
import com.lordeTia.ws.requests.SncColumns;
import com.lordeTia.ws.requests.SncColumnsToSync;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class DeleteAuditCheckerImpl implements DeleteAuditChecker {
  private final Logger logger = LoggerFactory.getLogger(getClass());
  private final SncService sncService;
  private final TableFilter tableFilter;

  @Autowired
  public DeleteAuditCheckerImpl(SncService sncService, TableFilter tableFilter) {
    this.sncService = sncService;
    this.tableFilter = tableFilter;
  }

  @Override
  public Audited check(String tableName) {

    // Per-call holder; both init methods must run before the logging below, since the sets start
    // as null.
    AuditData auditData = new AuditData();
    initIgnoredAndAuditedTables(auditData);
    initAuditedFlags(tableName, auditData);

    // Only the sys_ prefix marks a system table; such tables are judged solely by the
    // audited-tables list and never by the audit flag.
    boolean isSystemTable = tableName.startsWith("sys_");
    logger.info("Value of sys_dictionary.audit = {}", auditData.hasAuditFlag);
    logger.info("Attribute no_audit_delete exists and is enabled: {}", auditData.hasNoAuditDeleteFlag);
    logger.info("Tables listed in 'glide.db.audit.ignore.delete' system property: {}", String.join(", ", auditData.ignoredTables));
    logger.info("Tables listed in 'glide.ui.audit_deleted_tables' system property: {}", String.join(", ", auditData.auditedTables));

    Audited audited;
    // Earlier rules win. A table with no_audit_delete set is reported NO even if it is listed as
    // audited. sys_user with audit=true but not on the list gives
    // NO_NOT_LISTED_IN_AUDITED_SYSTEM_TABLES.
    if (auditData.hasNoAuditDeleteFlag) {
      audited = Audited.NO_HAS_NO_AUDIT_FLAG;
    } else if (CollectionUtils.containsIgnoringCase(auditData.ignoredTables, tableName)) {
      audited = Audited.NO_IS_IGNORED;
    } else if (isSystemTable && CollectionUtils.containsIgnoringCase(auditData.auditedTables, tableName)) {
      audited = Audited.YES_IS_IN_LIST_OF_AUDITED_SYSTEM_TABLES;
    } else if (isSystemTable) {
      audited = Audited.NO_NOT_LISTED_IN_AUDITED_SYSTEM_TABLES;
    } else if (auditData.hasAuditFlag) {
      audited = Audited.YES_HAS_AUDIT_CHECKBOX_CHECKED;
    } else {
      audited = Audited.ONLY_INDIVIDUAL_RECORDS_FROM_FROM;
    }
    return audited;
  }

  private void initAuditedFlags(String tableName, AuditData auditData) {
    // The table-name condition is narrowed by the filter's dictionary condition, and the request
    // asks for at most one row.
    SncEncodedQuery query = new SncEncodedQuery("name=" + tableName);
    query.andAppend(tableFilter.getTableNamesInDictionary());
    List<String> includedColumns = Arrays.asList("sys_id", "audit", "attributes");
    SncService.GetRecords request = SncService.GetRecords.rawRecords("sys_dictionary", query, 1,
        Arrays.asList("sys_id", "audit", "attributes"),
        SncColumns.SYS_DICTIONARY.subtract(includedColumns));

    RecordList records = sncService.getRecords(request, SncColumnsToSync.SYS_DICTIONARY_AUDIT_COLUMNS);

    // No dictionary row clears both flags, which leaves the decision to the property lists or the
    // final fallback.
    if (records.isEmpty()) {
      auditData.hasNoAuditDeleteFlag = false;
      auditData.hasAuditFlag = false;
      return;
    }

    RecordRow row = records.getFirst();

    // The flag is set when the attributes set, built by csvAsSet, holds no_audit_delete alone or
    // with =true or =1, in any letter case.
    Set<String> attributes = getColumnAsSet(row, "attributes");
    auditData.hasNoAuditDeleteFlag =
        CollectionUtils.containsIgnoringCase(attributes, "no_audit_delete")
            || CollectionUtils.containsIgnoringCase(attributes, "no_audit_delete=true")
            || CollectionUtils.containsIgnoringCase(attributes, "no_audit_delete=1");

    String audit = row.getValueOfColumn("audit");
    // A missing audit value gives false, since both comparisons reject null.
    auditData.hasAuditFlag = "1".equals(audit) || "true".equalsIgnoreCase(audit);
  }

  private void initIgnoredAndAuditedTables(AuditData auditData) {
    // Both properties are fetched in one request, with a nameIN condition and a row limit equal to
    // the number of names, here two.
    List<String> propertiesNames = Arrays.asList("glide.ui.audit_deleted_tables", "glide.db.audit.ignore.delete");
    List<String> includedColumns = Arrays.asList("sys_id", "name", "value");
    SncService.GetRecords request = SncService.GetRecords.rawRecords("sys_properties",
        new SncEncodedQuery("nameIN" + StringUtilsExtension.join(propertiesNames, ",")),
        propertiesNames.size(),
        includedColumns,
        SncColumns.SYS_PROPERTIES.subtract(includedColumns));

    // Only the id, name and value columns are mapped, and these are all the row lookups below
    // read.
    MirrorColumns mirrorColumns = MirrorColumns.fromList(List.of(
        MirrorColumn.getIdColumnDefinition(),
        new MirrorColumn("name", "name", "string", 255),
        new MirrorColumn("value", "value", "string", 255)));

    RecordList records = sncService.getRecords(request, mirrorColumns);
    RecordRow rowIgnoreDelete = records.findRowByColumnValue("name", "glide.db.audit.ignore.delete");
    // If the lookup yields null, getColumnAsSet treats the list as empty.
    auditData.ignoredTables = getValueColumnAsSet(rowIgnoreDelete);

    RecordRow rowAuditDeleted = records.findRowByColumnValue("name", "glide.ui.audit_deleted_tables");
    auditData.auditedTables = getValueColumnAsSet(rowAuditDeleted);
  }

  private Set<String> getValueColumnAsSet(RecordRow row) {
    return getColumnAsSet(row, "value");
  }

  private Set<String> getColumnAsSet(RecordRow row, String columnName) {
    // A null row gives an empty set rather than failing.
    if (row == null) {
      return Sets.newHashSetWithExpectedSize(0);
    }

    return StringUtilsExtension.csvAsSet(row.getValueOfColumn(columnName));
  }

  private static class AuditData {
    Set<String> ignoredTables;
    Set<String> auditedTables;
    boolean hasNoAuditDeleteFlag;
    boolean hasAuditFlag;
  }
}
