/*
 * Spring FactoryBean that turns the Azure storage config of a Synapse mirror into a storage
 * authentication details object. getObject first settles the authentication mode and then maps it
 * to a details class that carries the matching credentials. The config is either autowired after
 * the no-argument constructor runs or passed in through the other constructor.
 */
package com.lordeTia.mirrordb.impl.synapse;

import com.lordeTia.mirrordb.StorageAuthentication;
import com.lordeTia.mirrordb.StorageAuthenticationDetails;
import com.lordeTia.mirrordb.StorageAuthenticationDetailsAccountKey;
import com.lordeTia.mirrordb.StorageAuthenticationDetailsManagedIdentity;
import com.lordeTia.mirrordb.StorageAuthenticationDetailsNone;
import com.lordeTia.mirrordb.StorageAuthenticationDetailsSasToken;
import com.lordeTia.mirrordb.cloudstorage.impl.azure.AzureStorageConfig;
import com.lordeTia.web.wizard.form.AzureAuthenticationChoice;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Autowired;

public class StorageAuthenticationDetailsFactory  implements FactoryBean<StorageAuthenticationDetails> {

    @Autowired
    private AzureStorageConfig synapseStorageConfig;

    public StorageAuthenticationDetailsFactory() {
    }

    public StorageAuthenticationDetailsFactory(AzureStorageConfig synapseStorageConfig) {
        this.synapseStorageConfig = synapseStorageConfig;
    }

    @Override
    public StorageAuthenticationDetails getObject() throws Exception {
        StorageAuthentication storageAuthentication = synapseStorageConfig.storageAuthentication();
        // A MANAGED_IDENTITY setting in the config is kept as is. Any other setting is replaced by
        // the wizard's authentication choice: for example, a config value of STORAGE_ACCOUNT_KEY
        // with the choice SAS_TOKEN yields SAS_TOKEN.
        if(storageAuthentication != StorageAuthentication.MANAGED_IDENTITY) {
            AzureAuthenticationChoice authenticationChoice = synapseStorageConfig.getAuthenticationChoice();
            // A choice that matches none of the three cases leaves the config's own value
            // unchanged.
            switch (authenticationChoice) {
                case ACCESS_KEY: storageAuthentication = StorageAuthentication.STORAGE_ACCOUNT_KEY;
                break;
                case SAS_TOKEN: storageAuthentication = StorageAuthentication.SAS_TOKEN;
                break;
                case MANAGED_IDENTITY: storageAuthentication = StorageAuthentication.MANAGED_IDENTITY;
                break;
            }
        }

        if (storageAuthentication == StorageAuthentication.STORAGE_ACCOUNT_KEY) {
            return new StorageAuthenticationDetailsAccountKey(synapseStorageConfig.getAccountName(), synapseStorageConfig.getAccountKey());
        } else if(storageAuthentication== StorageAuthentication.MANAGED_IDENTITY) {
            return new StorageAuthenticationDetailsManagedIdentity();
        } else if(storageAuthentication== StorageAuthentication.SAS_TOKEN){
            return new StorageAuthenticationDetailsSasToken(synapseStorageConfig.getSasToken());
        }

        // Reached when the settled mode is not account key, managed identity or SAS token.
        return new StorageAuthenticationDetailsNone();
    }

    @Override
    public Class<?> getObjectType() {
        return StorageAuthenticationDetails.class;
    }
}
