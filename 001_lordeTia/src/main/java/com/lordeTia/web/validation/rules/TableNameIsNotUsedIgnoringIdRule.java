/*
 * Reports an error when a mirror table name is already taken in the mirror database that a
 * synchronization points to. validateInternal reads the table name, synchronization id and both
 * mirror ids from the validated object through the configured property paths. It resolves one
 * database id from the two mirror ids, looks up that database's info in MirrorDatabases and asks
 * SynchronizationValidationService whether the name exists there. Errors go straight into the
 * context through addMessage, which builds the message key from the rule name. All property paths
 * and both collaborators must be set through the setters before validation runs.
 */
package com.lordeTia.web.validation.rules;

import com.aspectworks.awf.validation.ErrorMessage;
import com.aspectworks.awf.validation.ValidationContext;
import com.aspectworks.awf.validation.rules.AbstractSimpleRule;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.config.MirrorDbInfo;
import com.lordeTia.service.synchronization.validation.SynchronizationValidationService;

import org.springframework.util.Assert;

public class TableNameIsNotUsedIgnoringIdRule extends AbstractSimpleRule {

    /**
     * Inserted between the rule name and ".message" to select a separate message when no database
     * id can be resolved.
     */
    private static final String UNKNOWN_DATABASE_ID_KEY_PRE_SUFFIX = ".unknownDatabase";

    private SynchronizationValidationService synchronizationValidationService;

    private MirrorDatabases mirrorDatabases;

    private String tableNameProperty;
    private String syncIdProperty;
    private String mirrorDbIdProperty;
    private String mirrorFsIdProperty;

    @Override
    protected void validateInternal(ValidationContext ctx) {
        Object validatedObject = ctx.getValidatedObject();
        Long syncId = getSyncId(validatedObject);
        Long mirrorDbId = getMirrorDbId(validatedObject);
        Long mirrorFsId = getMirrorFsId(validatedObject);
        Long priorityDbId = SynchronizationEntity.getMirrorDbPriorityId(mirrorDbId, mirrorFsId);

        String tableName = getTableName(validatedObject);
        // A null name ends validation silently; only when a name is present does a missing
        // database id produce the unknown-database error.
        if (tableName == null) {
            return; // do not validate when table name doesn't exist yet
        } else if (priorityDbId == null) {
            addMessage(ctx, UNKNOWN_DATABASE_ID_KEY_PRE_SUFFIX, tableName);
            return;
        }

        Assert.isInstanceOf(String.class, tableName,"table name must be instance of String class");
        // A null syncId also fails this assertion, because null is not an instance of Long.
        Assert.isInstanceOf(Long.class, syncId,"syncId name must be instance of Long class");

        MirrorDatabaseWrapper mirrorDatabaseWrapper = mirrorDatabases.findByMirrorDbId(priorityDbId);
        MirrorDbInfo mirrorDbInfo = mirrorDatabaseWrapper.info();

        if (tableName.isEmpty()) {
            return ; // do not validate when table name doesn't exist yet
        }
        // The sync id goes to the service along with the name and database info; a true result
        // adds the default message with the table name as its argument.
        if (synchronizationValidationService.mirrorTableNameExists(tableName, syncId, mirrorDbInfo)) {
            addMessage(ctx, tableName);
        }
    }

    /**
     * Returns true for any value; this rule's errors come only from validateInternal adding them
     * to the context.
     */
    @Override
    protected boolean doValidate(Object toValidate) {
        return true;
    }

    private void addMessage(ValidationContext ctx, String tableName) {
        addMessage(ctx, "", tableName);
    }

    private void addMessage(ValidationContext ctx, String keyPreSuffix, String tableName) {
        // For a rule named tableCheck the keys are validation.tableCheck.message and
        // validation.tableCheck.unknownDatabase.message, and the table name is the message's
        // single argument.
        String key = "validation." + getName() + keyPreSuffix + ".message";
        ctx.error(this, new ErrorMessage(key, new Object[]{tableName}));
    }

    private String getTableName(Object validatedObject) {
        return PropertyResolverUtils.getString(getNestedPropertyResolver(), validatedObject, tableNameProperty);
    }

    private Long getMirrorDbId(Object validatedObject) {
        return PropertyResolverUtils.getLong(getNestedPropertyResolver(), validatedObject, mirrorDbIdProperty);
    }

    private Long getMirrorFsId(Object validatedObject) {
        return PropertyResolverUtils.getLong(getNestedPropertyResolver(), validatedObject, mirrorFsIdProperty);
    }

    private Long getSyncId(Object validatedObject) {
        return PropertyResolverUtils.getLong(getNestedPropertyResolver(), validatedObject, syncIdProperty);
    }
    public void setTableNameProperty(String tableNameProperty) {
        this.tableNameProperty = tableNameProperty;
    }

    public void setSyncIdProperty(String syncIdProperty) {
        this.syncIdProperty = syncIdProperty;
    }

    public void setMirrorDbIdProperty(String mirrorDbIdProperty) {
        this.mirrorDbIdProperty = mirrorDbIdProperty;
    }

    public void setMirrorFsIdProperty(String mirrorFsIdProperty) {
        this.mirrorFsIdProperty = mirrorFsIdProperty;
    }

    public void setMirrorDatabases(MirrorDatabases mirrorDatabases) {
        this.mirrorDatabases = mirrorDatabases;
    }

    public void setSynchronizationValidationService(SynchronizationValidationService synchronizationValidationService) {
        this.synchronizationValidationService = synchronizationValidationService;
    }

}
