/*
 * Specialises tester steps for synchronization configuration checks, so that every step reports
 * into the VALIDATE_SYNCHRONIZATION event with message keys under one prefix. Before the first
 * step runs, execute evicts the cached column metadata of the replicated table, except for
 * full-load views, and then delegates to the generic step flow. getSynchronization loads the
 * synchronization once per context and reuses it.
 */
package com.lordeTia.service.synchronization.validation.configuration;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.async.AsyncProcessType;
import com.lordeTia.service.cache.CacheService;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.service.synchronization.validation.chain.tester.AbstractTesterCommand;
import com.lordeTia.ws.SncService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractConfigurationTestStep
    extends AbstractTesterCommand<ConfigurationInfo,ConfigurationTestContext>
{

  private final Logger logger = LoggerFactory.getLogger(getClass());

  @Autowired
  protected SynchronizationService synchronizationService;

  @Autowired
  protected SncService sncService;

  @Autowired
  protected CacheService cacheService;

  @Override
  public String getKeyPrefix() {
    return "application.syncValidation.step.";
  }

  @Override
  public AsyncProcessType getEventType() {
    return AsyncProcessType.VALIDATE_SYNCHRONIZATION;
  }

  @Override
  public void execute(final ConfigurationTestContext chainContext) {
    // only before the first step of the chain
    if (chainContext.getCurrentStep() == 0) {
      // evict metadata columns for the replicated table to fetch current model metadata
      final ConfigurationInfo info = chainContext.getInput();
      // The counter is still 0 only while the first step is entering, because super.execute
      // increments it afterwards. getReplicationTableName picks the master table or the object
      // name whose columns are evicted.
      if (!info.isFullLoadView()) {
        logger.info("Evicting {} from cache to get fresh metadata.", info.getReplicationTableName());
        cacheService.evictTableColumnsFromCache(info.getReplicationTableName());
      }
    }
    // go through the execute action of the testerCommand
    super.execute(chainContext);
  }

  /**
   * Memoises on the context: it returns the stored entity, returns null when the input has no sync
   * id, or loads the entity with its details and stores it for later steps. A load that returns
   * null is not remembered, so a later call tries again.
   */
  protected SynchronizationEntity getSynchronization(final ConfigurationTestContext context) {
    if (context.getSync() != null) {
      return context.getSync();
    }
    if (context.getInput().getSyncId() == null) {
      return null;
    }
    context.setSync(synchronizationService.findSynchronizationWithDetails(context.getInput().getSyncId()));
    return context.getSync();
  }

  public void setSncService(final SncService sncService) {
    this.sncService = sncService;
  }

}
