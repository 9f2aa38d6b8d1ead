/*
 * Configurator for the attachment snow object type; only the shared base class steps run, with no
 * column-to-sync configuration.
 */
package com.lordeTia.service.synchronization.settings.configurator.impl.snowobject;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.SnowObjectEntity;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.dto.snc.ColumnIdentifierSet;
import com.lordeTia.service.mirror.dialect.dataType.ColumnMappings;
import com.lordeTia.service.synchronization.schemaUpdate.ChangesDetectorFeatures;
import com.lordeTia.service.synchronization.settings.configurator.SyncInfo;

import org.springframework.stereotype.Component;

@Component
public class SnowAttachmentConfigurator extends AbstractObjectConfigurator
{
    /**
     * The computed sync and exclude identifier sets are ignored for attachments.
     */
    @Override
    protected void configureColumnsToSync(SnowObjectEntity snowObject, ColumnIdentifierSet columns, ColumnIdentifierSet columnsToExclude, ColumnMappings columnMappings, AbstractSncObject sncObject, ChangesDetectorFeatures changesDetectorFeatures, SyncInfo syncInfo)
    {
        // nothing to configure
    }

    @Override
    public boolean supports(Object type)
    {
        // Matches only the attachment enum constant, by reference.
        return SnowEntityDefinitionType.ATTACHMENT == type;
    }
}
