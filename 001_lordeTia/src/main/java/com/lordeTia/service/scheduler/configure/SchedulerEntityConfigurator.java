package com.lordeTia.service.scheduler.configure;

import com.lordeTia.domain.synchronization.SchedulerEntity;
import com.lordeTia.web.synchronization.form.SchedulerForm;

/**
 * Implementations overwrite the entity's scheduling fields from the form, changing the entity in
 * place.
 */
public interface SchedulerEntityConfigurator {

  /**
   * Copies data from the form to the SchedulerEntity.
   */
  void configureSchedulerEntity(SchedulerEntity schedulerEntity, SchedulerForm schedulerForm);
}
