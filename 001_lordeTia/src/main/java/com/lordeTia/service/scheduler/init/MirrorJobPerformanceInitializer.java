/*
 * Builds a MirrorJobPerformance for one synchronization from batch sizes read from properties, the
 * performance API's ACL batch size and the passed BatchSizes. Only the record batch size varies.
 * When the configured API is the performance API but the synchronization's table is not supported
 * by it, the REST default size replaces the configured record size. Every other argument is the
 * same in both paths.
 */
package com.lordeTia.service.scheduler.init;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.mirrordb.dao.impl.batch.BatchSizes;
import com.lordeTia.service.mirror.MirrorJobPerformance;
import com.lordeTia.ws.ServiceNowConfig;
import com.lordeTia.ws.impl.ApiType;
import com.lordeTia.ws.impl.rest.PerformanceApiConfig;
import com.lordeTia.ws.impl.rest.url.ServiceNowRestApiUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Inits for {@link MirrorJobPerformance} object.
 */
@Component
public class MirrorJobPerformanceInitializer {

  @Value("${serviceNow.number.of.keys}")
  private int keyBatchSize;

  @Value("${serviceNow.number.of.records}")
  private int recordBatchSize;

  /**
   * Defaults to 250 when the property is unset.
   */
  @Value("${serviceNow.number.of.attachment.records:250}")
  private int attachmentsBatchSize;

  /**
   * Defaults to 1000. It is used in place of recordBatchSize only when the performance API is
   * configured and the table does not support it.
   */
  @Value("${serviceNow.number.of.records.restDefault:1000}")
  private int restApiDefaultBatchSize;

  @Autowired
  private ServiceNowConfig serviceNowConfig;

  @Autowired
  private PerformanceApiConfig performanceApiConfig;

  @Autowired
  private ServiceNowRestApiUtils serviceNowRestApiUtils;

  /**
   * Handles object creation and configuration.
   */
  public MirrorJobPerformance init(SynchronizationEntity sync, BatchSizes batchSizes) {

    // performance api is configured but the table does not support it, so use the rest api default batch size
    if ((serviceNowConfig.getApi() == ApiType.PERFORMANCE) && !serviceNowRestApiUtils.supportsPerformanceApi(sync.getSnowObject().getName())) {
      return (MirrorJobPerformance.create(
          sync,
          keyBatchSize,
          restApiDefaultBatchSize,
          performanceApiConfig.batchSizeWithAcl(),
          batchSizes.getBatchSize(),
          attachmentsBatchSize
      ));
    } else {
      // Arguments in order are sync, key size, record size, ACL batch size, the BatchSizes value
      // and attachment size. Only the third differs from the branch above.
      return (MirrorJobPerformance.create(
          sync,
          keyBatchSize,
          recordBatchSize,
          performanceApiConfig.batchSizeWithAcl(),
          batchSizes.getBatchSize(),
          attachmentsBatchSize
      ));
    }
  }
}
