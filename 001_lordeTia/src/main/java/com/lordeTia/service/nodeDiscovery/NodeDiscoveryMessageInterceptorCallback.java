/*
 * Runs before top-bar messages are rendered and decides whether to show the hint that more nodes
 * could be used. It compares the node count stored by NodeDiscoveryJob with
 * serviceNow.httpMessageSender.maxNodeCount. It then adds or removes the showInfoUtilizeMoreNodes
 * entry in the shared message map.
 */
package com.lordeTia.service.nodeDiscovery;

import com.lordeTia.domain.config.ConfigEntity;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.service.features.Features;
import com.lordeTia.service.features.NodeCount;
import com.lordeTia.service.license.LicenseService;
import com.lordeTia.util.context.BaseUrlProvider;
import com.lordeTia.util.servlet.CookiesUtils;
import com.lordeTia.web.common.MessageShowingInterceptor;
import com.lordeTia.web.common.StaticMessageInterceptor;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Shows a message if the user can utilize more nodes (ServiceNow nodes count is bigger than the max number of nodes
 * utilized by LordeTia).
 *
 */
@Component
public class NodeDiscoveryMessageInterceptorCallback implements MessageShowingInterceptor.Callback {

    @Autowired
    private ConfigService configService;

    @Autowired
    private LicenseService licenseService;

    @Autowired
    private BaseUrlProvider baseUrlProvider;

    @Autowired
    private Features features;

    @Override
    public void beforeProcessed(HttpServletRequest request,
            Map<String, StaticMessageInterceptor.TopBarMessage> messages) {

        // The ServiceNow count uses null as its fallback, while the utilized count below falls
        // back to 0.
        Integer nodesInSn = getNodesInSn();
        Integer nodesUtilizedByLordeTia = getNodesUtilizedBySM();

        // The license node count is only passed into the message text; it plays no part in
        // deciding whether to show the message.
        Integer licenseNodeCount = new NodeCount(features, licenseService.getActiveLicenseType()).getValue();

        // A missing count, or the 0 the job writes after a failed discovery, leaves the map
        // exactly as it was.
        if (nodesInSn == null || nodesInSn == 0) {
            return;
        }

        // For example, 4 ServiceNow nodes against a max of 2 gives true. With the max falling back
        // to 0, any positive count shows the message.
        boolean showInfoUtilizeMoreNodes = nodesInSn > nodesUtilizedByLordeTia;

        // The message is removed when it is not needed or when a cookie named
        // nodeDiscoveryMoreNodes is present; that is the same name the message is given below.
        if (!showInfoUtilizeMoreNodes || CookiesUtils.isSet("nodeDiscoveryMoreNodes", request)) {
            messages.remove("showInfoUtilizeMoreNodes");
        } else {
            StaticMessageInterceptor.TopBarMessage message = new StaticMessageInterceptor.TopBarMessage(
                "application.nodeDiscovery.moreNodesCanBeUtilized",
                nodesInSn,
                nodesUtilizedByLordeTia,
                licenseNodeCount,
                baseUrlProvider.getValue());
            message.setDismissAllowed(true);
            message.setOnlyLoggedIn(true);
            message.setName("nodeDiscoveryMoreNodes");
            // A dismissal lasts 14 days.
            message.setDismissedForMillis(14 * StaticMessageInterceptor.TopBarMessage.DAY_IN_MILLIS);
            messages.put("showInfoUtilizeMoreNodes", message);
        }

    }

    private Integer getNodesInSn() {
        return ConfigEntity.getIntegerValue(configService.findPropertyByKey("lordeTia.nodeDiscovery.info.serviceNowNodes"),
            null);
    }

    private Integer getNodesUtilizedBySM() {
        return ConfigEntity.getIntegerValue(configService.findPropertyByKey("serviceNow.httpMessageSender.maxNodeCount"), 0);
    }
}
