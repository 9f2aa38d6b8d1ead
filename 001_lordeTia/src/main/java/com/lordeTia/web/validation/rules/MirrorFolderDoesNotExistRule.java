/*
 * Validation rule that reports an error when the target storage for a mirror table already exists.
 * It acts only when the validated object is a SynchronizationSettings with a mirror table name and
 * an entity type, and the property named by mirrorFsIdProperty yields an id. It then asks the
 * injected TargetStorageFactory for the storage matching that entity type, table name and id.
 * mirrorFsIdProperty is mandatory and checked in onInit.
 */
package com.lordeTia.web.validation.rules;

import com.aspectworks.awf.validation.ErrorMessage;
import com.aspectworks.awf.validation.ValidationContext;
import com.aspectworks.awf.validation.rules.AbstractSimpleRule;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.service.mirror.storage.TargetStorage;
import com.lordeTia.service.mirror.storage.TargetStorageFactory;
import com.lordeTia.service.synchronization.validation.SynchronizationSettings;

import org.springframework.util.Assert;

public class MirrorFolderDoesNotExistRule extends AbstractSimpleRule {

    private static final String FOLDER_EXISTS_KEY_PRE_SUFFIX = ".folderExists";

    private TargetStorageFactory targetStorageFactory;

    private String mirrorFsIdProperty;

    @Override
    protected void validateInternal(ValidationContext ctx) {
        Object tableNameObj = ctx.get();
        Object validatedObject = ctx.getValidatedObject();
        Long mirrorFsId = getMirrorFsId(validatedObject);
        // Any other combination returns without an error.
        if (mirrorFsId != null && (validatedObject instanceof SynchronizationSettings)) {
            SynchronizationSettings syncSettings = (SynchronizationSettings) validatedObject;
            if ((syncSettings.getMirrorTableName() == null || syncSettings.getEntityType().isEmpty())) {
                return;
            }
        } else {
            return;
        }
        // The context value is the table name, and a non-String value fails this assertion with
        // IllegalArgumentException.
        Assert.isInstanceOf(String.class, tableNameObj, "table name must be instance of String class");
        String tableName = (String)tableNameObj;
        // getEntityType was checked non-empty above, so get() returns a value here.
        TargetStorage targetStorage = targetStorageFactory.create((SnowEntityDefinitionType) ((SynchronizationSettings) validatedObject).getEntityType().get(), tableName, mirrorFsId);
        if (targetStorage.exists()) {
            addMessage(ctx, FOLDER_EXISTS_KEY_PRE_SUFFIX, tableName);
        }
    }

    private Long getMirrorFsId(Object validatedObject) {
        if (validatedObject == null) {
            return null;
        }
        Object value = getNestedPropertyResolver().getNestedProperty(validatedObject, mirrorFsIdProperty);
        // Any value is converted through its string form, e.g. Integer 5 and "5" both give 5L; a
        // non-numeric string throws NumberFormatException.
        return value != null ? Long.valueOf(value.toString()) : null;
    }

    private void addMessage(ValidationContext ctx, String keyPreSuffix, String tableName) {
        String key = "validation." + getName() + keyPreSuffix + ".message";
        // The table name becomes the only message argument.
        ctx.error(this, new ErrorMessage(key, new Object[]{tableName}));
    }

    @Override
    protected boolean doValidate(Object tableNameObj) {
        return true;
    }

    public void setTargetStorageFactory(TargetStorageFactory targetStorageFactory) {
        this.targetStorageFactory = targetStorageFactory;
    }

    public void setMirrorFsIdProperty(String mirrorFsIdProperty) {
        this.mirrorFsIdProperty = mirrorFsIdProperty;
    }

    @Override
    protected void onInit() {
        super.onInit();
        Assert.notNull(mirrorFsIdProperty, "'mirrorFsIdProperty' parameter of '" + getName() + "' validation rule is mandatory.");
    }
}
