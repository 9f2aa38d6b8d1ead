/*
 * Configuration-test step that checks whether deletions from the replicated table are recorded by
 * the delete audit. It runs only for the AUDIT delete type, and not for full-load views. test
 * passes the replication table name to DeleteAuditChecker. A successful Audited value becomes an
 * info message; each failing value that has a case below becomes its own warning.
 */
package com.lordeTia.service.synchronization.validation.configuration;

import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.ws.DeleteAuditChecker;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StepAuditDeleted extends AbstractConfigurationTestStep {
  @Autowired
  private DeleteAuditChecker deleteAuditChecker;

  @Override
  protected String getStepName() {
    return "audit";
  }

  @Override
  protected boolean shouldExecute(ConfigurationInfo info, ConfigurationTestContext context) {
    return !info.isFullLoadView() && info.getDeleteType() == DeleteType.AUDIT;
  }

  @Override
  public void test(ConfigurationInfo info, ConfigurationTestContext context) {
    DeleteAuditChecker.Audited isAudited = deleteAuditChecker.check(info.getReplicationTableName());
    if (isAudited.isSuccess()) {
      addInfo(getMessageKey(true), info.getReplicationTableName());
    } else {
      // Names starting with sys_ select the SysTable variant of the ignored and missing-flag
      // message keys; for example, sys_user yields isIgnoredSysTable. A null name counts as a
      // non-system table.
      boolean isSystemTable = info.getReplicationTableName() != null && info.getReplicationTableName().startsWith("sys_");
      String messageSuffix = isSystemTable ? "SysTable" : "";

      switch (isAudited) {
      case NO_IS_IGNORED:
        addWarning(getMessageKey("isIgnored" + messageSuffix), info.getReplicationTableName());
        break;
      case NO_HAS_NO_AUDIT_FLAG:
        addWarning(getMessageKey("noAuditDeleteFlag" + messageSuffix), info.getReplicationTableName());
        break;
      case NO_NOT_LISTED_IN_AUDITED_SYSTEM_TABLES:
        addWarning(getMessageKey("notListedInSystemAuditedTables"), info.getReplicationTableName());
        break;
      case ONLY_INDIVIDUAL_RECORDS_FROM_FROM:
        addWarning("application.syncValidation.step.audit.partiallyAuditedWarning", info.getReplicationTableName());
        break;
      // Any other failing Audited value adds no message.
      default:
        break;
      }
    }
  }

}
