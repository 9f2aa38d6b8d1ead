/*
 * Fails validation when a synchronization's mirror table name is changed to a name whose target
 * already exists. doValidate receives the new name and the synchronization id, and loads the
 * stored synchronization through SynchronizationService. Only if the name differs from the stored
 * one does it ask the injected Target whether that name exists. getMessageArgs appends the
 * validated property's value as an extra message argument.
 */
package com.lordeTia.web.validation.rules;

import com.aspectworks.awf.validation.MessageArgument;
import com.aspectworks.awf.validation.ValidationContext;
import com.aspectworks.awf.validation.rules.AbstractCompareRule;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.web.validation.rules.target.Target;

import java.util.List;

import org.springframework.util.Assert;
import org.springframework.util.ObjectUtils;

public class TargetDoesNotExistIfChangedRule extends AbstractCompareRule {

    private SynchronizationService synchronizationService;
    private Target target;

    @Override
    protected boolean doValidate(Object tableNameObj, Object syncId) {
        if (tableNameObj == null) {
            return true; // do not validate when table name doesn't exist yet
        }

        Assert.isInstanceOf(String.class, tableNameObj, "table name must be instance of String class");
        Assert.isInstanceOf(Long.class, syncId, "syncId must be instance of Long class");
        String tableName = (String) tableNameObj;

        if (tableName.isEmpty()) {
            return true; // do not validate when table name is empty
        }

        SynchronizationEntity sync = synchronizationService.findById((Long)syncId);
        // Keeping the current name always passes, so a synchronization is not rejected for the
        // table it already owns.
        if (ObjectUtils.nullSafeEquals(tableName, sync.getMirrorTableName())) {
            return true; // value of target has not changed
        }

        boolean exists = target.exists(tableName, sync);
        return !exists;
    }

    public void setSynchronizationService(SynchronizationService synchronizationService) {
        this.synchronizationService = synchronizationService;
    }

    public void setTarget(Target target) {
        this.target = target;
    }

    @Override
    protected List<MessageArgument> getMessageArgs(ValidationContext ctx) {
        List<MessageArgument> messageArgs = super.getMessageArgs(ctx);
        // The new argument's index is the current list size, so it follows the arguments the
        // superclass supplied; with two already present it becomes index 2.
        messageArgs.add(new MessageArgument(messageArgs.size(),
                getNestedPropertyResolver().getNestedProperty(ctx.getValidatedObject(), getProperty())));
        return messageArgs;
    }
}
