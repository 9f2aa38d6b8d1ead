/*
 * Spring configuration for the S3 test context: it inherits S3Configuration's bean definitions and
 * adds a no-op ReplicationConfig and a ProxyCreator over the context's bean factory.
 */
package com.lordeTia.web.wizard.datatest.s3;

import com.lordeTia.mirrordb.cloudstorage.impl.s3.S3Configuration;
import com.lordeTia.service.mirror.replication.ReplicationConfig;
import com.lordeTia.service.mirror.replication.ReplicationConfigNoop;
import com.lordeTia.util.spring.proxy.ProxyCreator;

import java.util.List;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.annotation.Bean;

public class S3TestingContextConfiguration extends S3Configuration {

    @Bean
    public ReplicationConfig replicationConfig() {
        return new ReplicationConfigNoop();
    }

    @Bean
    public ProxyCreator mirrorDbProxyCreator(BeanFactory beanFactory) {
        // The ProxyCreator is given an empty list.
        return new ProxyCreator(beanFactory, List.of());
    }
}
