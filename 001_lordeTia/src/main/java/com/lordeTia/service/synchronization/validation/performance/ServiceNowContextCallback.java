package com.lordeTia.service.synchronization.validation.performance;

import com.lordeTia.ws.captures.Capture;
import com.lordeTia.ws.httpclient.NodeId;

import java.util.function.Function;

public interface ServiceNowContextCallback {

  /**
   * Runs the function within a ServiceNow test context.
   * @param function function to run
   * @param instance instance to connect to, or null for the default one
   * @return the function's result
   */
  <T> T runInServiceNowContext(Function<Context,T> function, String instance);

  /**
   * Handles that are valid only while the function passed to runInServiceNowContext runs.
   * TestServiceNowContextCallback closes the test context afterwards, so do not keep them.
   */
  class Context {
    private final Capture<NodeId> responseNodeIdCapture;

    private final NodeDiscoveryRequestor nodeDiscoveryRequestor;

    public Context(Capture<NodeId> responseNodeIdCapture, NodeDiscoveryRequestor nodeDiscoveryRequestor) {
      this.responseNodeIdCapture = responseNodeIdCapture;
      this.nodeDiscoveryRequestor = nodeDiscoveryRequestor;
    }

    public Capture<NodeId> getResponseNodeIdCapture() {
      return responseNodeIdCapture;
    }

    public NodeDiscoveryRequestor getNodeDiscoveryRequestor() {
      return nodeDiscoveryRequestor;
    }
  }
}
