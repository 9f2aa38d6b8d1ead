/*
 * Validation rule that checks a chosen delete type against the delete types allowed for backups.
 * doValidate pulls the backup, format and mirror database id out of either synchronization DTO and
 * passes them to performValidation, which restricts the delete type only for an XML backup with
 * text. The AvailableDeleteTypes lookup is injected by setter and must be set before validating or
 * building messages; getMessageArgs adds the allowed backup delete types to the error message
 * arguments.
 */
package com.lordeTia.web.validation.rules;

import com.aspectworks.awf.validation.MessageArgument;
import com.aspectworks.awf.validation.ValidationContext;
import com.aspectworks.awf.validation.rules.AbstractCompareRule;
import com.lordeTia.domain.snow.BackupFormat;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.web.api.dto.ExistingSynchronizationDto;
import com.lordeTia.web.api.dto.NewSynchronizationDto;
import com.lordeTia.web.synchronization.controllerSupport.AvailableDeleteTypes;

import java.util.List;

import org.springframework.util.StringUtils;

public class BackupAllowedDeleteStrategyRule extends AbstractCompareRule {

    private AvailableDeleteTypes availableDeleteTypes;

    @Override
    protected boolean doValidate(Object propertyValue, Object comparePropertyValue) {
        // The compare value must be one of the two synchronization DTOs, otherwise
        // LordeTiaException is thrown. The property value is cast to DeleteType.
        if (comparePropertyValue instanceof ExistingSynchronizationDto) {
            ExistingSynchronizationDto sync = (ExistingSynchronizationDto) comparePropertyValue;
            return performValidation((DeleteType) propertyValue, sync.getBackup(), sync.getFormat(), sync.getMirrorDbId());
        } else if (comparePropertyValue instanceof NewSynchronizationDto) {
            NewSynchronizationDto newSync = (NewSynchronizationDto) comparePropertyValue;
            return performValidation((DeleteType) propertyValue, newSync.getBackup(), newSync.getFormat(), newSync.getMirrorDbId());
        } else {
            throw new LordeTiaException("Cannot validate the object because it is not of type NewSynchronizationDto nor ExistingSynchronizationDto.");
        }
    }

    private boolean performValidation(
            DeleteType deleteType, String backup, BackupFormat format, Long mirrorDbId) {
        // Passes when the backup is blank or the format is not XML, and a null format also counts
        // as not XML; e.g. backup "x" in XML format passes only if the BACKUP delete types looked
        // up for this mirror id contain deleteType.
        return !StringUtils.hasText(backup) || format != BackupFormat.XML
                || availableDeleteTypes.get(SnowEntityDefinitionType.BACKUP, null, mirrorDbId).contains(deleteType);
    }

    @Override
    protected List<MessageArgument> getMessageArgs(ValidationContext ctx) {
        final List<MessageArgument> messageArgs = super.getMessageArgs(ctx);
        // The new argument takes the next free index after the inherited ones and lists the BACKUP
        // delete types looked up with a null mirror id, joined by comma and space.
        messageArgs.add(new MessageArgument(messageArgs.size(),
                StringUtilsExtension.join(availableDeleteTypes.get(SnowEntityDefinitionType.BACKUP, null, null), ", ")));
        return messageArgs;
    }

    public void setAvailableDeleteTypes(AvailableDeleteTypes availableDeleteTypes) {
        this.availableDeleteTypes = availableDeleteTypes;
    }
}
