/*
 * Extends the GCP bean configuration with a no-op ReplicationConfig and a ProxyCreator built with
 * an empty list, so that the testing context has inert beans for both dependencies.
 */
package com.lordeTia.web.wizard.datatest.gcp_storage;

import com.lordeTia.mirrordb.cloudstorage.impl.gcp.GcpConfiguration;
import com.lordeTia.service.mirror.replication.ReplicationConfig;
import com.lordeTia.service.mirror.replication.ReplicationConfigNoop;
import com.lordeTia.util.spring.proxy.ProxyCreator;

import java.util.List;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.annotation.Bean;

public class GcpStorageTestingContextConfiguration extends GcpConfiguration {

    @Bean
    public ReplicationConfig replicationConfig() {
        return new ReplicationConfigNoop();
    }

    @Bean
    public ProxyCreator mirrorDbProxyCreator(BeanFactory beanFactory) {
        return new ProxyCreator(beanFactory, List.of());
    }
}
