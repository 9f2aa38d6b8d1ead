/*
 * Quartz job that runs ServiceNow node discovery and saves how many nodes were found. It stores
 * the count as the config property lordeTia.nodeDiscovery.info.serviceNowNodes, which
 * NodeDiscoveryMessageInterceptorCallback later reads. It pulls all of its collaborators from the
 * job context as beans. It does nothing until the wizard.finished property is true.
 */
package com.lordeTia.service.nodeDiscovery;

import com.lordeTia.service.config.ConfigService;
import com.lordeTia.service.synchronization.validation.performance.NodeDiscoveryRunner;
import com.lordeTia.service.synchronization.validation.performance.ServiceNowContextCallback;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.QuartzUtils;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs periodically to discover ServiceNow nodes and store their count.
 * 
 */
@DisallowConcurrentExecution
public class NodeDiscoveryJob implements Job {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Override
    public void execute(JobExecutionContext context) {
        try {

            PropertiesAccessor propertiesAccessor = QuartzUtils.getBean(PropertiesAccessor.class, context);
            // Boolean.parseBoolean gives false for null or for any text other than "true" (case
            // ignored), so a missing property also skips the run.
            if (!Boolean.parseBoolean(propertiesAccessor.getProperty("wizard.finished"))) {
                logger.info("Not running {} because Wizard has not been finished.", this.getClass().getSimpleName());
                return;
            }

            ConfigService configService = QuartzUtils.getBean(ConfigService.class, context);

            ServiceNowContextCallback serviceNowContextCallback = QuartzUtils.getBean(
                ServiceNowContextCallback.class,
                context);
            NodeDiscoveryRunner nodeDiscoveryRunner = QuartzUtils.getBean(NodeDiscoveryRunner.class, context);
            final NodeDiscoveryRunner.NodeDiscoveryResult nodeDiscoveryResult = nodeDiscoveryRunner.discoverNodes(serviceNowContextCallback);

            nodeDiscoveryResult.getException()
                               .ifPresent(e -> logger.warn("Failed to discover ServiceNow nodes.", e));

            // The count stays 0 when discovery reports an exception or no node IDs, so a failed
            // run replaces the last good count with 0. For example, 3 node IDs are stored as "3".
            int nodesInSn = 0;
            if (nodeDiscoveryResult.getException().isEmpty() && nodeDiscoveryResult.getNodeIds().isPresent()) {
                nodesInSn = nodeDiscoveryResult.getNodeIds().get().size();
            }
            configService.createOrUpdateProperty("lordeTia.nodeDiscovery.info.serviceNowNodes",
                Integer.toString(nodesInSn));

        } catch (Exception e) {
            // Any failure, including a failed bean lookup, is only logged. The property is then
            // left as it was, and the scheduler never sees the exception.
            logger.warn("Failed to discover ServiceNow nodes.", e);
        }
    }

}
