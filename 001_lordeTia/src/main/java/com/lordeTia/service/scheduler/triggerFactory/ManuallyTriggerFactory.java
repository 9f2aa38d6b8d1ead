/*
 * Sets up triggers for MANUALLY schedulers that start at the current time. No schedule is added,
 * so Quartz fires each one once, as soon as it is scheduled.
 */
package com.lordeTia.service.scheduler.triggerFactory;

import com.lordeTia.domain.synchronization.SchedulerDefinitionType;
import com.lordeTia.domain.synchronization.SchedulerEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;

import java.util.Date;

import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.springframework.stereotype.Component;

@Component
public class ManuallyTriggerFactory extends TriggerFactory {

  @Override
  protected void setupTriggerBuilder(SchedulerEntity scheduler, SynchronizationEntity sync,
      TriggerBuilder<Trigger> triggerBuilder) {

    // The scheduler entity and synchronization are not read; only the current time is used.
    triggerBuilder.startAt(new Date(System.currentTimeMillis()));
  }

  @Override
  public boolean supports(Object type) {
    return type == SchedulerDefinitionType.MANUALLY;
  }
}
