/*
 * Picks which injected Spring Validator applies to the chosen database type, and for some types
 * whether a proxy is enabled. Each validator is a bean bound by name through @Qualifier. get walks
 * the type checks in order and returns the first match, falling back to a common validator.
 */
package com.lordeTia.web.wizard.validation;

import com.lordeTia.web.wizard.form.FormDatabaseType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.validation.Validator;

@Component
public class DatabaseValidatorProviderImpl implements DatabaseValidatorProvider {
    /**
     * Bean names in the qualifiers must match registered validator beans; the field name need not
     * match, as with databaseOracleValidator held in oracleValidator below.
     */
    @Autowired
    @Qualifier("noFileEndpointValidator")
    private Validator noFileEndpointValidator;

    @Autowired
    @Qualifier("builtInDatabaseValidator")
    private Validator builtInDatabaseValidator;

    @Autowired
    @Qualifier("commonDatabaseValidator")
    private Validator commonDatabaseValidator;

    @Autowired
    @Qualifier("databaseOracleValidator")
    private Validator oracleValidator;

    @Autowired
    @Qualifier("s3Validator")
    private Validator s3Validator;

    @Autowired
    @Qualifier("s3WithProxyValidator")
    private Validator s3WithProxyValidator;

    @Autowired
    @Qualifier("redshiftValidator")
    private Validator redshiftValidator;

    @Autowired
    @Qualifier("redshiftWithProxyValidator")
    private Validator redshiftWithProxyValidator;

    @Autowired
    @Qualifier("azureStorageValidator")
    private Validator azureStorageValidator;

    @Autowired
    @Qualifier("azureStorageWithProxyValidator")
    private Validator azureStorageWithProxyValidator;

    @Autowired
    @Qualifier("fabricStorageValidator")
    private Validator fabricStorageValidator;

    @Autowired
    @Qualifier("fabricStorageWithProxyValidator")
    private Validator fabricStorageWithProxyValidator;

    @Autowired
    @Qualifier("azureSynapseValidator")
    private Validator azureSynapseValidator;

    @Autowired
    @Qualifier("azureSynapseWithProxyValidator")
    private Validator azureSynapseWithProxyValidator;

    @Autowired
    @Qualifier("databaseSnowflakeValidator")
    private Validator snowflakeValidator;

    @Autowired @Qualifier("databaseSnowflakeWithProxyValidator")
    private Validator snowflakeWithProxyValidator;

    @Autowired 
    @Qualifier("gcpStorageValidator")
    private Validator gcpStorageValidator;

    @Autowired 
    @Qualifier("localStorageValidator")
    private Validator localStorageValidator;


    /**
     * For example, S3 with proxyEnabled true returns s3WithProxyValidator, and with false returns
     * s3Validator.
     */
    @Override
    public Validator get(FormDatabaseType databaseType, boolean proxyEnabled) {
        // A null type returns the no-file-endpoint validator instead of failing.
        if (databaseType == null) {
            return noFileEndpointValidator;
        }
        // H2, ORACLE, GCP_STORAGE and LOCAL ignore proxyEnabled, because each has only one
        // validator.
        if (databaseType == FormDatabaseType.H2) {
            return builtInDatabaseValidator;
        }
        if (databaseType == FormDatabaseType.ORACLE) {
            return oracleValidator;
        }
        // SNOWFLAKE, S3, REDSHIFT, AZURE_STORAGE, FABRIC_STORAGE and SYNAPSE each pick their proxy
        // or non-proxy validator.
        if (databaseType == FormDatabaseType.SNOWFLAKE) {
            return proxyEnabled ? snowflakeWithProxyValidator : snowflakeValidator;
        }
        if (databaseType == FormDatabaseType.S3) {
            return proxyEnabled ? s3WithProxyValidator : s3Validator;
        }
        if (databaseType == FormDatabaseType.REDSHIFT) {
            return proxyEnabled ? redshiftWithProxyValidator : redshiftValidator;
        }
        if (databaseType == FormDatabaseType.AZURE_STORAGE) {
            return proxyEnabled ? azureStorageWithProxyValidator : azureStorageValidator;
        }
        if (databaseType == FormDatabaseType.FABRIC_STORAGE) {
            return proxyEnabled ? fabricStorageWithProxyValidator : fabricStorageValidator;
        }
        if (databaseType == FormDatabaseType.SYNAPSE) {
            return proxyEnabled ? azureSynapseWithProxyValidator : azureSynapseValidator;
        }
        if (databaseType == FormDatabaseType.GCP_STORAGE) {
            return gcpStorageValidator;
        }
        if (databaseType == FormDatabaseType.LOCAL) {
            return localStorageValidator;
        }
        // Any type not checked above reaches commonDatabaseValidator.
        return commonDatabaseValidator;
    }
}
