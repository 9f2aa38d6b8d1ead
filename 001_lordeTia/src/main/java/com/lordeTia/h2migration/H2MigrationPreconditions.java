package com.lordeTia.h2migration;

import com.lordeTia.database.jpa.PersistenceContextProvider;
import com.lordeTia.domain.config.ConfigEntity;
import com.lordeTia.security.PasswordEncryptor;
import com.lordeTia.util.jpa.JpaUtils;
import com.lordeTia.util.spring.transactions.TransactionalCallbackExecutor;

import jakarta.persistence.EntityManager;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class that provides verification of preconditions for the migration process.
 */
public class H2MigrationPreconditions {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    private final H2MigrationApplicationContext h2MigrationCtx;

    public H2MigrationPreconditions(H2MigrationApplicationContext h2MigrationCtx) {
        this.h2MigrationCtx = h2MigrationCtx;
    }

    /**
     * Whether the wizard finished and it is not needed to start the wizard.
     *
     * @return true if the wizard is finished
     */
    public boolean checkWizardFinished() {
        // Beans come from the H2 context, so this reads the H2 database, not the current one.
        TransactionalCallbackExecutor h2TransactionalExecutor = h2MigrationCtx.getBean(TransactionalCallbackExecutor.class);
        EntityManager h2EntityManager = h2MigrationCtx.getBean(PersistenceContextProvider.class).getEntityManager();
        ConfigEntity configEntity = h2TransactionalExecutor.queryInTransaction(() -> {
            final Map<String, Object> params = Map.of("key", "wizard.finished");
            return JpaUtils.findSingleUsingNamedQuery(h2EntityManager, ConfigEntity.class, "config.findByKey", params);
        });
        // A missing "wizard.finished" row counts as not finished.
        return configEntity != null && configEntity.getBooleanValue();
    }

    /**
     * Whether LordeTia can decrypt all stored passwords and it is not needed to ask user for InstallationId
     * file (if there is a problem with decrypting).
     *
     * @return true if it was possible to decrypt the passwords
     */
    public boolean decryptPasswords() {
        TransactionalCallbackExecutor h2TransactionalExecutor = h2MigrationCtx.getBean(TransactionalCallbackExecutor.class);
        EntityManager h2EntityManager = h2MigrationCtx.getBean(PersistenceContextProvider.class).getEntityManager();

        // select all encrypted values ("enc:" prefix) from config table
        final List<ConfigEntity> configEntities = h2TransactionalExecutor.queryInTransaction(() -> {
            // LIKE pattern: it matches every config value starting with "enc:".
            final Map<String, Object> params = Map.of("value", "enc:%");
            return JpaUtils.findUsingNamedQuery(h2EntityManager, ConfigEntity.class, "config.findByLikeValue", params);
        });

        // With no encrypted values there is nothing that could fail to decrypt.
        if (configEntities.isEmpty()) {
            return true;
        }

        // try to decrypt password
        PasswordEncryptor passwordEncryptor = h2MigrationCtx.getBean(PasswordEncryptor.class);

        try {
            // Decrypted values are discarded. This only tests that every entry decrypts, and the
            // first failure fails the whole check.
            for (ConfigEntity configEntity : configEntities) {
                passwordEncryptor.decrypt(configEntity.getValue(), configEntity.getKey());
            }

            return true;
        } catch (Exception e) {
            // The exception is caught and turned into false, so the caller can report the wrong
            // InstallationId instead of aborting.
            logger.info("Failed to decrypt password.", e);
            return false;
        }
    }
}
