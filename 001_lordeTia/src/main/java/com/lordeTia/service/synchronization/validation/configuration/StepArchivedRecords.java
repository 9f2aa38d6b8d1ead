/*
 * Configuration-test step that checks index coverage on the archive log table when records are
 * deleted through the audit and the object is archived. shouldExecute requires a complete input:
 * the object name and the type must be set, and the delete type must be AUDIT. It then builds a
 * DataArchivingSupport from the mirror database id, the object name, the type and the archive
 * plugin option. test asks ServiceNowIndexChecker about from_table, restored and sys_created_on on
 * sys_archive_log. It adds an info when every column is indexed, or a warning that lists the
 * unindexed columns joined by commas.
 */
package com.lordeTia.service.synchronization.validation.configuration;

import com.lordeTia.domain.synchronization.Option;
import com.lordeTia.dto.snc.HasIndexResults;
import com.lordeTia.service.mirror.archivePlugin.DataArchivingSupport;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.service.mirror.tasks.initializing.DataArchivingSupportInitializer;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.ws.requests.SncTables;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StepArchivedRecords extends AbstractConfigurationTestStep {
  private final Logger logger = LoggerFactory.getLogger(getClass());

  @Autowired
  private DataArchivingSupportInitializer dataArchivingSupportInitializer;

  @Autowired
  private ServiceNowIndexChecker serviceNowIndexChecker;

  @Override
  protected String getStepName() {
    return "archive";
  }

  @Override
  protected boolean shouldExecute(ConfigurationInfo info, ConfigurationTestContext context) {
    // pokud se nedeletuji záznamy pomocí sys_archive_log, tak nemá cenu testovat, jestli tam něco je
    if (context.getInput() == null || context.getInput().getSncObjectName() == null || context.getInput().getType() == null) {
      logger.warn("Not executing. Incomplete input.");
      return false;
    }
    DeleteType deleteType = context.getInput().getDeleteType();
    if (deleteType != DeleteType.AUDIT) {
      return false;
    }
    // When getSynchronization returns null, the archive plugin option falls back to Option.SYSTEM.
    // Otherwise the option is read from the synchronization's options.
    Option syncOptionArchivePlugin = getSynchronization(context) != null ? getSynchronization(context).getOptions().getArchivePlugin() : Option.SYSTEM;
    DataArchivingSupport dataArchivingSupport = dataArchivingSupportInitializer.init(info.getMirrorDbId(), context.getInput().getSncObjectName(),
        context.getInput().getType(), syncOptionArchivePlugin);

    // The step runs only when the initialized archiving support reports the object as archived. An
    // unarchived object skips the index check entirely.
    return dataArchivingSupport.isArchived();
  }

  @Override
  public void test(ConfigurationInfo info, ConfigurationTestContext context) {
    HasIndexResults hasIndexResults =
        serviceNowIndexChecker.check(SncTables.SYS_ARCHIVE_LOG.getName(), Arrays.asList("from_table", "restored", "sys_created_on"));
    if (hasIndexResults.allResultsHaveIndexes()) {
      addInfo(getMessageKey("success"));
    } else {
      addWarning(getMessageKey("warning"), StringUtilsExtension.join(hasIndexResults.getUnindexedColumns(), ", "));
    }
  }
}
