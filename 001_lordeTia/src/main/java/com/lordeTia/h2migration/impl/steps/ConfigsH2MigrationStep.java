/*
 * Replaces every configuration entry in the new database with the entries loaded from H2, copied
 * in batches of 100. The table in the new database is emptied first. Each loaded entry whose value
 * the encryptor reports as encrypted is then decrypted before it is copied, with its own key as
 * the second argument. Other values pass unchanged.
 */
package com.lordeTia.h2migration.impl.steps;

import com.lordeTia.domain.config.ConfigEntity;
import com.lordeTia.h2migration.impl.MigrationTool;
import com.lordeTia.h2migration.impl.logging.H2MigrationLogger;
import com.lordeTia.security.PasswordEncryptor;

import java.util.function.Consumer;

public class ConfigsH2MigrationStep implements H2MigrationStep {

    private final MigrationTool migrationTool;
    private final PasswordEncryptor passwordEncryptor;
    private final H2MigrationLogger h2MigrationLogger;

    public ConfigsH2MigrationStep(MigrationTool migrationTool,
                                  H2MigrationLogger h2MigrationLogger,
                                  PasswordEncryptor passwordEncryptor) {
        this.migrationTool = migrationTool;
        this.h2MigrationLogger = h2MigrationLogger;
        this.passwordEncryptor = passwordEncryptor;
    }

    @Override
    public void migrate() {

        h2MigrationLogger.info("Migrating configuration.");

        // Delete current configuration
        migrationTool.deleteAllFromNewDB(ConfigEntity.class);

        // Encrypted values loaded from H2 are decrypted before they are copied to the new database.
        Consumer<ConfigEntity> beforeCopy = configEntity -> {

            String configValue = configEntity.getValue();
            String configKey = configEntity.getKey();

            if (passwordEncryptor.isEncrypted(configValue)) {
                configEntity.setValue(passwordEncryptor.decrypt(configValue, configKey));
            }
        };
        // Only the before-copy callback does work here; the load, after-copy and batch-finished
        // callbacks are no-ops, so this step reports no per-batch progress.
        migrationTool.loadAndCopyInBatches(ConfigEntity.class,
                100,
                it -> {}, // Nothing to be done
                beforeCopy,
                it -> {}, // nothing to be done
                it -> {});

        h2MigrationLogger.info("Configuration migrated.");
    }
}
