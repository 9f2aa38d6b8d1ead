/*
 * Routes every AzureStorageConfig getter to one of three injected configurations, chosen by the
 * database type named in the required environment property "mirrorDbContext.dbCode". Each public
 * method calls getImpl and forwards to the result, so the choice is made again on every call and
 * nothing is cached. Callers see only this delegate, and the synapse, fabric warehouse or azure
 * storage bean answers. Any other database type makes every method throw LordeTiaException, so the
 * delegate works only when the property names one of those three types.
 */
package com.lordeTia.mirrordb.cloudstorage.impl.azure;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.mirrordb.StorageAuthentication;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.web.wizard.form.AzureAuthenticationChoice;

import java.time.Duration;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.env.Environment;

public class AzureStorageConfigDelegate implements AzureStorageConfig {

    /**
     * The three qualified fields are the only targets getImpl can return; each qualifier must
     * match a bean of that name for injection to succeed.
     */
    @Autowired
    @Qualifier("fabricWarehouseStorageConfig")
    private AzureStorageConfig fabricWarehouseStorageConfig;

    @Autowired
    @Qualifier("synapseStorageConfig")
    private AzureStorageConfig synapseStorageConfig;

    @Autowired
    @Qualifier("azureStorageConfig")
    private AzureStorageConfig azureStorageConfig;

    /**
     * Read on every call, so the configuration used follows the current value of
     * "mirrorDbContext.dbCode".
     */
    @Autowired
    private Environment environment;
    
    /* -------------------------------------------- Methods ---------------------------------- */
    
    private AzureStorageConfig getImpl(){
        // getRequiredProperty throws IllegalStateException when the property is absent, so a
        // missing code fails here before any type comparison.
        DatabaseType databaseType = DatabaseType.getByCode(environment.getRequiredProperty("mirrorDbContext.dbCode"));

        if(databaseType == DatabaseType.SYNAPSE){
            return synapseStorageConfig;
        }
        else if(databaseType == DatabaseType.FABRIC_WAREHOUSE) {
            return fabricWarehouseStorageConfig;
        }
        else if(databaseType == DatabaseType.AZURE_STORAGE){
            return azureStorageConfig;
        }

        // Reached for every type other than SYNAPSE, FABRIC_WAREHOUSE and AZURE_STORAGE; the
        // message carries the resolved type so the failing code can be seen.
        throw new LordeTiaException("No Azure Storage Config available for " + databaseType);
    }

    @Override
    public int getFileMaxRows() {
        // Like every getter below, this resolves the target afresh and returns its value
        // unchanged.
        return getImpl().getFileMaxRows();
    }

    @Override
    public String getAccountName() {
        return getImpl().getAccountName();
    }

    @Override
    public String getAccountKey() {
        return getImpl().getAccountKey();
    }

    @Override
    public String getTenantId() {
        return getImpl().getTenantId();
    }

    @Override
    public String getSasToken() {
        return getImpl().getSasToken();
    }

    @Override
    public String getClientId() {
        return getImpl().getClientId();
    }

    @Override
    public String getClientSecret() {
        return getImpl().getClientSecret();
    }

    @Override
    public String getEndpoint() {
        return getImpl().getEndpoint();
    }

    @Override
    public String getBlobUrl() {
        return getImpl().getBlobUrl();
    }

    @Override
    public String getContainerName() {
        return getImpl().getContainerName();
    }

    @Override
    public String getManagedIdentityClientId() {
        return getImpl().getManagedIdentityClientId();
    }

    @Override
    public String getWorkspace() {
        return getImpl().getWorkspace();
    }

    @Override
    public String getLakehouse() {
        return getImpl().getLakehouse();
    }

    @Override
    public String getLakehouseDir() {
        return getImpl().getLakehouseDir();
    }

    @Override
    public Optional<Integer> getMaxTries() {
        return getImpl().getMaxTries();
    }

    @Override
    public Optional<Duration> getTryTimeout() {
        return getImpl().getTryTimeout();
    }

    /**
     * The authentication mode comes from the selected target, so it changes with the database
     * type.
     */
    @Override
    public StorageAuthentication storageAuthentication() {
        return getImpl().storageAuthentication();
    }

    @Override
    public AzureAuthenticationChoice getAuthenticationChoice() {
        return getImpl().getAuthenticationChoice();
    }

    @Override
    public int batchDeleteSize() {
        return getImpl().batchDeleteSize();
    }

    @Override
    public boolean useCompression() {
        return getImpl().useCompression();
    }

    @Override
    public Optional<Boolean> useHierarchicalNamespace() {
        return getImpl().useHierarchicalNamespace();
    }

    @Override
    public boolean isFabric() {
        return getImpl().isFabric();
    }

    @Override
    public boolean isFabricWarehouse() {
        return getImpl().isFabricWarehouse();
    }
}
