/*
 * Configuration-test step for BACKUP synchronizations that warns when the AUDIT delete strategy is
 * combined with a raw encoded query that has text. In every other case it adds nothing.
 */
package com.lordeTia.service.synchronization.validation.configuration;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.util.StringUtilsExtension;

import org.springframework.stereotype.Component;

@Component
public class StepBackupWithAuditAndEncodedQuery extends AbstractConfigurationTestStep {
  @Override
  protected String getStepName() {
    return "backupWithAuditAndEncodedQuery";
  }

  @Override
  protected boolean shouldExecute(ConfigurationInfo testerInput, ConfigurationTestContext context) {
    return testerInput.getType() == SnowEntityDefinitionType.BACKUP;
  }

  @Override
  public void test(ConfigurationInfo info, ConfigurationTestContext context) {
    // Both conditions must hold. The raw encoded query is checked, not the parsed one.
    if (info.getDeleteType() == DeleteType.AUDIT && StringUtilsExtension.hasText(info.getRawSncEncodedQuery())) {
      addWarningMessage(getMessageKey("warning"));
    }
  }
}
