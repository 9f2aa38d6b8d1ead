/*
 * Spring configuration for per-database beans. DurationLoggerFactoryBean supplies a prototype AOP
 * proxy factory for FileWriterDelegate. A second bean points that factory at a fresh
 * DelegatingFileWriter and returns the resulting proxy. DynamicDatabaseProperties is built from
 * every exported environment property plus the mirror DB's id and default flag.
 */
package com.lordeTia.mirrordb.config;

import com.lordeTia.mirrordb.DynamicDatabaseProperties;
import com.lordeTia.mirrordb.metrics.DurationLoggerFactoryBean;
import com.lordeTia.service.mirror.migration.FileWriterDelegate;
import com.lordeTia.service.mirror.migration.impl.DelegatingFileWriter;
import com.lordeTia.util.spring.EnvironmentUtils;

import org.springframework.aop.framework.ProxyFactoryBean;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class MirrorDbContextConfiguration {

    @Bean
    @Scope(scopeName = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public ProxyFactoryBean fileWriterProxyFactoryBean() {
        return DurationLoggerFactoryBean.create(FileWriterDelegate.class);
    }

    /**
     * Because both beans are prototypes, each request gets its own proxy factory and its own
     * DelegatingFileWriter target. Setting the target here therefore never changes a writer
     * already handed to another caller.
     */
    @Bean
    @Scope(scopeName = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public FileWriterDelegate embeddedFileWriterDelegate(@Qualifier("fileWriterProxyFactoryBean") ProxyFactoryBean delegate) throws ClassNotFoundException {
        delegate.setTarget(new DelegatingFileWriter());
        // The cast holds because the factory was created for FileWriterDelegate, so calls on the
        // returned proxy pass through the interceptors it installed before reaching the target.
        return (FileWriterDelegate) delegate.getObject();
    }

    @Bean
    public DynamicDatabaseProperties dynamicDatabaseProperties(ApplicationContext applicationContext, MirrorDbInfo mirrorDbInfo) {
        return new DynamicDatabaseProperties(EnvironmentUtils.exportAllProperties(applicationContext.getEnvironment()), mirrorDbInfo.id(), mirrorDbInfo.isDefault());
    }
}
