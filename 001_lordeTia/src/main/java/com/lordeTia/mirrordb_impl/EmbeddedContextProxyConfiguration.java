/*
 * Declares the holder for an embedded Spring context loaded from an XML file on the classpath. It
 * also declares two factory beans that produce SafeGuard and MirrorDatabases objects tied to that
 * holder. Both factories get the same holder and a target bean name. The holder is built with the
 * mirror cache, which it clears before each embedded context is created.
 */
package com.lordeTia.mirrordb_impl;

import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.MirrorDbCache;
import com.lordeTia.mirrordb.guard.SafeGuard;
import com.lordeTia.restart.EmbeddedContextBeanProxyFactory;
import com.lordeTia.restart.EmbeddedContextHolder;

import java.util.List;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class EmbeddedContextProxyConfiguration {

    @Bean
    public EmbeddedContextHolder embeddedMirrorDbMultipleContextHolder(
            MirrorDbCache mirrorDbCache,
            @Value("#{T(com.lordeTia.mirrordb.impl.Properties).getProperties()}")
            List<String> refreshableProperties
    ) {
        // The holder needs the cache at construction because its createEmbeddedContext calls
        // clearAll first.
        MirrorDbEmbeddedContextHolder embeddedContextHolder = new MirrorDbEmbeddedContextHolder(mirrorDbCache);
        embeddedContextHolder.setContextLocation("classpath:lordeTia-db-mirror-multiple.xml");
        // The list comes from a SpEL call to the static getProperties method of
        // com.lordeTia.mirrordb.impl.Properties.
        embeddedContextHolder.setRefreshableProperties(refreshableProperties);
        return embeddedContextHolder;
    }

    @Bean
    public FactoryBean<SafeGuard> safeGuard(EmbeddedContextHolder embeddedMirrorDbMultipleContextHolder) {
        // The factory is typed to SafeGuard and linked to the shared holder, with
        // embeddedSafeGuard as the target bean name.
        EmbeddedContextBeanProxyFactory<SafeGuard> beanProxyFactory = new EmbeddedContextBeanProxyFactory<>(SafeGuard.class);
        beanProxyFactory.setEmbeddedContextHolder(embeddedMirrorDbMultipleContextHolder);
        beanProxyFactory.setTargetBeanName("embeddedSafeGuard");
        return beanProxyFactory;
    }

    @Bean
    public FactoryBean<MirrorDatabases> mirrorDatabases(EmbeddedContextHolder embeddedMirrorDbMultipleContextHolder) {
        // Same setup as safeGuard, typed to MirrorDatabases, with embeddedMirrorDatabases as the
        // target bean name.
        EmbeddedContextBeanProxyFactory<MirrorDatabases> beanProxyFactory = new EmbeddedContextBeanProxyFactory<>(MirrorDatabases.class);
        beanProxyFactory.setEmbeddedContextHolder(embeddedMirrorDbMultipleContextHolder);
        beanProxyFactory.setTargetBeanName("embeddedMirrorDatabases");
        return beanProxyFactory;
    }
}
