/*
 * Applies the data collected by the wizard to the running application in a single pass. finish
 * builds config properties from the endpoint, ServiceNow, notification and user forms, sets the
 * application up with them and the license key, and removes the "wizard" profile from this context
 * and every ancestor. It then notifies the property change handler of every affected key and
 * finally recreates the embedded LDAP context. Because the profile is removed before that
 * notification, handlers it triggers see an environment without "wizard". finishFromInitFile
 * drives the same path with data built by WizardProperties instead of the web session.
 */
package com.lordeTia.web.wizard;

import com.lordeTia.domain.config.ConfigEntity;
import com.lordeTia.mirrordb.DynamicDatabaseProperties;
import com.lordeTia.restart.EmbeddedContextHolder;
import com.lordeTia.restart.PropertyChangeHandler;
import com.lordeTia.security.ldap.LdapPropertiesImpl;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.config.ConfigProperties;
import com.lordeTia.service.mirrordb.MirrorDbService;
import com.lordeTia.service.wizard.WizardService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.stereotype.Component;

@Component
public class WizardFinish {

    private final ApplicationContext applicationContext;
    private final WizardService wizardService;
    private final PropertyChangeHandler propertyChangeHandler;
    private final EmbeddedContextHolder embeddedLdapSecurityContextHolder;
    private final MessageSourceAccessor messageSourceAccessor;
    private final MirrorDbService mirrorDbService;

    public WizardFinish(ApplicationContext applicationContext, WizardService wizardService,
                        PropertyChangeHandler propertyChangeHandler,
                        @Qualifier("embeddedLdapSecurityContextHolder") EmbeddedContextHolder embeddedLdapSecurityContextHolder,
                        MessageSourceAccessor messageSourceAccessor, MirrorDbService mirrorDbService) {
        this.applicationContext = applicationContext;
        this.wizardService = wizardService;
        this.propertyChangeHandler = propertyChangeHandler;
        this.embeddedLdapSecurityContextHolder = embeddedLdapSecurityContextHolder;
        this.messageSourceAccessor = messageSourceAccessor;
        this.mirrorDbService = mirrorDbService;

    }

    public void finish(WizardDataStore wizardDataStore) {
        // The license form is not among these inputs; its key reaches setup separately below.
        ConfigProperties properties = wizardService.prepareProperties(wizardDataStore.getEndpointForms(),
                wizardDataStore.getServiceNowForm(),
                wizardDataStore.getNotificationForm(),
                wizardDataStore.getUserForm());

        // Null when no license form was stored; setup then receives a null key.
        String licenseKey = null;
        if (wizardDataStore.getLicenseForm() != null) {
            licenseKey = wizardDataStore.getLicenseForm().getLicenseKey();
        }
        wizardService.setupLordeTia(properties, wizardDataStore.getUserForm(), licenseKey);
        deactivateWizardProfile();
        // The addAll calls below need getKeys to return a modifiable list, or they throw.
        List<String> propertiesNames = properties.getKeys();
        // The LDAP property names are always added, whether or not the wizard set any of them.
        propertiesNames.addAll(LdapPropertiesImpl.ALL_PROPERTIES_NAMES);
        // As the endpoints page does, every per-endpoint key is notified: an endpoint the wizard
        // created holds the defaults stored with it under keys the wizard did not write.
        mirrorDbService.findAll().forEach(mirrorDb -> propertiesNames.addAll(new DynamicDatabaseProperties(mirrorDb.getId(),
                mirrorDb.getIsDefaultDatabase()).composePropertyKeys(ConfigEntity.DATABASE_DYNAMIC_PROPERTIES)));
        // A single notification carries the full key list: written keys, LDAP keys and every
        // database's dynamic keys.
        propertyChangeHandler.handlePropertyChange(propertiesNames);
        // Runs last, after property change handling has finished.
        embeddedLdapSecurityContextHolder.recreateEmbeddedContext();
    }

    /**
     * Walks from this context up through each parent until getParent returns null, so the profile
     * is gone at every level of the hierarchy.
     */
    private void deactivateWizardProfile() {
        deactivateWizardProfile(applicationContext);
        ApplicationContext parentContext = applicationContext.getParent();
        while (parentContext != null) {
            deactivateWizardProfile(parentContext);
            parentContext = parentContext.getParent();
        }
    }

    private void deactivateWizardProfile(ApplicationContext applicationContext) {
        // The cast requires the environment to be a ConfigurableEnvironment; any other type throws
        // ClassCastException.
        ConfigurableEnvironment env = (ConfigurableEnvironment) applicationContext.getEnvironment();
        List<String> newActiveProfile = new ArrayList<>();
        String[] activeProfiles = env.getActiveProfiles();
        // Keeps every other profile in its original order. Only an exact, case-sensitive "wizard"
        // is dropped, so with profiles [default, wizard] the result is [default], and with none
        // active it is an empty array.
        for (String profile: activeProfiles) {
            if (!"wizard".equals(profile)) {
                newActiveProfile.add(profile);
            }
        }
        // setActiveProfiles replaces the whole active set rather than removing a single entry.
        env.setActiveProfiles(newActiveProfile.toArray(new String[0]));
    }

    /**
     * Synchronized, so concurrent runs from the init file on this bean are serialised. Any
     * failure, including checked exceptions from reading the init data, is rethrown as
     * LordeTiaException.
     */
    public synchronized void finishFromInitFile() {
        try {
            finish(new WizardProperties(messageSourceAccessor).asWizardDataStore());
        } catch (Exception e) {
            throw new LordeTiaException("Failed to initialize LordeTia.", e);
        }
    }
}
