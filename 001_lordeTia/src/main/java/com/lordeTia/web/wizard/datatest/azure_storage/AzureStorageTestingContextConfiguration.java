/*
 * Spring configuration for the tester context. It reuses the Azure bean definitions inherited from
 * AzureConfiguration and makes token requests fail fast. It also supplies a no-op replication
 * config and a proxy creator built with an empty list, so that the context can start without the
 * full application.
 */
package com.lordeTia.web.wizard.datatest.azure_storage;

import com.lordeTia.mirrordb.cloudstorage.impl.azure.AzureConfiguration;
import com.lordeTia.service.mirror.replication.ReplicationConfig;
import com.lordeTia.service.mirror.replication.ReplicationConfigNoop;
import com.lordeTia.util.spring.proxy.ProxyCreator;

import java.util.List;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.annotation.Bean;

public class AzureStorageTestingContextConfiguration extends AzureConfiguration {

    @Override
    protected boolean failFastTokenRequests() {
        return true;
    }

    @Bean
    public ReplicationConfig replicationConfig() {
        return new ReplicationConfigNoop();
    }

    @Bean
    public ProxyCreator mirrorDbProxyCreator(BeanFactory beanFactory) {
        return new ProxyCreator(beanFactory, List.of());
    }
}
