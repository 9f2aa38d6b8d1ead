/*
 * Runs a caller's function inside a short-lived ServiceNow test context built for node discovery.
 * From that context it takes the capture of response node ids and a requestor chosen by a
 * configured strategy. The context is closed afterwards even when the function throws.
 */
package com.lordeTia.service.synchronization.validation.performance;

import com.lordeTia.service.strategy.Strategy;
import com.lordeTia.service.synchronization.validation.ServiceNowTestContext;
import com.lordeTia.ws.captures.Capture;
import com.lordeTia.ws.httpclient.NodeId;

import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TestServiceNowContextCallback implements ServiceNowContextCallback {

  private final Logger logger = LoggerFactory.getLogger(getClass());

  @Autowired
  private ServiceNowTestContext testServiceNow;

  @Override
  public <T> T runInServiceNowContext(Function<Context, T> function, String instance) {
    ServiceNowTestContext.TestServiceNowCtx c = null;
    try {
      // A null instance selects the default instance; any other value connects to that instance.
      c = instance != null ? testServiceNow.createForNodeDiscovery(instance) : testServiceNow.createForNodeDiscovery();

      Capture<NodeId> responseNodeIdCapture = c.getCtx().getBean("embeddedResponseNodeIdCapture", Capture.class);
      // The property value must exactly match a NodeDiscoveryRequestorType constant, or
      // Enum.valueOf throws IllegalArgumentException.
      NodeDiscoveryRequestor nodeDiscoveryRequestor = c.getCtx().getBean("embeddedStrategy", Strategy.class)
          .find(NodeDiscoveryRequestorType.valueOf(
                  c.getCtx().getEnvironment().getProperty("lordeTia.settings.nodeDiscovery.requestStrategy")),
              NodeDiscoveryRequestor.class);

      return function.apply(new Context(responseNodeIdCapture, nodeDiscoveryRequestor));
    } finally {
      // If creation throws, c stays null here. A failed close is only logged, so it never hides
      // the function's result or its exception.
      try {
        testServiceNow.close(c);
      } catch (Exception e) {
        logger.info("Failed to close node discovery.", e);
      }
    }
  }
}
