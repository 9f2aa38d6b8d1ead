/*
 * Configuration-test step for the AUDIT delete strategy that inspects indexes on sys_audit_delete
 * and advises which index to create or which audit column to switch to. The audit column comes
 * from the lordeTia.auditDelete.column property, and together with tablename it forms the columns
 * actually queried. A single index check covers sys_created_on, sys_updated_on and tablename. The
 * if/else chain then adds only the first matching advice, so the order of the branches matters.
 */
package com.lordeTia.service.synchronization.validation.configuration;

import com.lordeTia.dto.snc.HasIndexResults;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.system.properties.PropertiesAccessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StepAuditDeletedIndexes extends AbstractConfigurationTestStep {
  @Autowired
  private PropertiesAccessor propertiesAccessor;
  @Autowired
  private ServiceNowIndexChecker serviceNowIndexChecker;

  @Override
  protected String getStepName() {
    return "auditIndexes";
  }

  @Override
  protected boolean shouldExecute(ConfigurationInfo info, ConfigurationTestContext context) {
    return !info.isFullLoadView() && info.getDeleteType() == DeleteType.AUDIT;
  }

  @Override
  public void test(ConfigurationInfo info, ConfigurationTestContext context) {
    String auditColumn = propertiesAccessor.getRequiredProperty("lordeTia.auditDelete.column");

    List<String> activelyUsedColumns = Arrays.asList(auditColumn, SysAuditDelete.TABLENAME_COLUMN);
    String activelyUsedColumnsCsv = String.join(", ", activelyUsedColumns);

    List<String> allPossibleColumns =
        Arrays.asList(SysAuditDelete.SYS_CREATED_ON_COLUMN, SysAuditDelete.SYS_UPDATED_ON_COLUMN, SysAuditDelete.TABLENAME_COLUMN);

    HasIndexResults hasIndexResults = serviceNowIndexChecker.check(SysAuditDelete.TABLE_NAME, allPossibleColumns);

    // The opposite column is sys_created_on when the audit column equals sys_updated_on, ignoring
    // case, and sys_updated_on otherwise. For example, an audit column of sys_created_on gives
    // sys_updated_on.
    String oppositeOfAuditColumn =
        SysAuditDelete.SYS_UPDATED_ON_COLUMN.equalsIgnoreCase(auditColumn) ? SysAuditDelete.SYS_CREATED_ON_COLUMN : SysAuditDelete.SYS_UPDATED_ON_COLUMN;

    final boolean sysUpdatedOnIsIndexed = hasIndexResults.isIndexed(SysAuditDelete.SYS_UPDATED_ON_COLUMN);
    final boolean sysCreatedOnIsIndexed = hasIndexResults.isIndexed(SysAuditDelete.SYS_CREATED_ON_COLUMN);
    final boolean tableNameIsIndexed = hasIndexResults.isIndexed(SysAuditDelete.TABLENAME_COLUMN);
    final boolean auditColumnIsIndexed = hasIndexResults.isIndexed(auditColumn);
    final boolean oppositeOfAuditColumnIsIndexed = hasIndexResults.isIndexed(oppositeOfAuditColumn);

    if (hasIndexResults.allResultsHaveIndexes(activelyUsedColumns)) {
      addInfo("application.syncValidation.step.auditIndexes.ok", activelyUsedColumnsCsv);
    }

    else if (auditColumnIsIndexed && !tableNameIsIndexed) {
      // Reached when the audit column has an index but tablename lacks one, so only tablename is
      // suggested.
      addWarning("application.syncValidation.step.auditIndexes.createIndex", activelyUsedColumnsCsv, SysAuditDelete.TABLENAME_COLUMN);
    }

    else if (!sysCreatedOnIsIndexed && !sysUpdatedOnIsIndexed) {
      // Neither timestamp column is indexed, so the audit column is suggested, plus tablename when
      // it also lacks an index; the result is, for example, "sys_updated_on, tablename".
      List<String> createIndexesOn = new ArrayList<>(2);
      createIndexesOn.add(auditColumn);
      if (!tableNameIsIndexed) {
        createIndexesOn.add(SysAuditDelete.TABLENAME_COLUMN);
      }
      String createIndexesOnCsv = String.join(", ", createIndexesOn);

      addWarning("application.syncValidation.step.auditIndexes.createIndex", activelyUsedColumnsCsv, createIndexesOnCsv);
    }

    else if (!auditColumnIsIndexed && oppositeOfAuditColumnIsIndexed) {
      // The audit column lacks an index while the other timestamp has one, so switching the
      // property is advised, together with a tablename index when that is missing. When no branch
      // matches, nothing is added.
      if (tableNameIsIndexed) {
        addWarning("application.syncValidation.step.auditIndexes.switchAuditColumn", activelyUsedColumnsCsv, auditColumn, oppositeOfAuditColumn);
      } else {
        addWarning("application.syncValidation.step.auditIndexes.switchAuditColumnAndIndexTablename", activelyUsedColumnsCsv, auditColumn,
            oppositeOfAuditColumn, SysAuditDelete.TABLENAME_COLUMN);
      }
    }
  }

  /**
   * Constants naming the audit delete table and the three columns whose indexes the step inspects.
   */
  public static class SysAuditDelete {
    public static final String TABLE_NAME = "sys_audit_delete";
    public static final String SYS_CREATED_ON_COLUMN = "sys_created_on";
    public static final String SYS_UPDATED_ON_COLUMN = "sys_updated_on";
    public static final String TABLENAME_COLUMN = "tablename";
  }
}
