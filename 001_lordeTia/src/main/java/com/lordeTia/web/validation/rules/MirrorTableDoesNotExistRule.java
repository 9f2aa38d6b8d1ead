/*
 * Validates a mirror table name entered on a form against the mirror database chosen on the same
 * validated object. The database id is read from that object through the configured property path,
 * and the matching database wrapper is looked up. Two independent checks follow: whether the
 * validation service reports the name as already taken for that database, and whether the database
 * already holds such a table. The outcome picks one of four message keys built from the rule name,
 * and a missing database id skips validation entirely.
 */
package com.lordeTia.web.validation.rules;

import com.aspectworks.awf.validation.ErrorMessage;
import com.aspectworks.awf.validation.ValidationContext;
import com.aspectworks.awf.validation.rules.AbstractSimpleRule;
import com.lordeTia.domain.synchronization.Rotation;
import com.lordeTia.mirrordb.MirrorDatabaseService;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.MirrorDbConfiguration;
import com.lordeTia.mirrordb.config.MirrorDbInfo;
import com.lordeTia.service.synchronization.validation.SynchronizationValidationService;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.web.synchronization.form.SynchronizationSettingsForm;

import org.springframework.util.Assert;

/**
 * Checks that the passed String is a mirror table name that is neither already used by a synchronization
 * in the selected mirror database nor an existing table in that database.
 */
public class MirrorTableDoesNotExistRule extends AbstractSimpleRule {

    /**
     * Each suffix sits between the rule name and ".message"; for a rule named mirrorTable, the
     * table case yields validation.mirrorTable.tableExists.message.
     */
    private static final String NAME_EXISTS_KEY_PRE_SUFFIX = ".nameExists";
    private static final String TABLE_EXISTS_KEY_PRE_SUFFIX = ".tableExists";
    private static final String NAME_AND_TABLE_EXIST_KEY_PRE_SUFFIX = ".nameAndTableExist";
    private static final String UNKNOWN_DATABASE_ID_KEY_PRE_SUFFIX = ".unknownDatabase";

    private MirrorDatabases mirrorDatabases;
    private SynchronizationValidationService synchronizationValidationService;

    /**
     * Property path on the validated object that holds the mirror database id; onInit refuses to
     * start without it.
     */
    private String mirrorDbIdProperty;

    @Override
    protected void validateInternal(ValidationContext ctx) {
        // ctx.get() is the field under validation, while the validated object is the whole form
        // holding it, from which the database id is read.
        Object tableNameObj = ctx.get();
        Object validatedObject = ctx.getValidatedObject();
        Long mirrorDbId = getMirrorDbId(validatedObject);

        // Without a chosen database there is nothing to check against, so the rule adds no error.
        if (mirrorDbId == null) {
            return;
        }

        MirrorDatabaseWrapper mirrorDatabaseWrapper = mirrorDatabases.findByMirrorDbId(mirrorDbId);
        if (mirrorDatabaseWrapper == null) {
            // An id that matches no configured database is reported with the table name as
            // argument, or an empty string when the name is null.
            addMessage(ctx, UNKNOWN_DATABASE_ID_KEY_PRE_SUFFIX, tableNameObj != null ? tableNameObj.toString() : "");
            return;
        }

        MirrorDbConfiguration mirrorDbConfiguration = mirrorDatabaseWrapper.getMirrorDbConfiguration();
        MirrorDatabaseService mirrorDatabaseService = mirrorDatabaseWrapper.getMirrorDatabaseService();
        MirrorDbInfo mirrorDbInfo = mirrorDatabaseWrapper.info();

        // A null name is skipped only after the database lookup, so an unknown database is still
        // reported for an empty field.
        if (tableNameObj == null) {
            return;
        }

        // Spring's Assert throws IllegalArgumentException when the value is not a String.
        Assert.isInstanceOf(String.class, tableNameObj, "table name must be instance of String class");

        String tableName = ((String) tableNameObj);

        // Blank names skip the service lookup and count as unused.
        boolean nameExists = StringUtilsExtension.hasText(tableName)
                && synchronizationValidationService.mirrorTableNameExists(tableName, mirrorDbInfo);

        // Configurations for which usesDatabase() is false never report an existing table.
        boolean tableExists = mirrorDbConfiguration.usesDatabase() && getTableExists(validatedObject, mirrorDatabaseService, tableName);

        // Both conflicts produce a single combined message rather than two separate errors.
        if (nameExists && tableExists) {
            addMessage(ctx, NAME_AND_TABLE_EXIST_KEY_PRE_SUFFIX, tableName);
        } else if (nameExists) {
            addMessage(ctx, NAME_EXISTS_KEY_PRE_SUFFIX, tableName);
        } else if (tableExists) {
            addMessage(ctx, TABLE_EXISTS_KEY_PRE_SUFFIX, tableName);
        }
    }

    private Long getMirrorDbId(Object validatedObject) {
        if (validatedObject == null) {
            return null;
        }

        Object value = getNestedPropertyResolver().getNestedProperty(validatedObject, mirrorDbIdProperty);
        // Accepts any value whose string form parses as a long, e.g. Integer 12 becomes 12L; a
        // non-numeric value throws NumberFormatException.
        return value != null ? Long.valueOf(value.toString()) : null;
    }

    private static Boolean getTableExists(Object validatedObject, MirrorDatabaseService mirrorDatabaseService, String tableName) {
        // For a settings form rotating to multiple tables, the name acts as a prefix and counts as
        // taken when the service returns any sharded table name for it; this branch has no
        // blank-text check.
        if (validatedObject instanceof SynchronizationSettingsForm form && Rotation.TO_MULTIPLE_TABLES.equals(form.getRotation())) {
            return !mirrorDatabaseService.getShardedTableNamesByPrefix(tableName).isEmpty();
        }
        return StringUtilsExtension.hasText(tableName) && mirrorDatabaseService.tableExists(tableName);
    }

    private void addMessage(ValidationContext ctx, String keyPreSuffix, String tableName) {
        String key = "validation." + getName() + keyPreSuffix + ".message";
        ctx.error(this, new ErrorMessage(key, new Object[]{tableName}));
    }

    @Override
    protected boolean doValidate(Object toValidate) {
        return true;
    }

    public void setSynchronizationValidationService(SynchronizationValidationService synchronizationValidationService) {
        this.synchronizationValidationService = synchronizationValidationService;
    }

    public void setMirrorDatabases(MirrorDatabases mirrorDatabases) {
        this.mirrorDatabases = mirrorDatabases;
    }

    public void setMirrorDbIdProperty(String mirrorDbIdProperty) {
        this.mirrorDbIdProperty = mirrorDbIdProperty;
    }

    @Override
    protected void onInit() {
        super.onInit();
        // Fails rule initialization with IllegalArgumentException when the property path was never
        // configured.
        Assert.notNull(mirrorDbIdProperty, "'mirrorDbIdProperty' parameter of '" + getName() + "' validation rule is mandatory.");
    }
}
