/*
 * Registers one Spring bean per key-based data provider type. Each bean is built with its
 * no-argument constructor and given the same frontendSncService before it is returned, so every
 * provider built here sends its ServiceNow calls through that one client. The bean names come from
 * the method names, and all of them end in FrontendUsageBean.
 */
package com.lordeTia.service.mirror.dataProvider;

import com.lordeTia.ws.SncService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * KeyBasedDataProviderService* beans which call ServiceNow through the frontend SncService.
 */
@Configuration
public class KeyBasedDataProviderServiceFrontEndConfiguration {

    /**
     * The qualifier selects the SncService bean named frontendSncService, because injection by
     * type alone fails when several SncService beans exist.
     */
    @Qualifier("frontendSncService")
    @Autowired private SncService frontendSncService;

    @Bean
    public KeyBasedDataProviderServiceForTables keyBasedDataProviderServiceForTablesFrontendUsageBean() {
        // The service is set after construction, so the provider has no SncService between these
        // two lines. Spring gets the bean only after the setter has run.
        KeyBasedDataProviderServiceForTables dataProvider = new KeyBasedDataProviderServiceForTables();
        dataProvider.setSncService(frontendSncService);
        return dataProvider;
    }

    @Bean
    public KeyBasedDataProviderServiceForViews keyBasedDataProviderServiceForViewsFrontendUsageBean() {
        KeyBasedDataProviderServiceForViews dataProvider = new KeyBasedDataProviderServiceForViews();
        dataProvider.setSncService(frontendSncService);
        return dataProvider;
    }

    @Bean
    public KeyBasedDataProviderServiceForIncrementalLoadViews keyBasedDataProviderServiceForIncrementalLoadViewsFrontendUsageBean() {
        KeyBasedDataProviderServiceForIncrementalLoadViews dataProvider = new KeyBasedDataProviderServiceForIncrementalLoadViews();
        dataProvider.setSncService(frontendSncService);
        return dataProvider;
    }

    @Bean
    public KeyBasedDataProviderServiceForAttachments keyBasedDataProviderServiceForAttachmentsFrontendUsageBean() {
        KeyBasedDataProviderServiceForAttachments dataProvider = new KeyBasedDataProviderServiceForAttachments();
        dataProvider.setSncService(frontendSncService);
        return dataProvider;
    }

    @Bean
    public KeyBasedDataProviderServiceForXmlBackups keyBasedDataProviderServiceForBackupsFrontendUsageBean() {
        KeyBasedDataProviderServiceForXmlBackups dataProvider = new KeyBasedDataProviderServiceForXmlBackups();
        dataProvider.setSncService(frontendSncService);
        return dataProvider;
    }

    @Bean
    public KeyBasedDataProviderServiceForBackupAttachments keyBasedDataProviderServiceForBackupAttachmentsFrontendUsageBean() {
        KeyBasedDataProviderServiceForBackupAttachments dataProvider = new KeyBasedDataProviderServiceForBackupAttachments();
        dataProvider.setSncService(frontendSncService);
        return dataProvider;
    }

    @Bean
    public KeyBasedDataProviderServiceForArchiveAttachments keyBasedDataProviderServiceForArchiveAttachmentsFrontendUsageBean() {
        KeyBasedDataProviderServiceForArchiveAttachments dataProvider = new KeyBasedDataProviderServiceForArchiveAttachments();
        dataProvider.setSncService(frontendSncService);
        return dataProvider;
    }

    /**
     * The bean is declared as KeyBasedDataProviderServiceForTables while the object is a
     * KeyBasedDataProviderServiceForArchives. This context therefore holds two beans of the Tables
     * type, and a by-type injection point for that type needs a qualifier or the bean name.
     */
    @Bean
    public KeyBasedDataProviderServiceForTables keyBasedDataProviderServiceForArchivesFrontendUsageBean() {
        KeyBasedDataProviderServiceForArchives dataProvider = new KeyBasedDataProviderServiceForArchives();
        dataProvider.setSncService(frontendSncService);
        return dataProvider;
    }
}
